/*
 * Shows a dialog listing the gestures the app recognizes, each with a drawn thumbnail, category,
 * title and notes, and reports the tapped gesture's name to a listener before closing. onCreate
 * builds the list and a GestureLibrary from a raw resource, then loadGestures() starts a
 * GesturesLoadTask. The task loads the library on a background thread and renders thumbnails into
 * the adapter's map, keyed by gesture id. It hands each entry to the UI thread, where the adapter
 * adds it, re-sorts by category weight then action weight, and redraws. onStop clears the list.
 */
package com.prilenex.android.mapping.activities;

import android.app.Dialog;
import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.gestures.GestureLibrarian;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import net.evvonor.R;

public class GestureHelpActivity extends Dialog {
    private static final String TAG = "GestureHelpDialog";
    
    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_CANCELLED = 1;
    private static final int STATUS_NOT_LOADED = 3;
    
    /**
     * These pixel sizes are scaled from density-independent values once, when the class is loaded.
     */
    private static int THUMBNAIL_INSET = App.dpiScale(10);
    private static int THUMBNAIL_SIZE = App.dpiScale(64);
    
    private OnGestureSelectedListener mListener;
    
    private GesturesAdapter mAdapter;
    
    private GesturesLoadTask mTask;
    
    public interface OnGestureSelectedListener {
        public abstract void gestureSelected(String gestureID);
    }
    
    private GestureLibrary sStore;
    
    @Override
    protected void onStop() {
    	super.onStop();
    	// Clears the entries when the dialog stops; they are rebuilt only when onCreate runs
    	// loadGestures() again.
    	mAdapter.clear();
    }
    
    public GestureHelpActivity(Context context,  OnGestureSelectedListener listener) {
        super(context);
        mListener = listener;
    }
    
    private void loadGestures() {
        // Only one load runs at a time: an unfinished task is cancelled before a new one starts,
        // and the running task notices this through isCancelled().
        if (mTask != null && mTask.getStatus() != GesturesLoadTask.Status.FINISHED) {
            mTask.cancel(true);
        }
        mTask =(GesturesLoadTask) new GesturesLoadTask().execute();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.gestures_list);
        TextView titleText = (TextView)findViewById(R.id.GestureHelpTitle);
        titleText.setText(R.string.gestures_dialog_title);
        TextView text = (TextView)findViewById(R.id.GestureHelpText);
        text.setText(R.string.gestures_dialog_text);
        
        mAdapter = new GesturesAdapter(getContext());
        
        ListView gestures = (ListView) findViewById(R.id.GestureHelpList);
        gestures.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NamedGesture gesture = mAdapter.getItem(position);
                // The listener receives the library name (the default action), not the displayed
                // title.
                mListener.gestureSelected(gesture.name);
                dismiss();
            }
        });
        gestures.setAdapter(mAdapter);

        if (sStore == null) {
            sStore = GestureLibraries.fromRawResource(getContext(), R.raw.gestures);
        }

        loadGestures();
        
    }

    static class NamedGesture {
        /**
         * One row in the list. name is the library key reported on click, and the two weights
         * drive sorting.
         */
        String name;
        String title;
        String category;
        String notes;
        Gesture gesture;
        int categoryWeight;
        int actionWeight;
    }

    static class ViewHolder {
        TextView category;
        TextView subText;
        TextView title;
        TextView thumbnail;
    }

    private class GesturesAdapter extends ArrayAdapter<NamedGesture> {
        private final LayoutInflater mInflater;
        /**
         * Written by the background task through addBitmap and read by getView on the UI thread,
         * which is why the map is synchronized.
         */
        private final Map<Long, Drawable> mThumbnails =
            Collections.synchronizedMap(new HashMap<Long, Drawable>());
        
        public GesturesAdapter(Context context) {
            super(context, 0);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        void addBitmap(Long id, Bitmap bitmap) {
            mThumbnails.put(id, new BitmapDrawable(getContext().getResources(), bitmap));
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            
            // Row views are recycled, and the ViewHolder kept in the tag saves repeated
            // findViewById lookups.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.gestures_item, parent, false);
                
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.GestureHelpTitle);
                holder.subText = (TextView) convertView.findViewById(R.id.GestureHelpSubText);
                holder.thumbnail = (TextView) convertView.findViewById(R.id.GestureHelpThumbnail);
                holder.category = (TextView) convertView.findViewById(R.id.GestureHelpCategoryText);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            
            final NamedGesture gesture = getItem(position);
            
            holder.title.setText(gesture.title);
            holder.subText.setText(gesture.notes);
            holder.category.setText(gesture.category);
            // The thumbnail is looked up by the gesture's id, the same key addBitmap stored it
            // under.
            holder.thumbnail.setCompoundDrawablesWithIntrinsicBounds(mThumbnails.get(gesture.gesture.getID()), null, null, null);

            return convertView;
        }
    }

    /**
     * Orders by categoryWeight, then by actionWeight within a category. For example, weights (1,5)
     * come before (2,0), and (3,2) come before (3,5).
     */
    private final Comparator<NamedGesture> mSorter = new Comparator<NamedGesture>() {
        public int compare(NamedGesture object1, NamedGesture object2) {
            return object1.categoryWeight == object2.categoryWeight ?
                    object1.actionWeight < object2.actionWeight ? -1 :
                        object1.actionWeight > object2.actionWeight ? 1 : 0 :
                            object1.categoryWeight < object2.categoryWeight ? -1 :
                                object1.categoryWeight > object2.categoryWeight ? 1 : 0 ;
        }
    };

    private class GesturesLoadTask extends AsyncTask<Void, NamedGesture, Integer> {
        private int mThumbnailSize;
        private int mThumbnailInset;
        private int mPathColor;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mPathColor = 0xff6666FF;
            mThumbnailInset = THUMBNAIL_INSET;
            mThumbnailSize = THUMBNAIL_SIZE;
            
            // Runs on the UI thread before loading. Notifications are turned off so that clearing
            // and the first adds don't redraw the list each time.
            mAdapter.setNotifyOnChange(false);
            mAdapter.clear();
        }
        
        @Override
        protected Integer doInBackground(Void... params) {

            if (isCancelled()) {
                return STATUS_CANCELLED;
            }

            // Each enum gesture's default action is the name its drawings are stored under in the
            // library. A name with no drawings is skipped, and a name with several drawings yields
            // several rows.
            final GestureLibrary store = sStore;
            if (store.load()) {
            	
                for(GestureLibrarian.Gesture eGesture : GestureLibrarian.Gesture.values()) {
                    if (isCancelled()) {
                        break;
                    }
                    final String name =  eGesture.getDefaultAction();
                    ArrayList<android.gesture.Gesture> gestures = store.getGestures(name);
                    if (gestures == null)
                    	continue;
                    for (android.gesture.Gesture gesture : gestures) {
                        Bitmap bitmap = null;
                        try {
                           bitmap = gesture.toBitmap(mThumbnailSize, mThumbnailSize,
                                   mThumbnailInset, mPathColor);
                        } catch(OutOfMemoryError e) {
                            e.printStackTrace();
                        }

                        final NamedGesture namedGesture = new NamedGesture();
                        namedGesture.gesture = gesture;
                        namedGesture.category = eGesture.getCategory().getTitle(getContext()) + " "; // trailing space separates category from title
                        namedGesture.title = eGesture.getTitle(getContext());
                        namedGesture.name = name;
                        namedGesture.categoryWeight = eGesture.getCategory().getWeight();
                        namedGesture.actionWeight = eGesture.getWeight();
                        // -1 marks a missing direction or mnemonic string resource. Notes become
                        // label, padding, ": " and direction. A mnemonic is appended after ". "
                        // when a direction is present, or stands alone otherwise. With neither,
                        // notes stay null.
                        if(eGesture.getDirection()!= -1){
                        	String directionLabel = getContext().getResources().getString(R.string.gestures_direction);
                        	String directionPadding = getContext().getResources().getString(R.string.gestures_punctuation_padding);
                        	String directionDescription = getContext().getResources().getString(eGesture.getDirection());
                        	namedGesture.notes = String.format("%s%s: %s", directionLabel, directionPadding, directionDescription);
                        }
                        if(eGesture.getMnemomic()!= -1){
                        	if(namedGesture.notes!=null)
                        		namedGesture.notes += ". "; // no check whether a period is present already
                        	else
                        		namedGesture.notes = "";
                        	namedGesture.notes += getContext().getResources().getString(eGesture.getMnemomic());
                        }
                        
                        // The bitmap is stored before the entry is published, so getView finds it
                        // when the row first appears.
                        mAdapter.addBitmap(namedGesture.gesture.getID(), bitmap);

                        publishProgress(namedGesture);
                    }
                }

                // This status is also returned when the loop stops early because of cancellation.
                return STATUS_SUCCESS;
            }

            return STATUS_NOT_LOADED;
        }
        
        @Override
        protected void onProgressUpdate(NamedGesture... values) {
            super.onProgressUpdate(values);

            final GesturesAdapter adapter = mAdapter;
            adapter.setNotifyOnChange(false);

            for (NamedGesture gesture : values) {
                adapter.add(gesture);
            }

            // Each published batch is re-sorted, so the list stays ordered while loading; a single
            // notify then redraws it after the adds and the sort.
            adapter.sort(mSorter);

            adapter.notifyDataSetChanged();
        }
        
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
        }
        
    }
}
