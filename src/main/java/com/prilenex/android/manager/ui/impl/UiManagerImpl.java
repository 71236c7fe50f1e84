/*
 * Turns UI requests on items (Meta) into work on storage operators: creating maps and folders,
 * renaming, tagging, deleting, copying, converting, toggling offline use, shortcuts, notifications
 * and conflict checks. Most actions build a UriCommand with commandBuilder and pass it to an
 * operator's modify call, together with a nested callback class that, on success, notifies the
 * context manager or fires an event and then quick-syncs the result through its cache operator.
 * Some methods use the operator field, so setOperator must run before createMap, the state checks,
 * tag edits, rename(item, name), createFolder, delete or copyAndPaste. The others look up the
 * responsible operator by the item's authority through operatorManager. Placeholder and conversion
 * files are written under tempStorage's path, named by random UUIDs.
 */
package com.prilenex.android.manager.ui.impl;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.google.inject.Inject;
import com.prilenex.android.manager.persistence.LocalStorage;
import com.prilenex.android.manager.state.impl.DownloadingState;
import com.prilenex.android.manager.state.impl.SavingState;
import com.prilenex.android.manager.state.impl.SyncPending;
import com.prilenex.android.manager.state.impl.UploadingState;
import com.prilenex.android.manager.ui.TapNexus;
import com.prilenex.android.manager.ui.UiManager;
import com.prilenex.android.manager.uri.CheckoutManager;
import com.prilenex.android.manager.uri.ConflictManager;
import com.prilenex.android.manager.uri.FileMeta;
import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.OperatorMeta;
import com.prilenex.android.manager.uri.OperatorUtils;
import com.prilenex.android.manager.uri.UriCacheOperator;
import com.prilenex.android.manager.uri.UriCommand;
import com.prilenex.android.manager.uri.UriCommandBuilder;
import com.prilenex.android.manager.uri.UriContextManager;
import com.prilenex.android.manager.uri.UriMutator;
import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.manager.uri.UriOperatorManager;
import com.prilenex.android.manager.uri.event.OnMetaDeletedEvent;
import com.prilenex.android.manager.uri.event.OnMetaUpdatedEvent;
import com.prilenex.android.manager.uri.event.UriSourceUpdatedEvent;
import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.UriHelper;
import com.prilenex.android.mapping.file.MapFactory;
import com.prilenex.android.mapping.models.MapModel;
import com.prilenex.android.ui.LauncherActivity;
import com.prilenex.android.ui.RenameEvent;
import com.prilenex.android.ui.event.AddTagsRequestEvent;
import com.prilenex.android.ui.event.CopyItemEvent;
import com.prilenex.android.ui.event.OnMapConvertRequired;
import com.prilenex.android.ui.event.RemoveTagsRequestEvent;
import com.prilenex.android.util.FilenameUtil;
import com.prilenex.android.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.evvonor.R;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import roboguice.event.EventManager;

/**
 * Guice builds it with four collaborators and leaves operator null until setOperator; methods and
 * nested callbacks that read the field see whichever operator was set last.
 */
public class UiManagerImpl implements UiManager
{
	/**
	 * Not final and not injected: set only by setOperator and read by createMap, the state checks,
	 * tag edits, rename(item, name), copyAndPaste, createFolder, delete and OnMetaUpdate.
	 */
	UriOperator operator;
	/**
	 * Supplies the directory for reservation, placeholder, asset and conversion files; each use
	 * takes getPath().getPath() as the parent directory.
	 */
	final LocalStorage tempStorage;
	/**
	 * Builds every UriCommand submitted here: putFile, addTags, removeTags, rename, delete and
	 * createFolder.
	 */
	final UriCommandBuilder commandBuilder;
	final OperatorUtils operatorUtils;
	/**
	 * Maps an authority to its operator; most lookups use getResponsible, while destination
	 * folders in copyAndPaste and convert use get.
	 */
	final UriOperatorManager operatorManager;
	
	@Inject
	public UiManagerImpl( LocalStorage tempStorage, UriCommandBuilder commandBuilder, OperatorUtils operatorUtils,
			UriOperatorManager operatorManager)
	{
		super();
		this.tempStorage = tempStorage;
		this.commandBuilder = commandBuilder;
		this.operatorUtils = operatorUtils;
		this.operatorManager = operatorManager;
	}

	/**
	 * Callbacks already handed to modify read the outer field when they run, so after a change
	 * they see the new operator.
	 */
	public void setOperator( UriOperator operator )
	{
		this.operator = operator;
	}

	@Override
	public void createMap(String name, final Uri parent, final Context context, final OnCreateCallback callback )
	{
		name.replaceAll("\\W+", "");
		// The trimmed input is the base name; an empty result becomes "mindmap" below.
		final String filename = name.trim();
		
		String extension;
		// Example: App.XMIND gives ".xmind"; FREEMIND and any unknown format give ".mm".
		switch (App.getDefaultFileformat(context))
		{
			case App.PRILENEX:
				extension = ".mmap";
				break;
			case App.XMIND:
				extension = ".xmind";
				break;
			case App.FREEMIND:
			default:
				extension = ".mm";
				break;
		}

		// The extension is used as a mime subtype, so ".xmind" becomes "application/xmind", and
		// that is tested against the operator's supported set.
		String mimeHack = "application/"+extension.substring(1);
		
		Set<String> supported = operator.getSupportedMimeTypes();
		if( !supported.contains(mimeHack)) {
			// Takes whichever mime the set's iterator yields first; for "application/mm" the
			// extension becomes ".mm". An empty supported set throws NoSuchElementException at
			// next().
			String preferredMime = supported.iterator().next();
			extension = FilenameUtils.EXTENSION_SEPARATOR_STR + preferredMime.substring(preferredMime.indexOf("/")+1);
		}
		
		final String parentPath = tempStorage.getPath().getPath();
		String filename2 = filename;
		if( filename2.length() == 0 )
		{
			filename2 = "mindmap";
		}
		
		// Under the disallow_duplicates veto, the operator makes the full name with extension
		// unique in parent, and only the base name is kept because the extension is added again
		// below.
		if(operator.getVetos().contains("disallow_duplicates") ) {
			filename2 = operator.getUniqueName(filename2+extension, parent, false);
			filename2 = FilenameUtils.getBaseName(filename2);
		}
		// The name is then made unique against the local temp directory, with base and extension
		// passed to App.uniqueFilename separately.
		filename2 = App.uniqueFilename( parentPath, filename2, extension );
		
		// This file only reserves the name locally; both onSuccess and onFailure of the mutate
		// callback delete it.
		final File file = new File( parentPath, filename2 );
		try
		{
			// If the name is already taken or creation throws, the item is named from a fresh
			// unique "mindmap" name instead, while the file object keeps the first path.
			if( !file.createNewFile() )
			{
				filename2 = App.uniqueFilename( parentPath, "mindmap", extension );
			}
		}
		catch( IOException e )
		{
			e.printStackTrace();
			filename2 = App.uniqueFilename( parentPath, "mindmap", extension );
		}
		
		// The new entry's id is a URI of the form file:/<random UUID>, and its authority is the
		// operator's.
		final Uri newId = Uri.parse( String.format( "%s:/%s", "file", UUID.randomUUID() ) );
		
		final Meta item = new Meta(newId, operator.getAuthority() );
		item.setType("FILE");
		item.setPermissions( Meta.NEW_FILE_PERMISSIONS );
		item.setName( filename2 );
		item.setParent( parent );
		item.setModified(System.currentTimeMillis());
		
		// The empty file named by that id is the content putFile sends; an IOException while
		// creating it is ignored.
		final String id = Meta.getId(newId);
		File tmp = new File( tempStorage.getPath().getPath(), id.toString() );
		try
		{
			tmp.createNewFile();
		}
		catch( IOException e )
		{
		}
		
		final UriCommand command = commandBuilder.putFile( Uri.fromFile(tmp), item );
		// On success the reservation file is removed, the context manager is told that both the
		// data set and this item changed, and only then is the caller's callback run.
		UriMutator.OnMutateCallback events = new UriMutator.OnMutateCallback()
		{
			
			@Override
			public void onSuccess(Meta result)
			{
				file.delete();
				operator.getContextManager().notifyDataSetChanged();
				operator.getContextManager().notifyMetaUpdated( result );
				callback.onMapCreated(result, name);
			}
			
			@Override
			public void onFailure()
			{
				file.delete();
			}
			
			@Override
			public void onComplete() {
				;
			}
		};
		// The last argument is true here, as in rename, createFolder and delete, and false for tag
		// edits, inserts and conversions.
		operator.modify( command, events, true );

		// Record the map creation for analytics, by operator type
		TapNexus tapNexusImpl = new TapNexusImpl( context );
		// The account's user name is passed to setUserEmail before the creation is logged.
		String username = operator.getAccountsManager().getUserName();
		tapNexusImpl.setUserEmail( context, username );

		// Only LOCAL, DROPBOX and the five listed CONNECT_ types log anything; every other type
		// reaches default and records nothing.
		switch( operator.getOperatorType() )
		{
			case LOCAL:
				tapNexusImpl.logCreateLocalMap();
				break;
			case DROPBOX:
				tapNexusImpl.logCreateDropboxMap();
				break;
			case CONNECT_DEV_A:
			case CONNECT_QE_A:
			case CONNECT_QE_B:
			case CONNECT_STAGING:
			case CONNECT_PRODUCTION:
				tapNexusImpl.logCreateConnectMap();
				break;
			default:
				break;
		}
	}

	@Override
	public boolean isDownloading( Meta item )
	{
		// Each of the four state checks asks the field operator's state manager whether the item's
		// URI currently holds one state class.
		return operator.getContextManager().getStateManager().hasState( item.getUri(), DownloadingState.class );
	}

	@Override
	public boolean isUploading( Meta item )
	{
		return operator.getContextManager().getStateManager().hasState(item.getUri(), UploadingState.class );
	}

	@Override
	public boolean isSyncPending( Meta item )
	{
		return operator.getContextManager().getStateManager().hasState(item.getUri(), SyncPending.class);
	}

	@Override
	public boolean isSaving( Meta item )
	{
		return operator.getContextManager().getStateManager().hasState(item.getUri(), SavingState.class );
	}
	
	/**
	 * Saving is not counted, so an item that is only being saved is not busy; delete relies on
	 * this check to skip items that are uploading, downloading or pending sync.
	 */
	public boolean isBusy( Meta item )
	{
		return isUploading(item) || isDownloading(item) || isSyncPending(item);
	}


	/**
	 * Broadcasts the launcher's install-shortcut action. The shortcut starts LauncherActivity with
	 * fromShortcut set to true and the item as a JSON string, and its label is the name without
	 * extension, so "plan.mm" shows as "plan".
	 */
	public void createShortcut( Context context, Meta item ) 
	{
		Intent shortcutIntent = new Intent( Intent.ACTION_MAIN );
		shortcutIntent.setClassName( context, LauncherActivity.class.getName() );
		shortcutIntent.putExtra( "fromShortcut", true );
		shortcutIntent.putExtra( "item", item.toJsonObject().toString() );

		Intent intent = new Intent();
		intent.putExtra( Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent );
		intent.putExtra( Intent.EXTRA_SHORTCUT_NAME, FilenameUtils.getBaseName( item.getName() ) );
		Parcelable iconResource = Intent.ShortcutIconResource.fromContext( context, R.drawable.shortcut );
		intent.putExtra( Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource );
		intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		context.sendBroadcast( intent );
	}

	@Override
	public void addItemTags( final Meta item, List<String> tags ) 
	{
		UriCommand command = commandBuilder.addTags( item, tags );
		operator.modify( command, new UiManagerImpl.OnMetaUpdate(), false );
	}


	@Override
	public void removeItemTags( final Meta item, List<String> tags )
	{
		UriCommand command = commandBuilder.removeTags( item, tags );
		operator.modify( command, new UiManagerImpl.OnMetaUpdate(), false );
	}

	@Override
	public void rename(Meta item)
	{
		UriOperator operator = operatorManager.getResponsible(item.getAuthority());
		EventManager eventManager = operator.getContextManager().getEventManager();
		eventManager.fire( new RenameEvent( item ) );
	}

	/**
	 * Under disallow_duplicates the name is replaced by one unique in the item's parent before the
	 * command is built. On success OnUriSourceCallback quick-syncs and fires OnMetaUpdatedEvent;
	 * on completion it fires UriSourceUpdatedEvent with the operator's scheme and authority.
	 */
	@Override
	public void rename(Meta item, String name)
	{
		
		if(operator.getVetos().contains("disallow_duplicates") ) {
			name = operator.getUniqueName(name, item.getParent(), false);
		}
		
		UriCommand cmd = commandBuilder.rename( item, name );
		String scheme = operator.getScheme();
		String authority = operator.getAuthority();
		
		operator.modify(cmd,  new OnUriSourceCallback( operator, scheme, authority ), true );
	}

	@Override
	public void copy(Meta item)
	{
		UriOperator operator = operatorManager.getResponsible(item.getAuthority());
		EventManager eventManager = operator.getContextManager().getEventManager();
		eventManager.fire( new CopyItemEvent( item ) );
	}

	@Override
	public void moveChange(Meta item)
	{
		final UriOperator operator = operatorManager.getResponsible(item.getAuthority());
		EventManager eventManager = operator.getContextManager().getEventManager();
		
		final Meta metaItem = item;
		Runnable onSuccess = new Runnable() {
			
			@Override
			public void run()
			{

				// The hasState check keeps exitState from being called for a state the item does
				// not hold.
				if( operator.getContextManager().getStateManager().hasState( metaItem.getUri(), SyncPending.class ) )
				{
					operator.getContextManager().getStateManager().exitState( metaItem.getUri(), SyncPending.class );
				}

				operator.clearEdit(metaItem.getUri(), new OnEmptyClearEditCallback(operator, metaItem));
			}
		};	
		eventManager.fire( new CopyItemEvent( item,  onSuccess));
	}

	@Override
	public void offline(Meta item)
	{
		UriOperator operator = operatorManager.getResponsible( item.getAuthority() );
		boolean isCacheOperator = (operator instanceof UriCacheOperator);
		if( isCacheOperator )
		{
			UriCacheOperator cacheOperator = (UriCacheOperator) operator;
			boolean enableOffline;
			if( !cacheOperator.isOfflineEnabled(item) )
			{
				enableOffline = true;
			}
			else
			{
				enableOffline = false;
			}
				
			cacheOperator.setOfflineEnabled(item, enableOffline);
			if (enableOffline) {
				cacheOperator.sync( false, new OnEmptySyncCallback());
			}
		}
	}

	/**
	 * Calls the responsible operator's edit only when some installed app handles the item's mime;
	 * if none matches, nothing happens and this method never calls the callback.
	 */
	public void openFile(Meta item, Context context, UriOperator.EditFileCallback callback)
	{
		Logger.log( "UiManager", "Open file: "+item.toString() );
		String ext = FilenameUtils.getExtension(item.getName());

		// determine the mime type of the file (search for appropriate handler)
		MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
		// Null for an extension the system does not know, and the loop below skips null mimes.
		String systemMime = mimeMap.getMimeTypeFromExtension(ext);
		String appMime = null;
		
		// A name with no dot gives an empty extension, so the second candidate becomes the bare
		// "application/".
		if (ext != null )
			appMime =  "application/" + ext;
		
		// The system mime is tried first, then "application/<ext>". For example, "map.mmap" gives
		// "application/mmap". The item is opened once, for the first mime that an installed handler supports.
		String[] mimes = new String[]{systemMime,appMime};

		for( String mime : mimes )
		{
			if( (mime != null ) && UriHelper.supportsMime(context.getPackageManager(), mime))
			{
				UriOperator operator = operatorManager.getResponsible(item.getAuthority());
				operator.edit(item, false,false, callback );
				break;
			}
		}

	}

	@Override
	public void favorite(Meta item)
	{
		UriOperator operator = operatorManager.getResponsible( item.getAuthority() );
		boolean isFavorite = new ArrayList<String>( item.getTags() ).contains( "favorite" );

		if( isFavorite )
		{
			operator.getContextManager().getEventManager().fire(
					new RemoveTagsRequestEvent( item, Arrays.asList( new String[]{ "favorite" } ) ) );
		}
		else
		{
			operator.getContextManager().getEventManager().fire(
					new AddTagsRequestEvent( item, Arrays.asList( new String[]{ "favorite" } ) ) );
		}
	}

	@Override
	public void discardCheckout(Meta item)
	{
		if( item.isCheckedOut() )
		{
			UriOperator operator = operatorManager.getResponsible( item.getAuthority() );
			if( operator instanceof UriCacheOperator )
			{
				UriCacheOperator cacheOperator = (UriCacheOperator) operator;
				cacheOperator.getCheckoutManager().discardCheckout( item, new OnDiscardCheckoutCallback( cacheOperator ) );
			}
		}
	}

	@Override
	public Set<String> getItemOptions(Meta item, Meta  parent)
	{
		Set<String> options = new HashSet<String>();
		
		// checkedOut ends true if anyone holds the checkout or the item cannot be checked out, and
		// that blocks both delete and rename.
		boolean checkedOut = false;
		boolean selfCheckout = false;
		
		if (!item.getUri().getScheme().equalsIgnoreCase("system")) {
			if (item.isCheckedOut()) {
				checkedOut = true;
				UriOperator operator = operatorManager.getResponsible(item.getAuthority());
				if( operator instanceof UriCacheOperator )
				{
					UriCacheOperator cache = (UriCacheOperator) operator;
					// selfCheckout is true only when the checkout's user equals the cache
					// operator's authenticated user, and it enables checkin for files.
					if (item.isCheckedOut())
						selfCheckout = item.getCheckout().getCheckedOutBy().equals(cache.getAuthenticatedUser());
				}
			}
			
			if (!item.canCheckout())
				checkedOut = true;
	
			if (!checkedOut && item.getPermissions().contains("delete") && !item.isProjectFolder())
				options.add("delete");
	
			if ( !checkedOut && item.getPermissions().contains("write") && !item.isProjectFolder() )
				options.add("rename");
	
			if (item.getType().equalsIgnoreCase("file"))
			{
				options.add("copy");
				if (isConnectItem(item))
					options.add("favorite");
	
				if (selfCheckout)
					options.add("checkin");
			}
	
			// A folder of a cache operator always gets offline, since it toggles both ways; any
			// other item gets it only while its parent is not offline-enabled.
			if (item.getType().equalsIgnoreCase("folder"))
			{
				UriOperator op = operatorManager.getResponsible(item.getAuthority());
				if ( (op instanceof UriCacheOperator) )
					options.add("offline");
			}
			else
			{
				UriOperator op = operatorManager.getResponsible(item.getAuthority());
				if ((op instanceof UriCacheOperator) && (!((UriCacheOperator) op).isOfflineEnabled(parent)))
					options.add("offline");
			}
	
			// Dropbox folders can't be renamed
			if (item.getUri().getScheme().equalsIgnoreCase("dropbox") && item.getType().equalsIgnoreCase("folder"))
			{
				options.remove( "rename");
			}
				
		
			// Only files get a shortcut, because createShortcut launches an item to open.
			if (item.getType().equalsIgnoreCase("file"))
				options.add( "shortcut" );
		}
		
		return options;
	}

	@Override
	public void insertFile(Context context, UriOperator destination, Meta item, Uri filePath, Meta insertLocation, final UriMutator.OnMutateCallback callback) throws FileNotFoundException, IOException
	{
		if (!filePath.getScheme().equalsIgnoreCase("file"))
		{
			final UUID uuid = UUID.randomUUID();
			File tmp = new File(tempStorage.getPath().getPath(), uuid.toString());			
			String pathValue = filePath.getPath();
			if (pathValue.startsWith("/"))
				pathValue = pathValue.substring(1);
			// Creating the stream can throw FileNotFoundException, which reaches the caller; once
			// created, the stream is closed in finally whatever the copy does.
			final FileOutputStream fileOut = new FileOutputStream(tmp);
			try {
				IOUtils.copy(context.getAssets().open(pathValue), fileOut);
				fileOut.flush();
			} catch (IOException ignored) {
				ignored.printStackTrace();
			} finally {
				IOUtils.closeQuietly(fileOut);
			}
			
			filePath = Uri.fromFile(tmp);
		}
		
		UriCommand put = commandBuilder.putFile(filePath, item);
		destination.modify(put, callback, false);
	}

	@Override
	public Notification getConflictNotification(Meta item, Activity activity)
	{
		String title = activity.getString(R.string.connect_conflict_notification_title);
		Notification.Builder builder = new Notification.Builder(activity);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel("conflicts", title, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(activity, "conflicts");
		}
		Intent open = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return builder.setSmallIcon(R.drawable.alert_icon).setContentTitle(title).setContentText(item.getName())
				.setContentIntent(PendingIntent.getActivity(activity, 0, open, PendingIntent.FLAG_IMMUTABLE)).setAutoCancel(true).build();
	}

	/**
	 * Duplicate a file, converting it between supported mime types when necessary.
	 */
	@Override
	public void copyAndPaste(	Meta item,
								Meta pasteLocation,
								final OperatorUtils.OnActionCompleteCallback callback )
	{
		// The paste location must be a folder and the item's authority must have a responsible
		// operator; otherwise an exception is thrown before any work starts.
		if( !pasteLocation.getType().equalsIgnoreCase( "folder" ) )
		{
			throw new IllegalArgumentException( "Paste location is not a folder" );
		}
		
		final String authority = item.getAuthority();
		final UriOperator source = operatorManager.getResponsible(authority);
		if( source == null )
		{
			throw new IllegalStateException( "Operator does not exist" );
		}
		final UriContextManager contextManager = source.getContextManager();
		final UriOperator dest = operatorManager.get( pasteLocation.getAuthority() );
		
		String ext = FilenameUtils.getExtension(item.getName());
		String mimeType = FilenameUtil.getSupportedMimeTypeForExtension(ext);
		
		// A map file is one whose lowercased extension is supported. If the destination cannot
		// store its mime, no copy is made here: OnMapConvertRequired is fired with the
		// destination's first supported mime, and the event's handler takes over.
		boolean mapFile = FilenameUtil.getSupportedExtensions().contains(ext.toLowerCase());

		if (mapFile && !dest.getSupportedMimeTypes().contains(mimeType))
		{
			String supportedMime = dest.getSupportedMimeTypes().iterator().next();
			contextManager.getEventManager().fire(new OnMapConvertRequired(item, pasteLocation, supportedMime));
		}
		else
		{
			// Otherwise a new entry with a file:/<UUID> id is built in the paste folder, with the
			// source's type, new-file permissions and the current time.
			final Uri uri = Uri.parse( String.format( "%s:/%s", "file", UUID.randomUUID().toString() ) );
			final Meta destItem = new Meta( uri, pasteLocation.getAuthority() );
			destItem.setParent( pasteLocation.getUri() );

			String copyOf = contextManager.getContext().getString( R.string.connect_copy_of );
			String itemName = item.getName();
			// The localized prefix is added only once: with a prefix of "Copy of", "a.mm" becomes
			// "Copy of a.mm", while "Copy of a.mm" stays as it is.
			if( !itemName.startsWith( copyOf ) )
				itemName = copyOf + " " + itemName;
			destItem.setName( itemName );

			destItem.setType( item.getType() );
			destItem.setPermissions( Meta.NEW_FILE_PERMISSIONS );
			destItem.setModified( System.currentTimeMillis() );
			
			// The duplicate check uses the field operator's vetos and its unique naming within the
			// paste folder.
			if( operator.getVetos().contains("disallow_duplicates") ) {
				String newName = operator.getUniqueName(destItem.getName(), destItem.getParent(), false);
				destItem.setName(newName);
			}
			
			// A non-local item of a cache operator is cached first, and OnCacheCallback runs the
			// duplicate once caching succeeds. Otherwise duplicate runs at once through
			// OpUtilQuickSyncWrapper, which passes each event straight on to callback.
			if( source instanceof UriCacheOperator && !source.isLocal( item ) )
			{
				UriCacheOperator cacheOperator = (UriCacheOperator) source;
				cacheOperator.cache( item, new OnCacheCallback( item, destItem, source, dest, callback ) );
			}
			else
			{
				operatorUtils.duplicate( item, destItem, source, dest, new OpUtilQuickSyncWrapper( callback ) );
			}
		}
	}

	@Override
	public void convert( Meta item, String convertMimeType, Meta convertLocation, Context context )
	{
		if( !convertLocation.getType().equalsIgnoreCase( "folder" ) )
		{
			throw new IllegalArgumentException( "Paste location is not a folder" );
		}
		
		final String authority = item.getAuthority();
		final UriOperator source = operatorManager.getResponsible(authority);
		if( source == null )
		{
			throw new IllegalStateException( "Operator does not exist" );
		}
		final UriOperator dest = operatorManager.get( convertLocation.getAuthority() );

		source.edit(item, true, false, new OnConvertEditCallback( item, convertLocation, dest, convertMimeType, context ));
	}

	@Override
	public void versionCheck( Meta item, ConflictManager.ConflictPreCheckCallback onVersionCheckCallback )
	{
		final String authority = item.getAuthority();
		final UriOperator source = operatorManager.getResponsible(authority);
		if( source == null )
		{
			throw new IllegalStateException( "Operator does not exist" );
		}
		
		if (!(source instanceof UriCacheOperator)) {
			throw new IllegalStateException("Can not version get against a non-cache operator..");
		}

		UriCacheOperator cacheOp = (UriCacheOperator)source;
		cacheOp.getConflictManager().preCheck(item, onVersionCheckCallback);
	}

	@Override
	public void launchCheck( final Meta item, final ConflictManager.StateCheckCallback launchCheck )
	{
		final String authority = item.getAuthority();
		final UriOperator source = operatorManager.getResponsible(authority);
		if( source == null )
		{
			throw new IllegalStateException( "Operator does not exist" );
		}
		
		if (!(source instanceof UriCacheOperator)) {
			launchCheck.onStateReceived(0, null);
		}
		else
		{
			final UriCacheOperator cacheOp = (UriCacheOperator) source;
			
			cacheOp.get(item, new UriOperator.Callbacks()
			{
				
				@Override
				public void onPermissionDenied()
				{
					// Each flag is one bit at the enum ordinal; if PERMISSION_DENIED had ordinal
					// 2, the state would be 1 << 2 = 4.
					int state = 1 <<  ConflictManager.META_STATE.PERMISSION_DENIED.ordinal();
					launchCheck.onStateReceived(state, null);
				}

				@Override
				public void onItemNotFound(Meta item)
				{
					int state = 1 <<  ConflictManager.META_STATE.FILE_NOT_FOUND.ordinal();
					launchCheck.onStateReceived(state, null);
				}

				@Override
				public void onComplete(Meta item,List<Meta> subItems)
				{
					// stateCheck receives the freshly fetched item, which hides the outer
					// parameter of the same name.
					cacheOp.getConflictManager().stateCheck(item, launchCheck);
				}

				@Override
				public void onCancelled()
				{
					Logger.log("LaunchCheck", "Got cancelled?");
					// On cancel the state is 0 but the original item is passed, whereas the other
					// direct reports pass null.
					launchCheck.onStateReceived(0, item);
				}
				
			});
		}
	}
	
	/**
	 * Callback for delete: on success it quick-syncs the deleted item and fires
	 * OnMetaDeletedEvent, and on completion it fires UriSourceUpdatedEvent for the scheme and
	 * authority. Both strings are checked for null when it is built, so a bad caller fails before
	 * modify runs.
	 */
	class OnMetaDeletedCallback implements UriMutator.OnMutateCallback
	{
		private final String scheme;
		private final String authority;
		private final EventManager eventManager;
	
		public OnMetaDeletedCallback( final String scheme, final String authority, final EventManager eventManager )
		{
			if( scheme == null )
			{
				throw new NullPointerException();
			}
			if( authority == null )
			{
				throw new NullPointerException();
			}
	
			this.scheme = scheme;
			this.authority = authority;
			this.eventManager = eventManager;
		}
	
		@Override
		public void onSuccess( Meta result )
		{
			quickSync(result);
			eventManager.fire(new OnMetaDeletedEvent(result));
		}
	
		@Override
		public void onFailure()
		{
		}

		@Override
		public void onComplete() {
			eventManager.fire( new UriSourceUpdatedEvent( scheme, authority ) );
		}
		
		
	}

	/**
	 * Callback shared by rename and createFolder; it keeps its own operator reference, so its
	 * events go to that operator's event manager even if the outer field changes later.
	 */
	class OnUriSourceCallback implements UriMutator.OnMutateCallback
	{
		private final String scheme;
		private final String authority;
		private final UriOperator operator;

		public OnUriSourceCallback( final UriOperator operator, final String scheme, final String authority )
		{
			if( scheme == null )
			{
				throw new NullPointerException();
			}
			if( authority == null )
			{
				throw new NullPointerException();
			}

			this.scheme = scheme;
			this.authority = authority;
			this.operator = operator;
		}

		@Override
		public void onSuccess( Meta result )
		{
			quickSync(result);
			operator.getContextManager().getEventManager().fire(
					new OnMetaUpdatedEvent( result ) );
		}

		@Override
		public void onFailure()
		{
		}

		@Override
		public void onComplete() {
			operator.getContextManager().getEventManager().fire( new UriSourceUpdatedEvent( scheme, authority ) );
		}

		public String getAuthority()
		{
			return authority;
		}

		public String getScheme()
		{
			return scheme;
		}

	}
	
	/**
	 * A failed discard leaves all state as it was; a successful one sends the state update before
	 * the meta update.
	 */
	private class OnDiscardCheckoutCallback implements CheckoutManager.DiscardCheckoutCallback
	{
		private final UriOperator operator;
	
		public OnDiscardCheckoutCallback( final UriOperator operator )
		{
			this.operator = operator;
		}
	
		@Override
		public void onSuccess( Meta item )
		{
			operator.getContextManager().notifyMetaStateUpdate( item );
			operator.getContextManager().notifyMetaUpdated( item );
		}
	
		@Override
		public void onFailure()
		{
	
		}
	}
	
	/**
	 * Notifies through the outer operator field as it stands when the result arrives, while
	 * quickSync finds the operator from the result's authority.
	 */
	private class OnMetaUpdate implements UriMutator.OnMutateCallback
	{
		@Override
		public void onSuccess(Meta result)
		{
			operator.getContextManager().notifyMetaUpdated( result );
			quickSync(result);
		}
		
		@Override
		public void onFailure()
		{
		}

		@Override
		public void onComplete()
		{
		}
	}
	
	/**
	 * After the converted file is stored, it notifies the destination's context manager and
	 * quick-syncs with a null sync callback, unlike quickSync(Meta), which passes a no-op one.
	 */
	private class OnConvertRegistered implements UriMutator.OnMutateCallback
	{
		private final UriOperator dest;

		public OnConvertRegistered( final UriOperator dest )
		{
			this.dest = dest;
		}

		@Override
		public void onSuccess( Meta result )
		{
			dest.getContextManager().notifyMetaUpdated( result );
			quickSync(result, null);
		}

		@Override
		public void onFailure()
		{
		}

		@Override
		public void onComplete()
		{
		}
	}
	
	/**
	 * Only onReady does work; the remote, file-is-remote and not-found cases do nothing, so the
	 * conversion does not happen for those cases.
	 */
	private class OnConvertEditCallback implements UriOperator.EditFileCallback
	{
		final Meta item;
		final Meta destParent;
		final UriOperator destOperator;
		final String destMime;
		final Context context;
		
		public OnConvertEditCallback( Meta item, Meta destParent, UriOperator destOperator, String destMime, Context context )
		{
			this.item = item;
			this.destParent=destParent;
			this.destOperator=destOperator;
			this.destMime=destMime;
			this.context=context;
		}
		
		
		@Override
		public void onReady(FileMeta fileItem, boolean recoveryMode)
		{
			// The source mime comes from the item's lowercased extension, and MapFactory opens the
			// local copy at fileItem's location with it.
			String mime = FilenameUtil.getSupportedMimeTypeForExtension(FilenameUtils.getExtension(item.getName()).toLowerCase());
			MapModel model = MapFactory.openMap( fileItem.getLocation(), mime, fileItem.getAuthority() );
			final UUID temp = UUID.randomUUID();
			final File file = new File(tempStorage.getPath().getPath(), temp.toString());
			final UUID uuid = UUID.randomUUID();
			// The new entry keeps the base name and takes the extension mapped from destMime:
			// "plan.mm" converted to a mime whose extension is xmind becomes "plan.xmind". The
			// temp file uses a UUID separate from the entry's id.
			final Meta newItem = new Meta( Uri.parse( String.format( "%s:/%s", "file", uuid.toString() ) ), destParent.getAuthority() );
			newItem.setParent(destParent.getUri());
			String baseName = FilenameUtils.getBaseName(item.getName());
			String ext = FilenameUtil.getExtensionForMime(destMime);
			newItem.setName(String.format("%s.%s", baseName, ext));
			newItem.setType(item.getType());
			newItem.setModified(System.currentTimeMillis());
			
			// Handed to MapFactory.saveMap rather than run here, so the put to the destination
			// starts only when saveMap runs it on the saved temp file.
			Runnable putFileAction = new Runnable() {
				@Override
				public void run() {
					UriCommand command = commandBuilder.putFile( Uri.fromFile(file),  newItem);
					destOperator.modify(command, new OnConvertRegistered(destOperator), false);
				}
			};
			
			MapFactory.OnSaveCallback saveCallback = new MapFactory.OnSaveCallback() {
				@Override
				public void onSaveFailed() {
				}

				@Override
				public void onSaveComplete() {
				}
			};
			
			MapFactory.saveMap(model, file, destMime, context, putFileAction, saveCallback);
		}

		@Override
		public void onRemoteReady(Meta item, FileMeta fileMeta)
		{
		}

		@Override
		public void onFileIsRemote(Meta item)
		{
		}

		@Override
		public void onFileNotFound(Meta item)
		{
		}
	}
	
	
	// Forwards the results of a duplicate operation to the wrapped callback
	private class OpUtilQuickSyncWrapper implements OperatorUtils.OnActionCompleteCallback {

		private final OperatorUtils.OnActionCompleteCallback callback;
		public OpUtilQuickSyncWrapper( OperatorUtils.OnActionCompleteCallback callback ) {
			this.callback = callback;
		}

		@Override
		public void onSuccess(Meta newItem) {
			callback.onSuccess(newItem);
		}

		@Override
		public void onFailure() {
			callback.onFailure();
		}

		@Override
		public void onProgress(long bytes, long total) {
			callback.onProgress(bytes, total);
		}

		@Override
		public void onParentNotFound() {
			callback.onParentNotFound();
		}
	}
	
	/**
	 * Links caching to the duplicate: success runs operatorUtils.duplicate with the caller's
	 * callback, both failure kinds become callback.onFailure, and cache progress is not forwarded.
	 */
	private class OnCacheCallback implements UriCacheOperator.CacheCallback{

		private final Meta item;
		private final Meta dest;
		private final UriOperator sourceOp;
		private final UriOperator destOp;
		private final OperatorUtils.OnActionCompleteCallback callback;

		public OnCacheCallback(Meta item, Meta dest, UriOperator sourceOp,
				UriOperator destOp,
				OperatorUtils.OnActionCompleteCallback callback) {
			this.item = item;
			this.dest = dest;
			this.sourceOp = sourceOp;
			this.destOp = destOp;
			this.callback = callback;
		}

		@Override
		public void onSuccess() {
			operatorUtils.duplicate( item, dest, sourceOp, destOp, callback );
		}

		@Override
		public void onFailureNotFound() {
			callback.onFailure();
		}

		@Override
		public void onFailure() {
			callback.onFailure();
		}

		@Override
		public void onProgress(long bytes, long total) {
			;
		}
		
	}
	
	// No-op clear edit callback
	private class EmptyClearEditCallback implements UriOperator.ClearEditFileCallback {

		@Override
		public void onSuccess() {
		}

		@Override
		public void onFailure() {
		}
	}
	
	// No-op sync callback
	private class OnEmptySyncCallback implements UriCacheOperator.SyncCallback {

		@Override
		public void onSyncComplete(String scheme) {
			;
		}

		@Override
		public void onSyncAborted(String scheme) {
			;
		}

		@Override
		public void onSyncProgress(int itemsComplete, int itemsTotal) {
			;
		}
		
	}
	
	// Removes the item's conflict once its edit has been cleared
	private class OnEmptyClearEditCallback implements UriOperator.ClearEditFileCallback {
		
		private final Meta item;
		private final UriOperator operator;
		
		public OnEmptyClearEditCallback( final UriOperator operator, final Meta item ) {
			this.item = item;
			this.operator = operator;
		}

		@Override
		public void onSuccess() {
			if (operator instanceof UriCacheOperator) {
				UriCacheOperator cacheOp = (UriCacheOperator) operator;
				cacheOp.getConflictManager().removeConflict(item, new OnResolveByMovedCallback(operator));
			}
		}

		@Override
		public void onFailure() {
			;
		}
	} 
	
	// No-op conflict callback
	private class OnResolveByMovedCallback implements ConflictManager.ConflictCallback {
		
		public OnResolveByMovedCallback(UriOperator operator) {
		}
		
		@Override
		public void onSuccess(Meta item) {
			;
		}

		@Override
		public void onSuccessSelfCheckedOut(Meta item) {
			onSuccess(item);
		}

		@Override
		public void onFailure() {
			;
		}
	}

	/**
	 * Acts only when the item's responsible operator is a cache operator; for any other operator
	 * nothing is synced and syncCallback is never called.
	 */
	@Override
	public void quickSync(Meta item, UriCacheOperator.SyncCallback syncCallback)
	{
		UriOperator operator = operatorManager.getResponsible(item.getAuthority());
		
		if( operator instanceof UriCacheOperator )
		{
			UriCacheOperator cache = (UriCacheOperator)operator;
			cache.quickSync( item, syncCallback );
		}
	}
	
	@Override
	public void quickSync(Meta item)
	{
		quickSync( item, new OnEmptySyncCallback() );		
	}
	
	@Override
	public void createFolder(Meta item )
	{
		File file = new File(item.getName());
		if( operator.getVetos().contains("disallow_duplicates") ) {
			String newName = operator.getUniqueName(item.getName(), item.getParent(), true);
			item.setName(newName);
			file = new File(item.getName());
		}
		UriCommand command = commandBuilder.createFolder( Uri.fromFile( file ), item );
		
		String scheme = operator.getScheme();
		String authority = operator.getAuthority();
		
		// setOfflineEnabled below runs right after modify is called, without waiting for its
		// callback.
		operator.modify(command,  new OnUriSourceCallback( operator, scheme, authority ), true );
		
		// New folders of a cache operator are kept offline
		if (operator instanceof UriCacheOperator) {
			UriCacheOperator cacheOp = (UriCacheOperator) operator;
			cacheOp.setOfflineEnabled(item, true);

		}
	}
	
	@Override
	public void delete(final Meta item)
	{
		if (!isBusy(item))
		{
			try
			{
				operator.clearEdit( item.getUri(), new EmptyClearEditCallback());
			}
			// EmptyClear interface backwards compatibility HACK
			catch( AbstractMethodError e )
			{
				
			}

			// This local hides the field, so the command, scheme, authority, event manager and
			// modify call all come from the responsible operator.
			UriOperator operator = operatorManager.getResponsible(item.getAuthority());
			UriCommand command = commandBuilder.delete(item);
			String scheme = operator.getScheme();
			String authority = operator.getAuthority();

			operator.modify(command, 
					new OnMetaDeletedCallback(scheme, authority, 
							operator.getContextManager().getEventManager()), true);
		}		
	}

	/**
	 * True when the operator type's name starts with "connect" in any case, as for
	 * CONNECT_PRODUCTION; it gates the favorite option.
	 */
	private boolean isConnectItem(Meta item) {
		UriOperator op = operatorManager.getResponsible(item.getAuthority());
		OperatorMeta.Operator type = op.getOperatorType();
		return type.name().toLowerCase().startsWith("connect");
	}	

}
