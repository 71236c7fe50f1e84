package net.evvonor.dropbox;

import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import net.evvonor.EventBus;
import com.prilenex.android.mapping.models.ResourceModel;

/**
 * Downloads a map into a ".tmp" file beside it. Renaming it onto the real map file is left to the
 * dropbox_download_finish handler, which does so only on success.
 */
public class DropboxDownload extends
    AsyncTask<Void, Long, Boolean> implements DropboxTransmission
{

  private ResourceModel   mMapResource;
  private DropboxAPI<?>   mApi;

  private String          mPath;

  private boolean         mCanceled;
  private String          mErrorMsg;

  private FileOutputStream mFos;

  public DropboxDownload(DropboxAPI<?> api, ResourceModel mapResource,
      String dropboxPath)
  {

    mApi = api;
    mMapResource = mapResource;
    mPath = dropboxPath;

  }

  @Override
  protected Boolean doInBackground(Void... params)
  {
    // Example: a map at /m/plan.map downloads into /m/plan.map.tmp.
    String cachePath = mMapResource.getFile().getPath() + ".tmp";
    try
    {
      if ( mCanceled )
      {
        return false;
      }

      // Start is announced before the temporary file is opened. If opening fails, false is
      // returned with no finish event.
      EventBus.fireEvent( "dropbox_download_start", "DBDownload",
          mMapResource, this );

      // Create the temporary download file, we need to be sure we can create it
      try
      {
        mFos = new FileOutputStream( cachePath );
      }
      catch (FileNotFoundException e)
      {
        mErrorMsg = "Couldn't create a local file to store the image";
        return false;
      }

      // The whole remote file is streamed into the temporary file. Errors from flush or close are
      // only logged and still count as success.
      mApi.getFile( mPath, null, mFos, null );
      try
      {
        mFos.flush();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
      finally
      {
        try
        {
          mFos.close();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }

      }

      // success! Now change the map state and Info where necessary
      if ( mCanceled )
      {
        // A cancel noticed after the transfer returns false without firing a finish event.
        return false;
      }
      // The parameter order and types must match what the finish handler casts: map, temp path as
      // String, target date as Long, success as Boolean.
      EventBus.fireEvent( "dropbox_download_finish",
          "DBDownload", mMapResource, cachePath,
          new Long(mMapResource.getTargetDate()), true );

      return true;
    }
    catch (DropboxUnlinkedException e)
    {
      // The AuthSession wasn't properly authenticated or user unlinked.
    }
    catch (DropboxPartialFileException e)
    {
      // We canceled the operation
      mErrorMsg = "Download canceled";
    }
    catch (DropboxServerException e)
    {
      // Server-side exception. These are examples of what could happen,
      // but we don't do anything special with them here.
      if ( e.error == DropboxServerException._304_NOT_MODIFIED )
      {
        // won't happen since we don't pass in revision with metadata
      }
      else if ( e.error == DropboxServerException._401_UNAUTHORIZED )
      {
        // Unauthorized, so we should unlink them. You may want to
        // automatically log the user out in this case.
      }
      else if ( e.error == DropboxServerException._403_FORBIDDEN )
      {
        // Not allowed to access this
      }
      else if ( e.error == DropboxServerException._404_NOT_FOUND )
      {
        // path not found (or if it was the thumbnail, can't be
        // thumbnailed)
      }
      else if ( e.error == DropboxServerException._406_NOT_ACCEPTABLE )
      {
        // too many entries to return
      }
      else if ( e.error == DropboxServerException._415_UNSUPPORTED_MEDIA )
      {
        // can't be thumbnailed
      }
      else if ( e.error == DropboxServerException._507_INSUFFICIENT_STORAGE )
      {
        // user is over quota
      }
      // The user-facing message is preferred; when it is null, the raw error text is used.
      mErrorMsg = e.body.userError;
      if ( mErrorMsg == null )
      {
        mErrorMsg = e.body.error;
      }
    }
    catch (DropboxIOException e)
    {
      // Happens all the time, probably want to retry automatically.
      mErrorMsg = "Network error.  Try again.";

    }
    catch (DropboxParseException e)
    {
      // Probably due to Dropbox server restarting, should retry
      mErrorMsg = "Dropbox error.  Try again.";

    }
    catch (DropboxException e)
    {
      // Unknown error
      mErrorMsg = "Unknown error.  Try again.";

    }

    // the transfer failed: release the temporary file stream
    if ( mFos != null )
    {
      // The stream may already have been closed in the finally block above; closing a
      // FileOutputStream twice has no further effect.
      try
      {
        mFos.close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }

    // one of the exceptions occurred: report the failed download
    EventBus.fireEvent( "dropbox_download_finish",
        "DBDownload", mMapResource, cachePath,
        new Long(mMapResource.getTargetDate()), false );

    // The failure event still carries the temp path, but the handler renames only on success.
    return false;
  }

  @Override
  protected void onProgressUpdate(Long... progress)
  {
  }

  @Override
  protected void onPostExecute(Boolean result)
  {
    if ( !result )
    {
      // After a DropboxUnlinkedException mErrorMsg is still null, so the log text reads "null".
      Log.e( "Dropbox Download", "" + mErrorMsg );
    }
  }
}
