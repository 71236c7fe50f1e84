/*
 * Uploads one local file to a Dropbox path on a background thread, overwriting whatever is already
 * there. doInBackground opens the file, fires a start event on EventBus, builds an overwrite
 * request with a progress listener and runs it. It then fires a finish event carrying the
 * resource, its file path, a timestamp and a success flag. On success the timestamp is the
 * server's modified time; on a caught failure it is the current time and mErrorMsg may hold a
 * message. onPostExecute logs that message when the result is false.
 */
package net.evvonor.dropbox;

import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxFileSizeException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.prilenex.android.service.dropbox.DropboxHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

import net.evvonor.EventBus;
import com.prilenex.android.mapping.models.ResourceModel;

public class DropboxUpload extends AsyncTask<Void, Long, Boolean> implements DropboxTransmission {
	
	private DropboxAPI<?> mApi;
	private DropboxAPI.UploadRequest mRequest;
	private File mFile;
	/**
	 * Set only by the catch blocks in doInBackground and read in onPostExecute; it stays null when
	 * no request is built or the file is missing.
	 */
	private String mErrorMsg;
	private String mPath;
	private ResourceModel mMapResource;

    public DropboxUpload(DropboxAPI<?> api, String dropboxPath, File file, ResourceModel mapResource) {
        mApi = api;
        mPath = dropboxPath;
        mFile = file;
        mMapResource = mapResource;
    }
    
    @Override
    protected Boolean doInBackground(Void... params) {
        try {
        	
        	// The file is opened before the start event fires, so a missing file jumps straight to
        	// the FileNotFoundException catch and only the failed finish event is fired.
        	FileInputStream fis = new FileInputStream(mFile);
        	EventBus.fireEvent("dropbox_upload_start", "DBUpload", mMapResource, this);
        	
        	
            // The file's current length is given to the library as the number of bytes to send.
            mRequest = mApi.putFileOverwriteRequest(mPath, fis, mFile.length(), new ProgressListener() {

				@Override
				public long progressInterval() {
					// Asks the library to call onProgress no more often than every 5000 ms.
					return 5000;
				}

				@Override
				public void onProgress(long trans, long targ) {
					// trans is the byte count sent so far; the total, targ, is not passed on.
					publishProgress(Long.valueOf(trans));	
				}
            	
            });
            
            if (mRequest != null) {
                // Blocks until the transfer ends and returns the server's metadata for the stored
                // file, whose modified field feeds the finish event.
                DropboxAPI.Entry dbe = mRequest.upload();
                if (fis != null) {
                	try {
						fis.close();
						mFile = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
                }
                // The server's modified string is turned into a Date so its epoch milliseconds can
                // be sent with the event.
                Date date = DropboxHelper.parseDropboxDate(dbe.modified);
                
            	// The path sent is that of the resource's own file, read here after mFile has
            	// already been set to null.
            	EventBus.fireEvent("dropbox_upload_finish", "DBUpload", mMapResource, mMapResource.getFile().getPath(), new Long(date.getTime()), true);
                return true;
            }

        } catch (DropboxUnlinkedException e) {
            // The AuthSession wasn't properly authenticated or user unlinked.
            mErrorMsg="This app wasn't authenticated properly.";
        } catch (DropboxFileSizeException e) {
            // File size too big to upload via the API
            mErrorMsg="This file is too big to upload";
        } catch (DropboxPartialFileException e) {
            // The operation was canceled
            mErrorMsg="Upload canceled";
        } catch (DropboxServerException e) {
            // Server-side exception.  These are examples of what could happen,
            // but we don't do anything special with them here.
            if (e.error == DropboxServerException._401_UNAUTHORIZED) {
                // Unauthorized
            } else if (e.error == DropboxServerException._403_FORBIDDEN) {
                // Not allowed to access this
            } else if (e.error == DropboxServerException._404_NOT_FOUND) {
                // path not found
            } else if (e.error == DropboxServerException._507_INSUFFICIENT_STORAGE) {
                // user is over quota
            } else {
                // Something else
            }
            // Prefer the user-facing error, fall back to the raw error
            mErrorMsg=e.body.userError;
            // A server error body may carry no user-facing text, so the raw error string is used
            // instead.
            if (mErrorMsg == null) {
                mErrorMsg=e.body.error;
            }
        } catch (DropboxIOException e) {
            mErrorMsg="Network error.  Try again.";
        } catch (DropboxParseException e) {
            mErrorMsg="Dropbox error.  Try again.";
        } catch (DropboxException e) {
            // Unknown error
            mErrorMsg="Unknown error.  Try again.";
        } catch (FileNotFoundException e) {
        }
        // Reached after any caught exception or when no request was built; the time sent is the
        // moment of failure rather than a server time.
        EventBus.fireEvent("dropbox_upload_finish", "DBUpload", mMapResource, mMapResource.getFile().getPath(), new Long(System.currentTimeMillis()), false);
        return false;
    }

    
    
	@Override
	protected void onProgressUpdate(Long... progress) {
	}



	@Override
	protected void onPostExecute(Boolean result) {
		if (!result) {
            // Concatenating with an empty string turns a null message into the text "null" instead
            // of passing null to the logger.
            Log.e("UPLOAD", ""+ mErrorMsg);
        }
	}
	

}
