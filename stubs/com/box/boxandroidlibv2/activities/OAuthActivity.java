// Stand-in for the Box Android SDK v2 sign-in screen (com.box.boxandroidlibv2.activities.OAuthActivity).
// A plain sign-in stand-in: it asks for nothing and signs the user in at once.
package com.box.boxandroidlibv2.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.box.boxjavalibv2.dao.BoxOAuthToken;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Started for a result with createOAuthActivityIntent. It finishes at once with RESULT_OK and a
 * result intent whose extra {@value #EXTRA_AUTH_DATA} is a new BoxAndroidOAuthData (random access
 * and refresh tokens, "bearer", one hour); without a client id it finishes with RESULT_CANCELED.
 * The Box replacement server takes any bearer token.
 */
public class OAuthActivity extends Activity {
    public static final String EXTRA_AUTH_DATA = "com.box.boxandroidlibv2.extra.AUTH_DATA";
    private static final String EXTRA_CLIENT_ID = "com.box.boxandroidlibv2.extra.CLIENT_ID";

    public static Intent createOAuthActivityIntent(Context context, String clientId, String clientSecret,
            boolean allowRedirectPage, String redirectUrl) {
        Intent intent = new Intent(context, OAuthActivity.class);
        intent.putExtra(EXTRA_CLIENT_ID, clientId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String clientId = getIntent().getStringExtra(EXTRA_CLIENT_ID);
        if (clientId == null || clientId.length() == 0) {
            setResult(RESULT_CANCELED);
        } else {
            // No sign-in page appears and Box is never asked: the tokens are random UUIDs, and the
            // secret and redirect arguments are dropped, where the SDK's activity runs Box's web
            // sign-in.
            Map<String, Object> token = new HashMap<String, Object>();
            token.put(BoxOAuthToken.FIELD_ACCESS_TOKEN, UUID.randomUUID().toString());
            token.put(BoxOAuthToken.FIELD_REFRESH_TOKEN, UUID.randomUUID().toString());
            token.put(BoxOAuthToken.FIELD_TOKEN_TYPE, "bearer");
            token.put(BoxOAuthToken.FIELD_EXPIRES_IN, 3600);
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_AUTH_DATA, new BoxAndroidOAuthData(token)));
        }
        finish();
    }
}
