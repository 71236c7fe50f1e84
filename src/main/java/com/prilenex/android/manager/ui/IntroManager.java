/*
 * Declares the intro flow: whether the intro was shown and completed, which screens to open for
 * sign-up, login, welcome and after the intro, and access to the EulaManager that records accepted
 * terms.
 */
package com.prilenex.android.manager.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public interface IntroManager {

    public EulaManager getEulaManager();

    public void showIntro(Activity activity);

    public boolean isIntroShown(Context context);

    public void setIntroShown(Context context, boolean introShown);

    public boolean isIntroComplete(Context context);

    public void setIntroComplete(Context context, boolean introComplete);

    public Intent getPostIntroIntent(Context context);

    public Intent getLoginIntent(Context context);

    public Intent getSignupIntent(Context context);

    public Intent getWelcomeIntent(Context context, boolean finishOnSuccess);
}
