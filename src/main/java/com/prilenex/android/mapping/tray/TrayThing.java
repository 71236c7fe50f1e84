package com.prilenex.android.mapping.tray;

import android.net.Uri;

/**
 * Holds three separate Uris: getData for the content itself, getPreview for an image that may be
 * absent, and getUrl for a web page.
 */
public interface TrayThing {
  public String getText();
  public void setText(String text);
  
  /**
   * @return The URL associated with this object's webpage for the thing
   * (for example, a youtube link)
   */
  public Uri getUrl();
  
  public String getScheme();

  /**
   * @return the URI associated with the primary data the thing represents
   */
  public Uri getData();
  public void setData(Uri uri);
  
  /**
   * @return the URI of the preview if one exists
   */
  public Uri getPreview();
  public void setPreview(Uri uri);
  
  public void setOnDragResultCallback(TrayDragResultCallback draggableCallback);
  public TrayDragResultCallback getDraggableCallback();
  
  public String identify();
}
