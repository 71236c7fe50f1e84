/*
 * Exposes one nested callback that receives the request code and result code from an activity
 * result.
 */
package com.prilenex.android.mapping.tray;

public interface TrayActivityResultHook {
  public interface OnActivityResultHook {

    public void onActivityResult(int requestCode, int resultCode);

  }
  
  OnActivityResultHook getOneActivityResultHook();
}
