/*
 * Declares how acceptance of end-user terms is stored: the connect terms as a string and the
 * program terms as a boolean flag.
 */
package com.prilenex.android.manager.ui;

import android.content.Context;

public interface EulaManager {

    public String getConnectTermsAccepted(Context context);

    public boolean isProgramTermsAccepted(Context context);

    public void setConnectTermsAccepted(String terms, Context context);

    public void setProgramTermsAccepted(boolean accepted, Context context);
}
