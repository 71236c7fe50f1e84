/*
 * Shows a dialog with a horizontal gallery of images from the app's photos assets, and assigns the
 * task to the cached user at the selected position. Each selection immediately updates the
 * dialog's caption, the form's assignee field and the target presenter's ASSIGNEE_ID data, and
 * losing the selection clears all three. Photo position i is paired with cached user i only by
 * index, so the selection is range-checked against the user list. As with the other task dialogs,
 * a visible dialog is dismissed on owner pause and rebuilt on resume.
 */
package com.prilenex.android.tasks.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilenex.android.mapping.App;
import com.prilenex.android.tasks.TasksDto;
import com.prilenex.android.tasks.TasksUtil;
import com.prilenex.android.tasks.activity.ActivityTaskForm;
import com.prilenex.android.tasks.activity.ITaskTarget;
import com.prilenex.android.tasks.presenter.ITaskPresenter;
import com.prilenex.android.tasks.presenter.PresenterFactory;

import java.io.IOException;
import java.util.ArrayList;

import net.evvonor.R;

public class DialogUserGallery implements ITaskView {

    /**
     * Set only when a pause dismissed a showing dialog; the next resume rebuilds the dialog and
     * then clears it.
     */
    boolean mustRevive = false;

    Dialog dialog;

    /**
     * Constructor for the <code>DialogUserGallery</code> class passing in the
     * <code>ITaskPresenter</code> object and registering the object with that presenter
     * 
     * @param p
     */
    public DialogUserGallery(ITaskPresenter p){
        // getTag returns a constant, so registering here does not depend on any field.
        p.registerDialog(this.getTag(), this);
    }
	
    /**
     * Creates and shows the people gallery dialog for the given
     * <code>ITaskTarget</code>
     * 
     * @param target
     */
    public void newInstance(final ITaskTarget target) {

        final Activity act = (Activity) target;
		// The target is cast to ActivityTaskForm for its themed inflater and to Activity above, so
		// it must be both.
		final View layoutView = ((ActivityTaskForm)target).getThemedInflater().inflate(R.layout.tasks_user_gallery, null, true);
		
		// Captured by the selection listener, so positions are matched against the list as it
		// stood when the dialog was built.
		final ArrayList<TasksDto> cachedUsers = TasksUtil
                .getCacheList(App.TasksItemDtoType.USER);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(
				act);
		builder.setCancelable(true);
		builder.setTitle("People Gallery");

		builder.setView(layoutView);
		
		final TextView userSelection = (TextView) layoutView.findViewById(R.id.user_selection);
		final Gallery userGallery = (Gallery)layoutView.findViewById(R.id.user_gallery);
	    // A Gallery reports a selection as it settles on an item, not only on a tap, so scrolling
	    // alone changes the assignee.
	    userGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
	        {
	            public void onItemSelected(
	                                   AdapterView<?> parent,
	                                   View v, 
	                                   int position, 
	                                   long id) 
	            {
	            	
	            	// The gallery's item count comes from the asset files, not the user list, so
	            	// positions past the last user are ignored and leave the assignee unchanged.
	            	if (position >=0 && position < cachedUsers.size()){
	            		final TasksDto udto = cachedUsers.get(position);
	            		final String uname = udto.getName();
	            		final String uid = udto.getId();
		                userSelection.setText(uname);
		                ((TextView)act.findViewById(R.id.tasksForm1Assignee)).setText(uname);
		                final TasksDto data = new TasksDto()
		                    .setAssigneeName(uname)
		                    .setAssigneeId(uid);
		                PresenterFactory.getTaskPresenter(target).setData(TasksDto.Fields.ASSIGNEE_ID, data);
	            	}
	            }
	
	            // Reached when the gallery loses its selection; it clears the caption and form
	            // field, then sends an empty name and a null id.
	            public void onNothingSelected(AdapterView<?> parent) 
	            {
	            	
	                userSelection.setText("Nobody");
	                ((TextView)act.findViewById(R.id.tasksForm1Assignee)).setText("");
	                final TasksDto data = new TasksDto()
	                    .setAssigneeName("")
	                    .setAssigneeId(null);
	                PresenterFactory.getTaskPresenter(target).setData(TasksDto.Fields.ASSIGNEE_ID, data);
	            }
	        });
	     
	    // Each build gets a new adapter, which lists the photo assets again.
	    userGallery.setAdapter(new ImageAdapter(act));
	    
		dialog = builder.create();
		dialog.show();

	}
	
    /* (non-Javadoc)
     * @see com.prilenex.android.tasks.views.ITaskView#onOwnerActivityPause()
     */
    @Override
    public void onOwnerActivityPause() {
        // Dismissing and dropping a visible dialog lets resume rebuild it with a fresh adapter and
        // user list.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
            mustRevive = true;
        }else{
            mustRevive = false;
        }
        
    }

    /* (non-Javadoc)
     * @see com.prilenex.android.tasks.views.ITaskView#onOwnerActivityResume()
     */
    @Override
    public void onOwnerActivityResume(ITaskTarget target) {
        if(mustRevive){
            if(dialog == null){
                newInstance(target);
            }else{
                dialog.show();
            }
            // Cleared after reshowing; newInstance does not read the flag, so the order makes no
            // difference.
            mustRevive = false;
        }
     
    }

    /* (non-Javadoc)
     * @see com.prilenex.android.tasks.views.ITaskView#getTag()
     */
    @Override
    public TasksUtil.UiDialogTag getTag() {
        return TasksUtil.UiDialogTag.USER_GALLERY;
    }
    


	/**
	 * Supplies one image per file name listed under the photos assets folder, and opens and
	 * decodes each asset when its view is requested.
	 */
	public static class ImageAdapter extends BaseAdapter
    {
        private String[] fileNames;
        private Context myContext;
        public ImageAdapter(Context c) 
        {
            myContext = c;
            final ArrayList<TasksDto> cachedUsers = TasksUtil
                    .getCacheList(App.TasksItemDtoType.USER);
            fileNames = new String[cachedUsers.size()];
            try {
				// The asset listing replaces the array sized from the user count, so getCount
				// follows the number of photo files.
				fileNames = myContext.getResources().getAssets().list("photos");
			} catch (IOException e) {
				e.printStackTrace();
			}
            // From the ninth entry on, every name is replaced with people_pic_a.png, so those
            // positions all show that image; with ten files, entries 8 and 9 both become it.
            for(int i = 8; i < fileNames.length; i++){
            	fileNames[i] = "people_pic_a.png";
            }
        }
         
        public int getCount() 
        {
            return fileNames.length;
        }
         
        public Object getItem(int position) 
        {
            return fileNames[position];
        }
         
        public long getItemId(int position) 
        {
            return position;
        }
 
        /**
         * Builds a new ImageView on each call and fills it from the asset at that position.
         */
        public View getView(int position, View convertView, ViewGroup parent) 
        {
             ImageView iv = new ImageView(myContext);
             try{
            	Drawable d = Drawable.createFromStream(myContext.getAssets().open("photos/" + fileNames[position]), null);
            	iv.setImageDrawable(d);
                // Gallery.LayoutParams takes pixel sizes, so each cell is 80 wide and 100 tall
                // whatever the screen density.
                iv.setLayoutParams(new Gallery.LayoutParams(80, 100));
             }catch(Exception e){
            	 // If opening or decoding the asset throws, the error is printed and an empty
            	 // ImageView without these layout params is returned.
            	 e.printStackTrace();
             }
 
             return iv;
         }
    }
}
