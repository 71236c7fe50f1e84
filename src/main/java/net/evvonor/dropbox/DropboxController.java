package net.evvonor.dropbox;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.evvonor.App;
import net.evvonor.EventBus;
import net.evvonor.cloud.MetaData;
import net.evvonor.controllers.TransmissionController;
import net.evvonor.models.ResourceModel;

/**
 * Decides for each tracked map whether to upload or download it, and reports every state change
 * through on_map_resource_update events.
 */
public class DropboxController
{
  private static SimpleDateFormat                   sDropboxDateFormat;

  private final DropboxApiController                mDropboxApi;

  private final WeakReference<Context>              mContext;

  public DropboxController(Activity activity)
  {
    mDropboxApi = new DropboxApiController( activity );
    mContext = new WeakReference<Context>( activity.getApplicationContext() );
  }

  /**
   * The locale is fixed to English so that day and month names parse whatever the device language
   * is.
   */
  static
  {
    /**
     * Example: Mon, 21 Jan 2013 23:47:05 +0000
     */
    sDropboxDateFormat = new SimpleDateFormat(
        "EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);

  }

  /**
   * Only a map that is not yet tracked is switched on, so tracking it again does not reset its
   * transfer count.
   */
  public void trackMap( ResourceModel mapResource )
  {
    if( !mapResource.isDropbox() )
    {
      setMapTracking( mapResource, true );
    }
  }

  public void untrackMap(ResourceModel mapResource)
  {
    mapResource.setState( 0 );
    setMapTracking( mapResource, false );
  }

  /**
   * Enabling and disabling both reset the transfer count to 0. A map that is tracked again is
   * therefore treated as never transferred, and sync marks it for upload if it is missing
   * remotely.
   */
  private static void setMapTracking(ResourceModel mapResource, boolean enabled)
  {
    mapResource.setDropbox( enabled );
    mapResource.setDropboxCount( 0 );

    List<ResourceModel> maps = new ArrayList<ResourceModel>();
    maps.add( mapResource.duplicate() );
    EventBus.fireEventSync( "on_map_resource_update",
        "DBController, map tracking", maps );

  }

  private List<DropboxAPI.Entry> getTrackedFiles()
    throws DropboxException
  {
    DropboxAPI<?> api = getApiController().getApi();
    // Lists the app's Dropbox root, with a limit of 10000 entries.
    DropboxAPI.Entry dbe = api.metadata( "/", 10000, null, true, null );
    return dbe.contents;
  }

  public DropboxApiController getApiController()
  {
    return mDropboxApi;
  }

  public void sync()
  {
    this.sync(null);
  }

  /**
   * A null list means the cached metadata is used. All work runs on a new thread, and results come
   * back only through events.
   */
  public void sync(final List<ResourceModel> maps)
  {
    Runnable r = new Runnable()
    {
      @Override
      public void run()
      {
        // prepare a looper for this worker thread
        Looper.prepare();
        // get cached data from memory, or load from disk
        List<ResourceModel> cacheMaps =
          maps == null?MetaData.getMaps( mContext.get() ):maps;
        // engage the file system to double check anything recorded in cached
        // meta data
        List<ResourceModel> maps1 = enumerateLocal( cacheMaps );
        // by default, when doing local operations, we queue up operations
        // (assuming the system is or will get in sync most often while on
        // wifi), but local operations can be blocked if user has turned
        // the "wifi only" pref on and is starved out
        boolean active =
            getApiController().isLoggedIn();
        // localState is 4 when logged in and 5 when not. The wifi-only block sets 6, which
        // overrides either value.
        boolean blockSync = false;
        int localState = 4;
        if ( !active )
        {
          localState = 5;
        }
        // data is Wifi only, and we are not on wifi...
        if ( App.wifiSyncOnly( mContext.get() )
            && !App.onWifi( mContext.get() ) )
        {
          localState = 6;
          blockSync = true;
        }

        // apply sync state logic for local maps.
        for (Iterator<ResourceModel> it = maps1.iterator(); it.hasNext();)
        {
          ResourceModel rModel = it.next();

          // Maps in state 8 and maps with a running transmission are dropped from this list, so
          // the event does not overwrite their state.
          if ( rModel.getState() == 8  )
          {
            it.remove();
            continue;
          }
          final String path = rModel.getFile().getPath();
          if ( TransmissionController.hasTransmission( path ) )
          {
            it.remove();
            continue;
          }

          rModel.setState( localState );
        }

        // dispatch new local list
        EventBus.fireEventSync( "on_map_resource_update",
            "DBController, sync1", maps1 );

        // Remote work runs only when logged in and not blocked. Otherwise the local state set
        // above is the final result of this sync.
        if ( active && !blockSync )
        {
          // sync with remote file infos
          // apply file sync logic and dispatch sync commands
          List<ResourceModel> remoteMaps = enumerateRemote();

          // null means the remote listing threw a DropboxException. An empty list instead means
          // the listing succeeded and found no files.
          if ( remoteMaps == null )
          {
            // set all local tracked maps to error
            maps1 = enumerateLocal( MetaData.getMaps( mContext.get() ) );

            for ( ResourceModel model : maps1 )
            {
              model.setState( 9 );
            }

            // dispatch new local list
            EventBus.fireEventSync( "on_map_resource_update",
                "DBController, sync2", maps1 );
          }
          else
          {

            // we know these maps are already dropbox maps
            for (ResourceModel rModel : remoteMaps)
            {
              rModel.setState( 2 );
              rModel.setDropbox( true );
            }

            // we might still have some outstanding changes to sync, set them
            // up for merge
            maps1 = enumerateLocal( MetaData.getMaps( mContext.get() ) );

            // The merge works on a freshly enumerated local list, where local maps start in state
            // 4 and remote entries in state 2.
            MetaData.merge( maps1, remoteMaps, false, false );
            // okay State logic begin:

            for (Iterator<ResourceModel> it = maps1.iterator(); it.hasNext();)
            {
              ResourceModel rModel = it.next();

              if ( TransmissionController.hasTransmission( rModel.getFile().getPath() ) )
              {
                it.remove();
                continue;
              }

              if ( rModel.getState() == 4 )
              {
                if ( rModel.getDropboxCount() == 0 )
                {
                  // there has been no prior tx between Dropbox and
                  // here, must be new! Bulk upload....
                  rModel.setState( 1 );
                }
                else
                {
                  // the map was transferred before but is no longer
                  // on Dropbox, so stop tracking it
                  untrackMap( rModel );
                }

              }
            }

            // Dispatch new local list
            EventBus.fireEventSync(
                "on_map_resource_update",
                "DBController, sync3",
                maps1 );

            // dispatchSync checks the wifi-only rule again, because the connection may have
            // changed since the check above.
            dispatchSync( maps1 );
          }
        }

      }
    };

    Thread sync = new Thread( r );
    sync.start();
  }

  /**
   * Starts a download for each map in state 2 and an upload for each map in state 1, skipping any
   * path that already has a transmission. A null list does nothing.
   */
  public void dispatchSync(List<ResourceModel> maps)
  {
    if ( maps != null )
    {
      List<ResourceModel> listCopy = new ArrayList<ResourceModel>();

      // dispatch sync according to wifi only policy
      // by default, when doing local operations, we queue up operations
      // (assuming the system is or will get in sync most often while on
      // wifi), but these operations can be blocked if user has turned
      // the "wifi only" pref on and is starved out
      if ( App.wifiSyncOnly( mContext.get() ) && !App.onWifi( mContext.get() ) )
      {
        // the text on the view should change to reflect new state
        setWaiting( maps );
      }
      else
      {
        // refresh map copies before running them
        for (ResourceModel map : maps)
        {
          // copy resource to avoid any concurrent mod exceptions
          ResourceModel mapCopy = new ResourceModel( map );
          listCopy.add( mapCopy );
        }
        // The transfer tasks receive the copies, not the caller's list entries.
        for (ResourceModel map : listCopy)
        {
          final String path = map.getFile().getPath();
          if ( TransmissionController.hasTransmission( path ) )
          {
            continue;
          }
          switch (map.getState())
          {
            case 2:
              downloadMap( map );
              continue;
            case 1:
              uploadMap( map );
              continue;
            // other states: nothing to transfer
          }
        }
      }
    }
  }

  /**
   * Marks every map with state 6 and reports them; no transfer is started.
   */
  private void setWaiting(List<ResourceModel> maps)
  {
    if ( maps != null )
    {

      for (ResourceModel model : maps)
      {
        model.setState( 6 );
      }
      EventBus.fireEvent( "on_map_resource_update",
          "DBController, set waiting", maps );
    }
  }

  /**
   * Filters the cached maps down to existing Dropbox-tracked maps that have
   * no running transmission.
   * 
   * @return a new list of maps
   */
  public List<ResourceModel> enumerateLocal(List<ResourceModel> cached)
  {
    // The passed-in models themselves get state 4, not copies of them. State 8 is kept as it is.
    List<ResourceModel> filtered = new ArrayList<ResourceModel>();
    for (ResourceModel rModel : cached)
    {
      if ( rModel.isDropbox()
          && rModel.exists() )
      {
        final String path = rModel.getFile().getPath();
        if ( TransmissionController.hasTransmission( path ) )
        {
          continue;
        }

        // in some cases like revoked access, don't touch state over to 4 here
        if ( rModel.getState() != 8 )
        {
          rModel.setState( 4 );
        }
    
        filtered.add( rModel );
        
      }
    }

    return filtered;
  }

  public List<ResourceModel> enumerateRemote()
  {
    List<ResourceModel> list;
    try
    {
      List<DropboxAPI.Entry> contents = getTrackedFiles();
      list = walkRemoteContents( contents );
    }
    catch (DropboxException e)
    {
      // Dropbox not available
      e.printStackTrace();
      list = null;
    }
    return list;
  }

  /**
   * Only files of a known type are returned, each pointing at App.filePath plus the remote file
   * name. The target date is the remote modified date, or the current time when that date fails to
   * parse.
   */
  private List<ResourceModel> walkRemoteContents(List<DropboxAPI.Entry> contents)
  {
    List<ResourceModel> result = new ArrayList<ResourceModel>();

    for (DropboxAPI.Entry ent : contents)
    {
      if ( ent.isDir )
      {
        if ( ent.contents != null )
        {
          walkRemoteContents( ent.contents );
        }
      }
      else
      {
        // found it, read it into meta data
        File file = new File( App.filePath + ent.fileName() );
        ResourceModel.FileType ft = ResourceModel.identifyFile( file );
        if ( ft != ResourceModel.FileType.UNKOWN )
        {
          // warning, this data is very remote, just time and target file
          ResourceModel rModel = new ResourceModel();
          rModel.setFile( file );
          Date date = parseDropboxDate( ent.modified );
          if ( date == null )
          {
            date = new Date( System.currentTimeMillis() );
          }
          rModel.setTargetFileDate( date.getTime() );
          rModel.setFile( file );
          result.add( rModel );
        }
      }
    }

    return result;
  }

  private void downloadMap(ResourceModel map)
  {
    // Remote paths are the file name directly under the Dropbox root, for example "/plan.map".
    String path = "/" + map.getFileName();
    DropboxDownload download =
        new DropboxDownload( getApiController().getApi(), map, path );
    download.execute();
  }

  private void uploadMap(ResourceModel map)
  {
    String path = "/" + map.getFileName();
    DropboxUpload upload = new DropboxUpload( getApiController().getApi(),
        path, map.getFile(), map );

    upload.execute();
  }

  public void deleteMap(ResourceModel map)
  {
    String path = "/" + map.getFileName();
    DropboxDelete delete = new DropboxDelete( getApiController().getApi(),
        map, path );
    delete.execute();
  }

  /**
   * Returns null, rather than throwing, when the string does not match the format.
   */
  public static Date parseDropboxDate(String dropboxDate)
  {
    Date date;
    try
    {
      synchronized ( sDropboxDateFormat )
      {
        date = sDropboxDateFormat.parse( dropboxDate );
      }
    }
    catch (ParseException e)
    {
      e.printStackTrace();
      date = null;
    }
    return date;
  }
  
  public boolean hasKeys()
  {
    return mDropboxApi.hasKeys();
  }

  public void onResume()
  {
    // The API controller is resumed only while the preference is on.
    if( enabled() )
    {
      getApiController().onResume();
    }
  }
  
  public boolean enabled()
  {
    // This key must match the one written in setEnabled. A missing value counts as disabled.
    boolean enabled = PreferenceManager.getDefaultSharedPreferences(
        mContext.get()).getBoolean("dropbox_clould", false);
    return enabled;
  }
  
  public void setEnabled(boolean state)
  {
    SharedPreferences prefs = PreferenceManager.
        getDefaultSharedPreferences(mContext.get());
    SharedPreferences.Editor edit = prefs.edit();
    edit.putBoolean("dropbox_clould", state);
    // commit writes synchronously, so enabled() sees the new value straight away.
    edit.commit();
  }

}
