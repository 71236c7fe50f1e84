package com.prilenex.android.ui.impl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.name.Named;
import com.prilenex.android.content.CacheTable;
import com.prilenex.android.manager.state.State;
import com.prilenex.android.manager.state.event.OnEnterStateEvent;
import com.prilenex.android.manager.state.event.OnExitStateEvent;
import com.prilenex.android.manager.state.event.OnStateDataChangeEvent;
import com.prilenex.android.manager.state.impl.DownloadingState;
import com.prilenex.android.manager.state.impl.SavingState;
import com.prilenex.android.manager.state.impl.UploadingState;
import com.prilenex.android.manager.ui.UiManager;
import com.prilenex.android.manager.uri.Checkout;
import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.OperatorMeta;
import com.prilenex.android.manager.uri.UriCacheOperator;
import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.manager.uri.UriOperatorManager;
import com.prilenex.android.manager.uri.event.OnMetaDeletedEvent;
import com.prilenex.android.manager.uri.event.OnMetaUpdatedEvent;
import com.prilenex.android.manager.uri.impl.MetaComparator;
import com.prilenex.android.mapping.App;
import com.prilenex.android.ui.Adapter;
import com.prilenex.android.ui.DropDownAnim;
import com.prilenex.android.ui.PresentableMeta;
import com.prilenex.android.ui.event.OnEmptyFolderEvent;
import com.prilenex.android.ui.event.OnFolderVetoChangeEvent;
import com.prilenex.android.ui.event.OnLoadingEvent;
import com.prilenex.android.ui.event.OnUiNavigationRequestEvent;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

import net.evvonor.R;

import org.apache.commons.io.FilenameUtils;

import roboguice.event.EventManager;
import roboguice.event.Observes;

/**
 * ArrayAdapter that manages all the content for the list view on the metalist
 * screen. It also retrieves the folder contents from the operator.
 */
@SuppressLint("HandlerLeak")
public class MetaAdapterImpl extends ArrayAdapter<PresentableMeta> implements Adapter<PresentableMeta> {
    
    /**
     * Height of a row's options panel before App.dpiScale converts it; hideOptions and showOptions
     * both animate the panel through this height.
     */
    private static final int OPTION_PANEL_HEIGHT = 65;
    
    /**
     * Row icons are static, so every adapter shares one Drawable per file type; the constructor
     * fills each one only while it is still null. The xmmap and xmind icons come from the same
     * drawable resource.
     */
    private static Drawable fileIcon = null;
    private static Drawable mmapIcon = null;
    private static Drawable xmmapIcon = null;
    private static Drawable mmIcon = null;
    private static Drawable xmindIcon = null;
    private static Drawable folderIcon = null;
    
    /**
     * Orders rows by their wrapped Meta; sortItems applies it to the backing list in place.
     */
    private final PresentableMetaComparator itemComparator = new PresentableMetaComparator();
    /**
     * Rows of the displayed folder, reachable both by position and by uri. The list from its
     * getItems() is what the constructor gives to the ArrayAdapter superclass. Every edit to it is
     * made inside a Runnable passed to itemUpdateManager, so the edit happens on the UI thread.
     */
    private final ListMap<Uri,PresentableMeta> items;
    /**
     * Date-only format in the default locale, used for each row's modified date.
     */
    private final DateFormat dateFormatter;
    private final UiManager uiManager;

    /*package*/ final UriOperator source;
    /*package*/ final String scheme;
    /*package*/ final LayoutInflater inflater;
    /*package*/ final String authority;
    /*package*/ final String owner;
    /*package*/ final String type;
    
    /**
     * Vetos and permissions of the displayed folder. They stay empty until
     * applyVetosAndPermissions sees the folder's own Meta, and after that each change replaces
     * them with new lists instead of editing the old ones.
     */
    private List<String> currentVetos;
    private List<String> currentPermissions;
    
    /**
     * Field injection fills this after the constructor has run, so the constructor cannot use it;
     * it fires the empty-folder, loading and veto-change events.
     */
    @Inject
    private EventManager eventManager;
    
    // Meta that is currently being viewed.
    private Meta currentParent = null;
    
    /**
     * Every list edit goes through this manager so that it runs on the UI thread.
     */
    private ItemUpdateManager itemUpdateManager = new ItemUpdateManager();
    
    /*
     * When items are added or removed from the internal list we must update
     * any views. The best way to do this without blocking the calling
     * thread (in some cases it is Android's UI thread) is to send an
     * asynchronous message. Messages will be queued up into a thread-safe
     * message queue and then run on the handler's thread.
     */
    private Handler dataChangedListener = new Handler() {
        // Sorting before notifying means rows appended in arrival order are shown in comparator
        // order. Both Handlers use the no-argument constructor, so they bind to the Looper of the
        // thread that builds the adapter, and that thread must have one.
        @Override
        public void handleMessage(Message msg) {
            sortItems();
            notifyDataSetChanged();
        }
    };
    
    /**
     * Redraws without re-sorting. It is used where only a row's contents or badges change, not the
     * order of the rows.
     */
    private Handler notifyUpdateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            notifyDataSetChanged();
        }  
    };

    /*
     * Currently displayed instance of ViewHolder. We use this information so 
     * that when a new options panel is expanded all others should be closed.
     */
    private WeakReference<ViewHolder> optionsShowing;
    /**
     * Uri of the item whose options panel is open. Rows are recycled by getView, so
     * ViewHolder.setItem checks this uri, not the holder, to decide whether the panel belongs on
     * the row it now shows.
     */
    private Uri optionsUri;

    
    /**
     * Sets up the adapter for one operator scheme. The operator is looked up in operatorManager by
     * scheme and is created and registered only when none exists yet, so adapters with the same
     * scheme share one UriOperator. The context must be an Activity, because ItemUpdateManager
     * casts it to one.
     */
    public MetaAdapterImpl(
            final @Named("Type") String type,
            final @Named("Scheme") String scheme,
            final @Named("Authority") String authority,
            final @Named("Owner") String owner,
            final @Named("AuthenticatedUser") String authenticatedUser,
            final UriOperatorManager operatorManager,
            final Context context,
            final ListMap<Uri, PresentableMeta> items,
            final Injector injector,
            final UiManager uiManager) {
        
        // The adapter draws from the list returned by items.getItems(). getView inflates the same
        // layout id for new rows.
        super(context, R.layout.file_browser_list_item, items.getItems());
        
        // Created once and reused for every row instead of being built in getView.
        this.dateFormatter = DateFormat.getDateInstance();
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Icons are shared by all instances and loaded only once.
        if(fileIcon == null)
            fileIcon = context.getResources().getDrawable(R.drawable.file);
        if(mmapIcon == null)
            mmapIcon = context.getResources().getDrawable(R.drawable.prilenex);
        if(xmmapIcon == null)
            xmmapIcon = context.getResources().getDrawable(R.drawable.xmind);
        if(mmIcon == null)
            mmIcon = context.getResources().getDrawable(R.drawable.freemind);
        if(xmindIcon == null)
            xmindIcon = context.getResources().getDrawable(R.drawable.xmind);
        if(folderIcon == null)
            folderIcon = context.getResources().getDrawable(R.drawable.folder);
        
        this.type = type;
        this.authority = authority;
        this.scheme = scheme;
        this.owner = owner;
        
        // Initialize the source using the operator schemes specified by
        // injected parameters.
        if(!operatorManager.contains(scheme)) {
            
            // The injected type is upper-cased and mapped onto the Operator enum, so 'local'
            // becomes LOCAL. A value with no matching constant makes valueOf throw
            // IllegalArgumentException and the adapter is not built.
            OperatorMeta.Operator operatorType = OperatorMeta.Operator.valueOf(type.toUpperCase());
            source = operatorManager.create(operatorType, scheme, null, owner, authenticatedUser);
            operatorManager.register(source);
            
        } else {
            
            // An operator already registered for this scheme is reused as it is; type, owner and
            // authenticatedUser are not applied to it.
            source = operatorManager.get(scheme);
        }
        // Both start empty, so the getters return a list rather than null before any folder Meta
        // arrives.
        currentVetos = new ArrayList<String>();
        currentPermissions = new ArrayList<String>();
        
        this.uiManager = uiManager;
    }
    
    /**
     * Sorts the backing list in place with itemComparator. Its only caller is dataChangedListener,
     * so it runs on that Handler's thread.
     */
    private void sortItems() {
        
        Collections.sort(items.getItems(), itemComparator);
    }
    
    /**
     * Items have been updated in the background
     * and now the adapter needs to update the UI.
     * We MUST run this method on the main thread.
     * 
     * Runnable and ItemUpdateManager are used to guarantee 
     * the changes are always applied on the main thread.
     */
    private void deltaModify(final Meta container, final List<Meta> added, final List<Meta> updated, final List<Meta> removed) {
        
        // Everything in this Runnable runs on the UI thread. The addItem calls inside it therefore
        // take effect at once, because runOnUiThread runs a Runnable immediately when it is
        // already on that thread.
        Runnable uiRunnable = new Runnable() {
            
            @Override
            public void run() {
                
                // Ensures the back item is present before changes are applied.
                addItem(null);
                
                // Added and updated items are treated the same way: a uri already in the list has
                // its Meta replaced, and any other uri becomes a new row. An 'added' item that is
                // already shown is therefore not duplicated.
                final List<Meta> current = new ArrayList<Meta>();
                current.addAll(added);
                current.addAll(updated);
                
                for(Meta item : current) {
                    
                    if(items.containsKey(item.getUri())) {
                        
                        PresentableMeta presentable = items.get(item.getUri());
                        // Only the Meta is swapped here. The row keeps the modified and local
                        // flags computed when it was created, unlike onMetaUpdate, which
                        // recomputes them.
                        presentable.setItem(item);
                        
                        fixState(presentable.getItem());
                        notifyUpdateHandler.sendEmptyMessage(0);
                        
                        
                    } else {
                        
                        // A new row takes its modified and local flags from the operator at
                        // creation time.
                        PresentableMeta meta = new PresentableMeta(item, source.isModified(item), source.isLocal(item));
                        fixState(item);
                        
                        addItem(meta);
                    }
                }
                
                for(Meta item : removed) {

                    // Local file items are kept in the list.
                    if(!item.getUri().getScheme().equalsIgnoreCase("file")) {
                    
                        if(items.containsKey(item.getUri())) {
                            
                            // The row object is looked up through its uri and then removed.
                            items.remove(items.get(item.getUri()));
                            notifyUpdateHandler.sendEmptyMessage(0);
                            
                        }
                    }
                }
                                
                // Example: 2 added, 1 updated and 0 removed give current = 3 and a sum of 5, so
                // the list is re-sorted. The sum is positive whenever any of the three lists is
                // non-empty, so only an all-empty delta skips the sort.
                if((added.size() + removed.size() + current.size()) > 0) {
                    
                    dataChangedListener.sendEmptyMessage(0);
                }
                
                // Fires the empty-folder event with the operator's scheme and the displayed uri
                // when no row is left, not even '..'.
                if(items.size() == 0) {
                    
                    eventManager.fire(new OnEmptyFolderEvent(
                            getOperator().getScheme(), getUri()));
                }
            }
        };
        
        // The whole delta goes to the UI thread as one Runnable, so it is applied there in a
        // single step.
        itemUpdateManager.updateItems(uiRunnable);
    }

    /**
     * Binds one row. A null convertView is inflated and given a new ViewHolder, stored as its tag;
     * otherwise the tag's holder is reused. Because rows are recycled, every badge below is set to
     * VISIBLE or GONE on each call, not only when it applies.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        View row = convertView;
        
        PresentableMeta presentableMeta = getItem(position);
        Meta item = presentableMeta.getItem();
        
        ViewHolder holder = null;
        
        if(row == null) {
            
            row = inflater.inflate(R.layout.file_browser_list_item, null);
            holder = new ViewHolder(row, item);
            row.setTag(holder);
            
        } else {
            
            holder = (ViewHolder) row.getTag();
        }
        
        // setItem also restores or collapses the options panel for this uri and re-applies the
        // option buttons.
        holder.setItem(item);
        
        // Rows whose uri scheme is 'system', such as the '..' row from getBackItem, skip every
        // state badge and the options button.
        boolean system = item.getUri().getScheme().equalsIgnoreCase("system");
        
        // The conflict marker shows when the item's authority string contains 'conflict'.
        if(system || (!item.getAuthority().contains("conflict"))) {
            
            holder.conflictImage.setVisibility(View.GONE);
            
        } else {
            
            holder.conflictImage.setVisibility(View.VISIBLE);
        }
        
        // The type is compared case-sensitively with 'FOLDER'. Folders show their full name, and
        // files show the base name without the extension.
        boolean folder = item.getType().equals("FOLDER");
        String itemName = item.getName();
        
        if(folder) {
            
            holder.itemImage.setImageDrawable(folderIcon);
            
        } else {
            
            // Example: 'Plan.XMind' shows as 'Plan' with the xmind icon, because getExtension
            // returns 'XMind' and the comparison ignores case. An unknown or empty extension falls
            // back to fileIcon.
            itemName = FilenameUtils.getBaseName(item.getName());
            String ext = FilenameUtils.getExtension(item.getName());
            
            if(ext.equalsIgnoreCase("mmap")) {
                
                holder.itemImage.setImageDrawable(mmapIcon);
                
            }  else if(ext.equalsIgnoreCase("xmind")) {
                
                holder.itemImage.setImageDrawable(xmindIcon);
                
            } else if(ext.equalsIgnoreCase("mm")) {
                
                holder.itemImage.setImageDrawable(mmIcon);
                
            } else if(ext.equalsIgnoreCase("xmmap")) {
                
                holder.itemImage.setImageDrawable(xmmapIcon);
                
            } else {
                
                holder.itemImage.setImageDrawable(fileIcon);
            }
        }
        
        holder.textView.setText(itemName);
        
        // The progress bar follows the state classes recorded by onStateChange. It shows while an
        // upload state or a download state is entered for this uri.
        if(presentableMeta.getStates().contains(UploadingState.class) || presentableMeta.getStates().contains(DownloadingState.class)) {
            
            holder.progressBar.setVisibility(View.VISIBLE);
            
        } else  {
            
            holder.progressBar.setVisibility(View.GONE);
        }
        
        // getModified() is read as epoch milliseconds, which is what java.util.Date expects.
        holder.modDate.setText(dateFormatter.format(new Date(item.getModified())));
        
        if(system || (!presentableMeta.getItem().isWriteBlocked())) {
            
            holder.readonly.setVisibility(View.GONE);
            
        } else {
            
            holder.readonly.setVisibility(View.VISIBLE);
        }
        
        if(system || (!presentableMeta.isModified())) {
            
            holder.stateModified.setVisibility(View.GONE);
            
        } else {
            
            holder.stateModified.setVisibility(View.VISIBLE);
        }
        
        // Both checkout badges are hidden only for an item that is not checked out and can be
        // checked out. Every other case goes to the else branch and shows one of them, including
        // an item that is not checked out but cannot be.
        if(system || (!item.isCheckedOut() && item.canCheckout())) {
            
            holder.stateCheckedOut.setVisibility(View.GONE);
            holder.stateSelfCheckedOut.setVisibility(View.GONE);
            
        } else {
            
            // selfCheckout needs all of these: a cache operator, a checkout held by the
            // authenticated user, a local checkout record for the item, and a non-null local token
            // equal to the server token ignoring case. Example: the same user with local token
            // 'ab' and server token 'AB' counts as self, but the same user with no local record
            // gets the plain checked-out badge.
            boolean selfCheckout = false;
            
            if(source instanceof UriCacheOperator) {
                
                UriCacheOperator cacheOp = (UriCacheOperator) source;
                
                if(item.isCheckedOut()) {
                    
                    boolean tentativeSelfCheckout = item.getCheckout().getCheckedOutBy().equals(cacheOp.getAuthenticatedUser());
                    
                    if(tentativeSelfCheckout) {
                        
                        Checkout localCheckout = source.getCheckoutManager().getLocalCheckout(item);
                        
                        if(localCheckout != null) {
                            
                            String localToken = localCheckout.getToken();
                            String serverToken = item.getCheckout().getToken();
                            
                            if(localToken == null) {
                            
                                selfCheckout = false;
                            
                            } else {
                                
                                selfCheckout = localToken.equalsIgnoreCase(serverToken);
                            }
                        }
                    }
                }
            }
            
            if(selfCheckout) {
                
                holder.stateCheckedOut.setVisibility(View.GONE);
                holder.stateSelfCheckedOut.setVisibility(View.VISIBLE);
                
            } else {
                
                holder.stateCheckedOut.setVisibility(View.VISIBLE);
                holder.stateSelfCheckedOut.setVisibility(View.GONE);
            }
        }
        
        // Items the operator reported as local when the row was created or last updated show no
        // remote badge.
        if(system || presentableMeta.isLocal()) {
            
            holder.stateRemote.setVisibility(View.GONE); 
            
        } else {
            
            holder.stateRemote.setVisibility(View.VISIBLE);
        }
        
        // Starred is reset first and then set only when the tag list exists and contains
        // 'favorite'. A null tag list leaves it hidden.
        holder.stateStarred.setVisibility(View.GONE);
        
        if(!system) {
            if(item.getTags() != null ) {
                
                boolean starred = item.getTags().contains("favorite");
                
                if(starred) {
                    
                    holder.stateStarred.setVisibility(View.VISIBLE);
                }
            }
        }
        
        // The options button is made visible on every bind, because a recycled row may come from a
        // system row where it was hidden.
        holder.optionButton.setVisibility(View.VISIBLE);
        
        if(system) {
            
            holder.optionButton.setVisibility(View.GONE);
        }

        return row;
    }
    
    /**
     * Chooses how to open an item. The '..' uri goes to the displayed folder's parent, which is
     * fetched first so that a missing parent falls back to the root. An item with no parent is
     * fetched and opened, with the cached root Meta as its fallback. Any other item is opened
     * directly, with callbacks chosen by operator type.
     */
    @Override
    public void navigateTo(Meta item) {
        
        if(item.getUri().equals(Uri.parse("system://back"))) {
         
            // failSafe is the back item moved onto the root uri. It is opened directly when there
            // is no known grandparent to go back to.
            Meta failSafe = Meta.move(item, source.getRoot(), item.getAuthority());
            
            if((currentParent != null) && (currentParent.getParent() != null)) {
                
                Meta meta = Meta.move(item, currentParent.getParent(), item.getAuthority());
                // The fetch result reaches OnFetchItemNavigate, which calls navigateTo again with
                // the real parent Meta, or with failSafe when the parent is not found.
                source.get(meta, new OnFetchItemNavigate(failSafe));
                
            } else {
                
                navigateTo(failSafe);
            }
            
        } else if(item != null && item.getParent() == null) {
            
            // The parentless item is fetched, and OnFetchItemNavigate re-enters navigateTo with
            // the result; if the item is not found, the root Meta from CacheTable is opened
            // instead.
            Meta root = CacheTable.getRootMeta(source.getRoot(), source.getAuthority());
            source.get(item, new OnFetchItemNavigate(root));
            
        } else {
            
            UriOperator.Callbacks callback;
            
            // Cache operators get UriCallbacks, which also take later incremental updates through
            // onUpdate. Other operators get UriLocalCallbacks, whose interface has no update
            // callback, so they fill the list from the completed fetch.
            if(getOperator() instanceof UriCacheOperator) {
                
                callback = new UriCallbacks(item);
                
            } else {
                
                callback = new UriLocalCallbacks();
            }
           
            navigateTo(item, callback);
        }
    }
    
    /**
     * Reopens lastView through a fetch. If source.get throws while starting, the stack trace is
     * printed and the fallback item is opened instead; a not-found reported later through the
     * callback also goes to the fallback via OnFetchItemNavigate.
     */
    @Override
    public void navigateTo(Meta lastView, Meta onFailsafeOption) {
        
        try {

            source.get(lastView, new OnFetchItemNavigate(onFailsafeOption));                                
            
        } catch(Exception ex) {
            
            ex.printStackTrace();
            navigateTo(onFailsafeOption);
        }
    }
    
    /**
     * Fetches the displayed folder again with UriLocalCallbacks, whatever the operator type. The
     * uri matches the current parent, so the list is not cleared first; the old rows stay until
     * the completed fetch rebuilds it.
     */
    @Override
    public void refresh() {
        
        UriLocalCallbacks callback = new UriLocalCallbacks();
        navigateTo(currentParent, callback);
    }
    
    /**
     * Starts loading an item's children with the given callbacks. The list is cleared only when
     * moving to a different uri. currentParent is set before the fetch starts, so the callbacks
     * can check whether their result is still the displayed folder.
     */
    private void navigateTo(final Meta item, final UriOperator.Callbacks callback) {
        
        if(!item.getUri().equals(getCurrentParent().getUri())) {
            
            Runnable clearItems = new Runnable() {
                
                @Override
                public void run() {
                    
                    items.clear();
                    
                }
            };
            
            // Clearing goes through the UI thread like every other list edit, and the redraw
            // message follows it.
            itemUpdateManager .updateItems(clearItems);
            notifyUpdateHandler.sendEmptyMessage(0);
        }
        
       currentParent = Meta.copy(item);
        
        if(currentParent.getParent() == null) {
            
            // A target with no parent is rejected, but currentParent has already been set to it by
            // then.
            throw new IllegalStateException();
        }
        
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // The fetch runs on its own thread, which has a Looper so code run here can create
                // Handlers. No operator posts to it (callbacks come during get or from other
                // threads), so the looper is quit and the thread ends once source.get returns.
                Looper.prepare();
                source.get(item, callback);
                // Calling quit before loop makes loop return at once instead of waiting for
                // messages.
                Looper.myLooper().quit();
                Looper.loop();
            }
        };
        
        // Each navigation starts its own thread, so this source.get call does not block the
        // caller. Results come back through the callbacks, which pass their list edits to the UI
        // thread.
        Thread t = new Thread(r);
        t.start();
    }

    @Override
    public boolean hasUri(Uri uri) {
        
        return items.containsKey(uri);
    }

    /**
     * Returns the current list. Folder changes replace it rather than change it, so a caller
     * holding an older list keeps the previous folder's vetos.
     */
    @Override
    public List<String> getCurrentVetos() {
        return currentVetos;
    }

    @Override
    public List<String> getCurrentPermissions() {
        return currentPermissions;
    }
    
    private PresentableMeta getBackItem() {
        
        Meta item = new Meta(Uri.parse("system://back"), currentParent.getAuthority());
        item.setType("FOLDER");
        item.setName("..");
        item.setModified(System.currentTimeMillis());
        item.setPermissions(Meta.NEW_FOLDER_PERMISSIONS);
        
        return new PresentableMeta(item, false, true);
    }
    
    /**
     * Adopts an item's vetos and permissions only when the item is the displayed folder itself,
     * then fires OnFolderVetoChangeEvent with the copied lists. Any other item passed in changes
     * nothing.
     */
    private void applyVetosAndPermissions(Meta item) {
        
        Uri uri = getUri();
        
        if(uri != null) {

            if(item.getUri().equals(getUri())) {
                
                List<String> vetos = item.getVetos();
                List<String> permissions = item.getPermissions();
                
                currentVetos = new ArrayList<String>(vetos);
                currentPermissions = new ArrayList<String>(permissions);
                
                eventManager.fire(new OnFolderVetoChangeEvent(item, currentVetos, currentPermissions));
            }
        }
    }
    
    /**
     * Appends a row on the UI thread. When the list is empty and the displayed folder is not the
     * operator's root, it first appends '..', so '..' is the first row added to a non-root folder.
     * Passing null only makes sure that row exists. Example: in the root with no children,
     * addItem(null) adds nothing and fires OnEmptyFolderEvent.
     */
    private void addItem(final PresentableMeta item) {
        
        Runnable runnable = new Runnable() {
            
            @Override
            public void run() {
                
                if(items.size() == 0 && !getUri().equals(source.getRoot())) {
                    
                    PresentableMeta meta = getBackItem();
                    items.add(meta);
                }
                
                if(item != null)
                    items.add(item);
                
                if(items.size() == 0) {
                    
                    eventManager.fire(new OnEmptyFolderEvent(
                            getOperator().getScheme(), getUri()));
                }
            }
        };
        
        itemUpdateManager.updateItems(runnable);
        
    }
    
    /**
     * Uri of the displayed folder, or of the operator's root before any navigation has set
     * currentParent.
     */
    @Override
    public Uri getUri() {
        
        return getCurrentParent().getUri();
    }
    
    /**
     * Sets the folder without fetching or clearing rows; the list keeps what it shows until the
     * next navigation or refresh.
     */
    @Override
    public void setCurrentParent(Meta item) {
        
        this.currentParent = item;
    }
    
    /**
     * Falls back to a root Meta that CacheTable builds from the operator's root uri and authority.
     * It does not store that Meta, so currentParent stays null until a navigation sets it.
     */
    @Override
    public Meta getCurrentParent() {
        
        Meta parent;
        
        if(currentParent == null) {
            
            Uri rootUri= source.getRoot();
            parent = CacheTable.getRootMeta(rootUri, source.getAuthority());
            
        } else {
            
            parent = currentParent;
        }
        
        return parent;
    }
    
    /**
     * Returns Meta.copy of the row's item, or null when no row has that uri.
     */
    @Override
    public Meta getItem(Uri uri) {
        
        return items.containsKey(uri) ? Meta.copy(items.get(uri).getItem()) : null;
    }
    
    @Override
    public UriOperator getOperator() {
        
        return source;
    }
    
    /**
     * Removes a deleted item from the list when it belongs to the folder
     * currently displayed and to an authority of this adapter's operator.
     * The list is changed on the UI thread so no thread is blocked.
     */
    protected void onMetaDelete(final @Observes OnMetaDeletedEvent event) {
        
        Meta item = event.getItem();
        Uri currentView = getUri();
        
        // The deleted item's parent is compared with the displayed folder's uri, so deletions in
        // other folders leave the list alone.
        boolean relevant = currentView.equals(item.getParent());
        
        // Confirm the event is relevant to the scheme this list is displaying
        if(relevant && getOperator().hasAuthority(item.getAuthority())) {
            
            
            Runnable uiRunnable = new Runnable() {

                
                @Override
                public void run() {
                    
                    // The uri is checked again on the UI thread, because the list may have been
                    // rebuilt between the event and this Runnable.
                    if(items.containsKey(event.getItem().getUri())) {
                        
                        PresentableMeta meta = items.get(event.getItem().getUri());
                        items.remove(meta);
                    }
                    
                    if(items.size() == 0) {
                        
                        eventManager.fire(new OnEmptyFolderEvent(
                                getOperator().getScheme(), getUri()));
                    }
                }
            };
            
            itemUpdateManager.updateItems(uiRunnable);
            // The sort-and-redraw message is sent right after the removal is handed to the UI
            // thread.
            dataChangedListener.sendEmptyMessage(0);
        }
    }
    
    /**
     * Opens the requested item only when this adapter's operator handles its authority; requests
     * for other authorities are ignored.
     */
    protected void onUiNavigationRequestEvent(final @Observes OnUiNavigationRequestEvent event) {
        
        if(source.hasAuthority(event.getItem().getAuthority())) {
       
            navigateTo(event.getItem());
        }
    }
    
    protected void onLocalSaveModifiedDateHack(final @Observes OnExitStateEvent event) {
        
        if(event.getState().equals(SavingState.class)) {
            
            if(source.getOperatorType().equals(OperatorMeta.Operator.LOCAL)) {
                
                if(event.getUri().getScheme().equalsIgnoreCase("file")) {
                
                    // No action is taken for local file saves.
                }
            }
        }
    }
    
    /**
     * Applies a changed item that belongs to the displayed folder and to this operator. An
     * existing row gets the new Meta and freshly computed modified and local flags, an unknown one
     * becomes a new row, and the list is re-sorted either way.
     */
    protected void onMetaUpdate(final @Observes OnMetaUpdatedEvent event) {
        
        final Meta item = event.getItem();
        final Uri uri = event.getItem().getUri();
        
        Uri currentView = getUri();
        
        // When the displayed folder has no uri, the event is dropped.
        if(currentView != null) {
            
            boolean relevant = currentView.equals(item.getParent());
            boolean hasAuthority = getOperator().hasAuthority(item.getAuthority());
    
            // Confirm the event is relevant to the scheme this list is displaying
            if(relevant && hasAuthority) {
            
                Runnable uiRunnable = new Runnable() {
                    
                    @Override
                    public void run() {
                        
                        if(items.containsKey(uri)) {
                            
                            // This is the same uri checked above; it was captured before the
                            // Runnable was queued.
                            PresentableMeta meta = items.get(item.getUri());
                            fixState(item);
                            
                            meta.setItem(item);
                            meta.setModified(getOperator().isModified(item));
                            meta.setLocal(getOperator().isLocal(item));
                            
                        } else {
                            
                            PresentableMeta meta = new PresentableMeta(item, source.isModified(item), source.isLocal(item));
                            fixState(item);
                            
                            addItem(meta);
                        }
                        
                        dataChangedListener.sendEmptyMessage(0);                
                    }
                };
                
                itemUpdateManager.updateItems(uiRunnable);
            }
        }
    }
    
    /**
     * Marks a row with the state whose data class arrived, unless that class is already recorded,
     * and then redraws. The outer check skips the UI-thread hop for uris that are not shown. The
     * inner check repeats it because the list may change before the Runnable runs.
     */
    protected void onStateDataChange(final @Observes OnStateDataChangeEvent event) {
        
        if(items.containsKey(event.getUri())) {
            
            Runnable uiRunnable = new Runnable() {
                
                @Override
                public void run() {
                    
                    if(items.containsKey(event.getUri())) {
                        
                        PresentableMeta meta = items.get(event.getUri());
                        
                        
                        if(!meta.getStates().contains(event.getStateData().getClass())) {
                            
                            setState(meta, event.getStateData().getClass(), true);
                            notifyUpdateHandler.sendEmptyMessage(0);                    
                        }
                    }
                }
            };
            
            itemUpdateManager.updateItems(uiRunnable);            
        }
    }
    
    /**
     * Records the entered state class on the row, so that getView can show the progress bar during
     * an upload or download, for example.
     */
    protected void onStateChange(final @Observes OnEnterStateEvent event) {
        
        if(items.containsKey(event.getUri())) {
            
            Runnable uiRunnable = new Runnable() {
                
                @Override
                public void run() {
                    
                    if(items.containsKey(event.getUri())) {
                        
                        PresentableMeta meta = items.get(event.getUri());
                        setState(meta, event.getState(), true);
                        
                        notifyUpdateHandler.sendEmptyMessage(0);                    
                    }
                }
            };
            
            itemUpdateManager.updateItems(uiRunnable);            
        }
    }
    
    /**
     * Removes the exited state class. After an upload or download exits, the next redraw hides the
     * progress bar unless the other transfer state is still recorded.
     */
    protected void onStateChange(final @Observes OnExitStateEvent event) {
        
        if(items.containsKey(event.getUri())) {
            
            Runnable uiRunnable = new Runnable() {
                
                @Override
                public void run() {
                    
                    if(items.containsKey(event.getUri())) {
                        
                        PresentableMeta meta = items.get(event.getUri());
                        setState(meta, event.getState(), false);
                        
                        notifyUpdateHandler.sendEmptyMessage(0);                    
                    }
                }
            };
            
            itemUpdateManager.updateItems(uiRunnable);            
        }
    }
    
    /**
     * When entered is true the state class is added to the row's state collection, otherwise it is
     * removed; the callers request the redraw.
     */
    private void setState(PresentableMeta meta, Class<? extends State> state, boolean entered) {
        
        if(entered) {
            
            meta.getStates().add(state);
            
        } else {
            
            meta.getStates().remove(state);
        }
    }
    
    /*
     * Navigates to the fetched item, or to the fallback item when it can't be found.
     */
    private class OnFetchItemNavigate implements UriOperator.Callbacks  {
        
        /**
         * Meta opened when the fetched item turns out not to exist.
         */
        private Meta notFoundChoice;
        
        public OnFetchItemNavigate(Meta notFoundChoice) {
            
            this.notFoundChoice = notFoundChoice;
        }
        
        /**
         * Passes the fetched Meta back into navigateTo(Meta), which chooses the callbacks and
         * starts the real folder load. The sub-items are not used here.
         */
        @Override
        public void onComplete(Meta item, List<Meta> subItems) {
            
            navigateTo(item);
        }

        @Override
        public void onItemNotFound(Meta item) {
            
            navigateTo(notFoundChoice);
        }

        /**
         * Permission denial and cancellation open nothing, so the current list and parent are left
         * as they are.
         */
        @Override
        public void onPermissionDenied() {
                    
        }

        @Override
        public void onCancelled() {
                    
        }
    }
    
    /**
     * All list edits pass through updateItems. runOnUiThread runs the Runnable at once when called
     * on the UI thread and posts it otherwise. getContext() must be an Activity for the cast to
     * succeed.
     */
    private class ItemUpdateManager {
        
        public void updateItems(Runnable r) {
        
            ((Activity) getContext()).runOnUiThread(r);
            // The redraw message is queued after the Runnable has run or been posted, so a redraw
            // follows the change.
            notifyUpdateHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Fills the list with the results of a fetch and applies incremental
     * updates for the folder currently displayed.
     */
    private class UriCallbacks implements UriCacheOperator.MultiGetCallback {
        
        /**
         * The folder this callback was created for; onUpdateInitiated reports loading for its uri.
         */
        private final Meta item;
        
        public UriCallbacks(Meta item) {
            
            this.item = item;
        }
        
        /**
         * Drops a result for a folder that is no longer displayed. Otherwise it rebuilds the list
         * on the UI thread: clear it, add each child (the first addItem inserts '..' first outside
         * the root), call addItem(null) so a childless non-root folder still shows '..', then
         * sort.
         */
        @Override
        public void onComplete(final Meta item, final List<Meta> subItems) {
            
            if(item.getUri().equals(currentParent.getUri())) {
                
                applyVetosAndPermissions(item);
                
                Runnable uiRunnable = new Runnable() {
                    
                    @Override
                    public void run() {
                        
                        items.clear();
                        
                        if(subItems != null) {
                            
                            for(Meta subItem : subItems) {
                                
                                // addItem runs synchronously here because this code is already on
                                // the UI thread. A uri repeated in subItems is therefore found,
                                // and its row is updated instead of added twice.
                                if(items.containsKey(subItem.getUri())) {
                                    
                                    PresentableMeta meta = items.get(subItem.getUri());
                                    meta.setItem(subItem);
                                } else {
                                    
    
                                    PresentableMeta meta = new PresentableMeta(subItem, source.isModified(subItem), source.isLocal(subItem));
                                    addItem(meta);
                                }
                            }
                        }
                        
                        addItem(null);
                        dataChangedListener.sendEmptyMessage(0);
                    }
                };
                
                itemUpdateManager.updateItems(uiRunnable);
            }
        }

        /**
         * Reports loading only while no row is shown yet, so refreshing a folder already on screen
         * does not fire the event.
         */
        @Override
        public void onUpdateInitiated() {
            
            if(items.size() == 0) {
                
                eventManager.fire(new OnLoadingEvent(
                        getOperator().getScheme(), item.getUri()));
            }
            
            dataChangedListener.sendEmptyMessage(0);
        }

        @Override
        public void onUpdate(Meta container, List<Meta> added, List<Meta> updated, List<Meta> removed) {
                    
            // There is a chance that folders are updated that are no longer the
            // parent whos contents are being displayed.. aka navigate back.
            if(container != null && container.getUri().equals(currentParent.getUri())) {
                
                // The redraw is requested before the delta is queued, and deltaModify queues its
                // own sort afterwards.
                notifyUpdateHandler.sendEmptyMessage(0);
                applyVetosAndPermissions(container);
                deltaModify(container, added, updated, removed);
            }
        }
        
        /**
         * Not found, permission denied, cancelled and network error all end the load the same way:
         * '..' is added to an empty non-root list, and the rows that remain are sorted and
         * redrawn.
         */
        @Override
        public void onItemNotFound(Meta item) {
            
            addItem(null);
            dataChangedListener.sendEmptyMessage(0);
        }

        @Override
        public void onPermissionDenied() {
            
            addItem(null);
            dataChangedListener.sendEmptyMessage(0);
        }

        @Override
        public void onCancelled() {
            
            addItem(null);
            dataChangedListener.sendEmptyMessage(0);
        }

        @Override
        public void onNetworkError() {
            
            addItem(null);
            dataChangedListener.sendEmptyMessage(0);
        }
    }

    /**
     * Callbacks for non-cache operators and for refresh. A completed fetch makes the fetched item
     * the current parent, so the uri check in UriCallbacks.onComplete passes, and that method is
     * then reused to rebuild the list.
     */
    private class UriLocalCallbacks implements UriOperator.Callbacks {

        @Override
        public void onComplete(Meta item, List<Meta> subItems) {
            
            applyVetosAndPermissions(item);
            MetaAdapterImpl.this.currentParent = item;

            UriCallbacks callback = new UriCallbacks(item);
            callback.onComplete(item, subItems);                
            // This adds '..' only if the list is still empty when it runs on the UI thread.
            addItem(null);   
        }

        @Override
        public void onItemNotFound(Meta item) {
            
        }

        /**
         * Permission denial or cancellation keeps the old rows and adds '..' only to an empty
         * non-root list; no sort is queued here.
         */
        @Override
        public void onPermissionDenied() {
            
            addItem(null);
        }

        @Override
        public void onCancelled() {
            
            addItem(null);
        }
    }
    
    /**
     * Sets a view's visibility when an options-panel animation starts and when it ends. At the end
     * it also clears the holder's animation field, which lets OptionButtonListener accept the next
     * toggle.
     */
    private static class AnimationEvents implements Animation.AnimationListener {
        
        private final int startVisibility;
        private final int endVisibility;
        private final View v;
        private final ViewHolder holder;
        
        public AnimationEvents(View v, ViewHolder holder, int startVisibility, int endVisibility) {
            
            this.startVisibility = startVisibility;
            this.endVisibility = endVisibility;
            this.v = v;
            this.holder = holder;
        }
        
        @Override
        public void onAnimationStart(Animation animation) {
            
            if(v.getVisibility() != startVisibility)
                v.setVisibility(startVisibility);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            
        }
    
        @Override
        public void onAnimationEnd(Animation animation) {
            
            if(v.getVisibility() != endVisibility)
                v.setVisibility(endVisibility);
    
            holder.animation = null;
        }
    }
    
    /**
     * optionsShowing is a WeakReference, so this returns null both when no panel is open and when
     * the holder has been garbage-collected.
     */
    private ViewHolder getOptionsShowing() {
        
        return optionsShowing != null ? optionsShowing.get() : null;
    }
    
    /**
     * Caches a row's child views and the Meta the row currently shows, and owns that row's options
     * panel. The option buttons stay null until showOptions first inflates the panel, which is why
     * setVisible checks for null.
     */
    private class ViewHolder {
        
        public final TextView textView;
        public final TextView modDate;
        public final ImageView itemImage;
        public final ImageButton optionButton;
        public final ImageView conflictImage;
        
        public final ImageView stateRemote;
        public final ImageView stateCheckedOut;
        public final ImageView stateSelfCheckedOut;
        public final ImageView stateModified;
        public final ImageView stateStarred;
        public final ImageView readonly;
        
        public final ProgressBar progressBar;
        public final LinearLayout optionsContainer;
        
        public Button optionsCopy;
        public Button optionsDelete;
        public Button optionsFavorite;
        public Button optionsRename;
        public Button optionsOffline;
        
        public Animation animation;
        
        private Meta item;
        
        public ViewHolder(View row, Meta item) {
            
            textView = (TextView) row.findViewById(R.id.file_browser_list_textview1);
            modDate = (TextView) row.findViewById(R.id.file_browser_mod_date);
            itemImage = (ImageView) row.findViewById(R.id.file_browser_type_icon);
            
            optionButton = (ImageButton) row.findViewById(R.id.file_browser_option_button);
            optionButton.setOnClickListener(new OptionButtonListener(this));            
            // A focusable button inside a ListView row keeps the row from receiving item clicks,
            // so the option button is made non-focusable.
            optionButton.setFocusable(false);
            optionButton.setFocusableInTouchMode(false);
            
            conflictImage = (ImageView) row.findViewById(R.id.file_browser_in_conflict);
            
            stateRemote = (ImageView) row.findViewById(R.id.file_browser_state_remote);
            stateCheckedOut = (ImageView) row.findViewById(R.id.file_browser_state_checkedout);
            stateSelfCheckedOut = (ImageView) row.findViewById(R.id.file_browser_state_self_checkedout);
            stateModified = (ImageView) row.findViewById(R.id.file_browser_state_modified);
            stateStarred = (ImageView) row.findViewById(R.id.file_browser_state_starred);
            readonly = (ImageView) row.findViewById(R.id.file_browser_state_readonly);
            
            progressBar = (ProgressBar) row.findViewById(R.id.file_browser_progressbar);
            optionsContainer = (LinearLayout) row.findViewById(R.id.file_browser_options_container);
            
            animation = null;
            
            // A null item leaves the holder unbound; getView calls setItem on every bind anyway.
            if(item != null)
                setItem(item);
        }
        
        private class OptionButtonListener implements View.OnClickListener {

            private final ViewHolder holder;
            
            public OptionButtonListener(ViewHolder viewHolder) {

                this.holder = viewHolder;
            }
            
            /**
             * Collapses any other open panel first, so only this holder's panel can end up open,
             * then toggles this one. Clicks are ignored while this holder's animation runs,
             * because only AnimationEvents.onAnimationEnd clears the animation field.
             */
            @Override
            public void onClick(View v) {
                
                if((getOptionsShowing() != null) && getOptionsShowing() != holder) {
                    
                    ViewHolder other = getOptionsShowing();
                    other.hideOptions();
                }
                
                if(holder.animation == null) {
                    
                    LinearLayout container = holder.optionsContainer;

                    if(container.getVisibility() == View.VISIBLE) {
                        
                        holder.hideOptions();
                        
                    } else {
                        
                        holder.showOptions(true);
                    }
                }
            }
        }
        
        /**
         * Runs on each bind of a recycled row. If this uri's panel was open, the panel is shown
         * without animation; otherwise it is hidden at once. The open panel therefore follows its
         * item, not the recycled row.
         */
        public void setItem(Meta item) {
            
            this.item = item;
                 
            if((MetaAdapterImpl.this.optionsUri != null) && MetaAdapterImpl.this.optionsUri.equals(item.getUri())) {
                    
                showOptions(false);
                
            } else {
                
                 this.optionsContainer.setVisibility(View.GONE);
            }
            
            setItemOptions(item, getCurrentParent());
        }
        
        /**
         * Clears the open-panel markers at once, then collapses the container over 300 ms.
         * AnimationEvents keeps it visible while the animation runs and sets it to GONE at the
         * end.
         */
        public void hideOptions() {

            MetaAdapterImpl.this.optionsUri = null;
            animation = new DropDownAnim(optionsContainer, App.dpiScale(OPTION_PANEL_HEIGHT), false);
            animation.setDuration(300);
            animation.setAnimationListener(new AnimationEvents(optionsContainer, this, View.VISIBLE, View.GONE));
            optionsContainer.startAnimation(animation);
            MetaAdapterImpl.this.optionsShowing = null;
        }
        
        /**
         * Marks this holder and its item as the open panel, inflates the buttons on first use, and
         * expands the panel, with animation after a click or instantly when restoring it during a
         * rebind.
         */
        public void showOptions(boolean animate) {
            
            MetaAdapterImpl.this.optionsUri = this.item.getUri();
            MetaAdapterImpl.this.optionsShowing = new WeakReference<MetaAdapterImpl.ViewHolder>(this);
            
            // The panel is inflated once per container. setItemOptions is called again right
            // after, because the earlier call from setItem ran while the buttons were still null.
            if(optionsContainer.getChildCount() == 0) {
                
                View options = ((LayoutInflater) optionsContainer.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.file_browser_list_options, null);
                optionsFavorite = (Button) options.findViewById(R.id.file_browser_options_favorite);
                optionsFavorite.setOnClickListener(new FavoriteButtonListener());
                optionsRename = (Button) options.findViewById(R.id.file_browser_options_rename);
                optionsRename.setOnClickListener(new RenameButtonListener());
                optionsCopy = (Button) options.findViewById(R.id.file_browser_options_copy);
                optionsCopy.setOnClickListener(new CopyButtonListener());
                optionsOffline = (Button) options.findViewById(R.id.file_browser_options_offline);
                optionsOffline.setOnClickListener(new OfflineButtonListener());
                Button button = (Button) options.findViewById(R.id.file_browser_options_more);
                button.setOnClickListener(new MoreButtonListener());
                
                setItemOptions(this.item, getCurrentParent());
                
                optionsContainer.addView(options);
            }
            
            if(animate) {
                
                animation = new DropDownAnim(optionsContainer, App.dpiScale(OPTION_PANEL_HEIGHT), true);
                animation.setDuration(300);
                animation.setAnimationListener(new AnimationEvents(optionsContainer, this, View.VISIBLE, View.VISIBLE));
                optionsContainer.startAnimation(animation);
                
            } else {
                
                optionsContainer.setVisibility(View.VISIBLE);
            }
            
            // For folders on a cache operator, the offline button's label switches between its two
            // strings depending on whether offline access is already enabled. This type check
            // ignores case, unlike the one in getView.
            if(this.item.getType().equalsIgnoreCase("folder")
                    && source instanceof UriCacheOperator) {
                
                UriCacheOperator cache = (UriCacheOperator)source;
                
                if(cache.isOfflineEnabled(this.item)) {
                    
                    optionsOffline.setText(R.string.connect_file_unoffline);
                    
                } else {
                    
                    optionsOffline.setText(R.string.connect_file_offline);
                }
            }
            
            optionsContainer.requestLayout();
        }
        
        /**
         * uiManager decides which option names apply to this item inside this parent, and each
         * button is shown only when its name is in the returned set.
         */
        private void setItemOptions(Meta item, Meta parent) {
            
            Set<String> options = uiManager.getItemOptions(item, parent);
            
            setVisible(optionsCopy, options.contains("copy"));
            setVisible(optionsDelete, options.contains("delete"));
            setVisible(optionsFavorite, options.contains("favorite"));
            setVisible(optionsRename, options.contains("rename"));
            setVisible(optionsOffline, options.contains("offline"));
            
        }
        
        private void setVisible(View view, boolean visible) {
            
            if(view != null) {
                
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
        
        /**
         * Opens the context menu for the pressed button, then collapses the panel.
         */
        private class MoreButtonListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                
                v.showContextMenu();
                hideOptions();
            }
        }

        /**
         * Each action button hands the holder's current item to uiManager, then collapses the
         * panel.
         */
        private class CopyButtonListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                
                uiManager.copy(item);
                hideOptions();
            }
        }
        
        private class RenameButtonListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                
                uiManager.rename(item);
                hideOptions();
            }
        }
        
        private class FavoriteButtonListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                
                uiManager.favorite(item);
                hideOptions();
            }
        }
        
        private class OfflineButtonListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                
                uiManager.offline(item);
                hideOptions();
            }
        }
    }
    
    /**
     * Adapts MetaComparator to rows by comparing the Meta each row wraps.
     */
    private class PresentableMetaComparator implements Comparator<PresentableMeta> {
        
        private final MetaComparator itemComparator;
        
        public PresentableMetaComparator() {

            this.itemComparator = new MetaComparator();
        }

        @Override
        public int compare(PresentableMeta lhs, PresentableMeta rhs)  {
            
            return itemComparator.compare(lhs.getItem(), rhs.getItem());
        }

    }
    
    /**
     * Only cache operators are asked to fix an item's state. The callback just requests a redraw,
     * so any change shows on the next pass; with other operators nothing is called.
     */
    private void fixState(Meta item) {
        
        if(source instanceof UriCacheOperator) {
            
            UriCacheOperator op = (UriCacheOperator) source;
            op.fixState(item, new UriCacheOperator.FixStateCallback() {
                
                @Override
                public void onFixState(Meta item) {
                    
                    notifyUpdateHandler.sendEmptyMessage(0);
                }
            });
        }
    }
}
