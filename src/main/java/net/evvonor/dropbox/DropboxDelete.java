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

import net.evvonor.EventBus;
import com.prilenex.android.mapping.models.ResourceModel;

/**
 * Deletes one map's file on Dropbox from an AsyncTask background thread, and reports start and
 * finish over the event bus.
 */
public class DropboxDelete extends
    AsyncTask<Void, Long, Boolean> implements DropboxTransmission
{

  private ResourceModel   mMapResource;
  private DropboxAPI<?>   mApi;

  private String          mPath;

  private boolean         mCanceled;
  private String          mErrorMsg;

  public DropboxDelete(DropboxAPI<?> api, ResourceModel mapResource,
      String dropboxPath)
  {

    mApi = api;
    mMapResource = mapResource;
    mPath = dropboxPath;

  }

  /**
   * Returns true only when the delete call completed and the success event was fired.
   */
  @Override
  protected Boolean doInBackground(Void... params)
  {

    try
    {
      // Cancellation is checked only before the request. Returning here fires neither a start nor
      // a finish event.
      if ( mCanceled )
      {
        return false;
      }

      // The start event passes this task along with the map.
      EventBus.fireEvent( "dropbox_delete_start",
          "DBDelete", mMapResource, this );
      mApi.delete( mPath );

      // success! Now change the map state and Info where necessary
      EventBus.fireEvent( "dropbox_delete_finish",
          "DBDelete", mMapResource, true );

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

    // one of the exceptions occurred: report the failed delete
    EventBus.fireEvent( "dropbox_delete_finish",
        "DBDelete", mMapResource, false );

    // Every caught exception reaches this point, after a finish event with false has been fired.
    return false;
  }

  @Override
  protected void onProgressUpdate(Long... progress)
  {
  }

  @Override
  protected void onPostExecute(Boolean result)
  {
    // This runs on the UI thread, and only failures are logged. After a DropboxUnlinkedException
    // mErrorMsg is still null, so the log text reads "null".
    if ( !result )
    {
      Log.e( "Dropbox Download", "" + mErrorMsg );
    }
  }
}
