/*
 * Turns a Dropbox entry into a Meta item: it builds a scheme-and-path URI, with a trailing slash
 * for folders, then sets name, type, permissions, size, parent URI and, when the date parses, the
 * modified time.
 */
package com.prilenex.android.service.dropbox;

import android.net.Uri;

import com.dropbox.client2.DropboxAPI;
import com.prilenex.android.manager.uri.Meta;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DropboxHelper {
  private static SimpleDateFormat sDropboxDateFormat;
  static {
    sDropboxDateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
  }
  
  public static Meta getMeta(String scheme, String authority, DropboxAPI.Entry e) {
    String path = e.path, ending = "";

    if (e.isDir) {
      ending = "/";
    }
    
    if (path.length() == 1) {
      ending = "";
    }

    String uri = String.format("%s://%s%s", scheme, path, ending);
    
    Meta item = new Meta(Uri.parse(uri), authority);

    item.setName(e.fileName());

    String type = "FILE";
    if (e.isDir) {
      item.setPermissions(Meta.NEW_FOLDER_PERMISSIONS);
      type = "FOLDER";
    } else {
      item.setPermissions(Meta.NEW_FILE_PERMISSIONS);
    }
    item.setType(type);

    item.setSize(e.bytes);
    
    if (e.modified != null) {
      Date mod = parseDropboxDate(e.modified);
      if (mod != null) {
        item.setModified(mod.getTime());
      }
    }
    
    String parentPath = e.parentPath();
    // An empty parent path falls back to the root "/".
    if (parentPath.length() == 0) {
      parentPath = "/";
    }
    String parent = String.format("%s://%s", scheme, parentPath);
    item.setParent(Uri.parse(parent));

    if (e.isDir) {
      item.getPermissions().add("create");
    } else {
      item.getPermissions().add("write");
    }

    return item;
  }
  
  public static Date parseDropboxDate(String dropboxDate){
      Date date = null;
      try {
          // All callers share one SimpleDateFormat, which is not thread-safe, so each parse holds
          // its lock.
          synchronized (sDropboxDateFormat) {
              date = sDropboxDateFormat.parse(dropboxDate);
          }
      } catch (ParseException e) {
          e.printStackTrace();
      }
      return date;
  }
}
