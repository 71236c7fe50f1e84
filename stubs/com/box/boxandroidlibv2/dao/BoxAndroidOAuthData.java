// Stand-in for the Box Android SDK v2 OAuth data (com.box.boxandroidlibv2.dao.BoxAndroidOAuthData):
// the served boxjavalibv2 BoxOAuthToken, Parcelable so that a sign-in activity can hand it back in
// its result intent.
package com.box.boxandroidlibv2.dao;

import android.os.Parcel;
import android.os.Parcelable;

import com.box.boxjavalibv2.dao.BoxOAuthToken;

import java.util.HashMap;
import java.util.Map;

/**
 * OAuth data (access_token, refresh_token, token_type, expires_in). BoxAndroidClient's parser
 * builds this type for OAuth replies, so refreshed data arrives as one too.
 */
public class BoxAndroidOAuthData extends BoxOAuthToken implements Parcelable {
    public static final Parcelable.Creator<BoxAndroidOAuthData> CREATOR =
            new Parcelable.Creator<BoxAndroidOAuthData>() {
                @Override
                public BoxAndroidOAuthData createFromParcel(Parcel in) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    in.readMap(map, BoxAndroidOAuthData.class.getClassLoader());
                    return new BoxAndroidOAuthData(map);
                }

                @Override
                public BoxAndroidOAuthData[] newArray(int size) {
                    return new BoxAndroidOAuthData[size];
                }
            };

    public BoxAndroidOAuthData() {
        super();
    }

    public BoxAndroidOAuthData(Map<String, Object> map) {
        super(map);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(properties());
    }
}
