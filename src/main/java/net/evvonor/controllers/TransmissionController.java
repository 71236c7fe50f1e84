package net.evvonor.controllers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evvonor.EventBus;
import net.evvonor.dropbox.DropboxDownload;
import net.evvonor.dropbox.DropboxTransmission;
import net.evvonor.dropbox.DropboxUpload;
import com.prilenex.android.mapping.models.ResourceModel;

/**
 * This class tracks and manages all currently running dropbox transmissions.
 */
public class TransmissionController
{
  /**
   * Stores all running transmissions in a hashmap with key file path.
   */
  private static volatile Map<String,WeakReference<DropboxTransmission>> sTransmissions = 
    new HashMap<String,WeakReference<DropboxTransmission>>();

  public TransmissionController()
  {
    this.listenForSyncActivity();
  }
  
  /**
   * Lookup procedure for running transmissions.
   * 
   * @param path search key for current transmission task.
   * @return true if there is a transmission for that key.
   */
  public static boolean hasTransmission(String path)
  {
    // Entries hold weak references, so a path whose task has been garbage collected counts as
    // having no transmission, even before completeTransmission removes the key.
    return path != null && sTransmissions.containsKey(path ) && sTransmissions.get( path )
        .get() != null;
  }
  
  /**
   * Lookup the transfer state for a map.
   * 
   * @param path search key
   * @return 1 for an upload, 2 for a download, 4 if no transmission is found,
   * 0 otherwise.
   */
  public static int getState( final String path )
  {
    // The absence check comes first, so the later get() calls never run on a missing or collected
    // entry. A registered type that is neither upload nor download, such as a delete, yields 0.
    return (!hasTransmission( path ))? 4 :
      (sTransmissions.get( path ).get() instanceof DropboxUpload)? 1 :
        (sTransmissions.get( path ).get() instanceof DropboxDownload)? 2 :
          0;
  }
  
  /**
   * Stores a new transmission task.
   * 
   * @param localPath key for this transmission
   * @param transmission task
   */
  public void registerTransmission(String localPath,
      DropboxTransmission transmission)
  {
    // Only a weak reference is stored, so the task must be kept reachable elsewhere to stay
    // registered. Registering the same path again replaces the earlier entry.
    sTransmissions.put( localPath, new WeakReference<DropboxTransmission>(transmission) );
  }

  /**
   * Removes a transmission task.
   * 
   * @param localPath key for this transmission
   */
  public void completeTransmission(String localPath)
  {
    if (sTransmissions.containsKey( localPath ))
    {
      sTransmissions.remove( localPath );
    }
  }

  /**
   * Registers observers for the start and finish of Dropbox transmissions.
   */
  public void listenForSyncActivity()
  {
    /**
     * bus event for new transmission tasks.
     */
    EventBus.Event dropboxTransmissionStartEvent = new EventBus.Event()
    {
      @Override
      public void onEvent(Object... params)
      {
        // record and broadcast that a task has been set up
        ResourceModel mapResource = (ResourceModel) params[0];

        //map copy
        ResourceModel mapCopy = new ResourceModel(mapResource);
        // Start events must carry the map resource at index 0 and the transmission at index 1.
        DropboxTransmission transmission = (DropboxTransmission) params[1];

        String path = mapCopy.getFile().getPath();

        // Registering before getState lets the copy's state follow the task type: 1 for an upload,
        // 2 for a download. Any other type leaves the copied state unchanged.
        registerTransmission( path, transmission );
        switch (getState( path ))
        {
          case 1:
            mapCopy.setState( 1 );
            break;
          case 2:
            mapCopy.setState( 2 );
            break;
          default:
            break;
        }
        List<ResourceModel> maps = new ArrayList<ResourceModel>();
        maps.add( mapCopy );
        EventBus.fireEvent( "on_map_resource_update",
            "TransmissionController, tx start", maps );

      }
      
    };

    /**
     * bus event for completed tasks.
     */
    EventBus.Event dropboxTransmissionFinishEvent = new EventBus.Event()
    {
      @Override
      public void onEvent(Object... params)
      {
     
        ResourceModel mapResource = (ResourceModel) params[0];
        
        //map copy
        ResourceModel mapCopy = new ResourceModel(mapResource);
        
        // Finish events must carry the map, the temporary download path, the target time as a Long
        // and the success flag as a Boolean, in that order.
        String downloadPath = (String) params[1];
        Long time = (Long) params[2];
        Boolean result = (Boolean) params[3];
        
        if (result && new File( downloadPath ).renameTo( mapCopy.getFile() ))
        {
          // On success the temporary file replaces the map file, the target time becomes the
          // last-modified time, the target date is cleared, and the transfer count goes up by one,
          // for example 0 to 1.
          Date date = new Date(time);
          mapCopy.setLastModified( date.getTime() );
          mapCopy.setTargetFileDate( null );
          mapCopy.setState( 0 );
          long dbCount = mapCopy.getDropboxCount() + 1;
          mapCopy.setDropboxCount( dbCount );
        }
        else
        {
          mapCopy.setState( 9 );
        }

        // The entry is removed after both success and failure, so a later sync can pick the path
        // up again.
        completeTransmission( mapCopy.getFile().getPath() );
        List<ResourceModel> maps = new ArrayList<ResourceModel>();
        maps.add( mapCopy );
        EventBus.fireEvent( "on_map_resource_update",
            "TransmissionController, tx Finish", maps );

      }
    };

    // register file tx events
    EventBus.addObserver( "dropbox_upload_start", dropboxTransmissionStartEvent );
    // One start handler and one finish handler serve both uploads and downloads.
    EventBus.addObserver( "dropbox_upload_finish", dropboxTransmissionFinishEvent );

    EventBus.addObserver( "dropbox_download_start", dropboxTransmissionStartEvent );
    EventBus.addObserver( "dropbox_download_finish", dropboxTransmissionFinishEvent );
  }
}
