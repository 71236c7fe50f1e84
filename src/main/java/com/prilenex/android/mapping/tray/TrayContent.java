package com.prilenex.android.mapping.tray;

import android.net.Uri;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Tray content abstracts the low level atomic details of getting and setting
 * the data for trays stored by some Uri
 */
public interface TrayContent {
  void removeData(Uri data);

  /**
   * Returns a stream for writing the data stored under this Uri.
   */
  OutputStream setData(Uri data);

  InputStream getData(Uri data);
}
