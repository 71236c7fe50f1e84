/*
 * A process-wide publish/subscribe hub keyed by trigger strings. Observers are kept per trigger in
 * a static map. A reverse map from each observer to its trigger lets removal work from the
 * observer alone. Firing copies the trigger's observer list under the class lock, then calls each
 * observer with the given parameters on the caller's thread, on a new thread, or after a timer
 * delay.
 */
package net.evvonor;

import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class EventBus {

    /**
     * Observers run in registration order; an observer added twice to one trigger is called twice.
     */
    private static volatile Map<String, List<Event>> sObservers = new HashMap<String, List<Event>>();
    /**
     * Holds one trigger per observer, the last one passed to addObserver, so removeObserver can
     * only remove it from that trigger's list.
     */
    private static volatile Map<Event, String> sEventRegister = new HashMap<Event, String>();

    //Constants
    public static final String ON_MAP_CREATED = "on_map_create";
    public static final String ON_MAP_TABLE_CREATED = "on_map_table_created";
    public static final String ON_MAP_SAVE = "on_map_save";
    public static final String ON_MAP_DELETE = "on_map_delete";
    public static final String ON_MAP_RESOURCE_UPDATE = "on_map_resource_update";

    public static final String ON_TAG_FILTER_SELECTED = "on_tag_filter_selected";
    public static final String ON_MAP_EDITING_FINISHED = "on_map_editing_finished";
    public static final String ON_META_DATA_UPDATE_COMPLETE = "on_meta_data_update_complete";
    public static final String TOPIC_REQUEST_LOAD_IMAGE = "topic_request_load_image";
    public static final String ON_IMAGE_LOADED = "on_image_loaded";


    public static final String ON_POST_INIT = "on_identify_missing_caches_finished";

    public static final String DROPBOX_UPLOAD_START = "dropbox_upload_start";
    public static final String DROPBOX_UPLOAD_FINISH = "dropbox_upload_finish";
    public static final String DROPBOX_DOWNLOAD_START = "dropbox_download_start";
    public static final String DROPBOX_DOWNLOAD_FINISH = "dropbox_download_finish";
    public static final String DROPBOX_DELETE_START = "dropbox_delete_start";
    public static final String DROPBOX_DELETE_FINISH = "dropbox_delete_finish";

    public static final String ON_MAP_EXIT = "on_map_exit";

    /**
     * Drops the reverse entry, then removes one occurrence from the recorded trigger's list; an
     * observer that was never added is ignored.
     */
    public static synchronized void removeObserver(Event onEvent) {
        String trigger = null;
        if (sEventRegister.containsKey(onEvent)) {
            trigger = sEventRegister.get(onEvent);
            sEventRegister.remove(onEvent);

        }
        if (trigger != null && sObservers.containsKey(trigger) && sObservers.get(trigger).contains(onEvent)) {
            sObservers.get(trigger).remove(onEvent);
        }
    }

    public static synchronized void addObserver(String trigger, Event onEvent) {
        if(!sObservers.containsKey(trigger)){sObservers.put(trigger, new ArrayList<Event>());}
        List<Event> events =sObservers.get(trigger);
        events.add(onEvent);
        sEventRegister.put(onEvent, trigger);
        if (events.size()>2){
        }
    }

    /**
     * Runs observers one after another on the calling thread, returning only after all of them
     * finish.
     */
    public static void fireEventSync(String trigger, String tag, final Object... params) {
        if (sObservers.containsKey(trigger)) {
            final List<Event> observers = getObservers(trigger);
            for(Event e : observers){
                e.onEvent(params);
            }
        }
    }

    /**
     * delay is in milliseconds, per Timer.schedule; when it elapses, the timer thread calls
     * fireEvent, which starts a further thread for the observers.
     */
    public static void fireEventDelayed(final String trigger, final String tag, int delay, final Object... params) {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                fireEvent(trigger, tag, params);
            }
        };
        Timer delayedEvent = new Timer();
        delayedEvent.schedule(task, delay);
    }

    /**
     * Every call starts its own thread, so observers of separate fires may run concurrently, while
     * those of one fire run in list order.
     */
    public static void fireEvent(String trigger, String tag, final Object... params) {
        if (sObservers.containsKey(trigger)) {
            final List<Event> observers = getObservers(trigger);
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // Gives the new thread a Looper so that observers can create a Handler on it.
                    Looper.prepare();
                    for (Event e : observers) {
                        e.onEvent(params);
                    }
                }
            };
            Thread thread = new Thread(r);
            thread.start();
        }
    }

    //Getters Setters Helpers
    private static synchronized List<Event> getObservers(String trigger) {
        // Returns a copy, so a fire iterates over a snapshot that adds or removes during the
        // callbacks cannot change or invalidate.
        return sObservers.containsKey(trigger) ? new ArrayList<Event>(sObservers.get(trigger)) : null;
    }

    //Inner Classes, Enums, Listeners

    public static interface Event {

        public void onEvent(Object... args);

    }
}
