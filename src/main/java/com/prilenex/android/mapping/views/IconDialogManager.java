/*
 * Builds and runs a dialog of toggle buttons, one per marker icon, that edits the icons on the
 * map's selected node. createDialog makes a button for each marker key that suits the file type,
 * tagged with its key and stored in iButtons. prepareForNode checks the buttons that match a
 * node's icons and task markers, and taskCheck keeps at most one priority and one percentage
 * marker checked. OK turns the checked keys into an IconCommand and, when a task is affected,
 * pushes its progress to the task service; the clear button removes all icons straight away.
 */
package com.prilenex.android.mapping.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.ToggleButton;

import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.manager.uri.UriTasksService;
import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.activities.MapActivity;
import com.prilenex.android.mapping.command.IconCommand;
import com.prilenex.android.mapping.controllers.OperationController;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.mapping.models.ResourceModel;
import com.prilenex.android.mapping.models.TaskModel;
import com.prilenex.android.tasks.TasksDto;
import com.prilenex.android.tasks.job.Job;
import com.prilenex.android.tasks.job.UpdateTaskJob;
import com.prilenex.android.tasks.ui.UpdateTaskUiCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import net.evvonor.R;

public class IconDialogManager
{
    
    /**
     * Held weakly; every use other than the task update checks that the activity is still alive.
     */
    private final WeakReference<MapActivity> weakMapActivity;
    private final OperationController       opController;
    
    /**
     * Built once in the constructor and reused for each node, with its button states reset by
     * prepareForNode.
     */
    final Dialog                            dialog;
    final Button                            clearButton;
    
    final ScrollView                        scroll;
    final PredicateLayout                   flow;
    final LinearLayout                      container;
    
    /**
     * Node last passed to prepareForNode; applying and clearing act on the map's selected node
     * instead.
     */
    protected NodeModel                     eNode     = null;
    
    /**
     * Marker key to its toggle button; the key also sits in the button's tag, so the checked keys
     * can be read back from the buttons.
     */
    HashMap<String, ToggleButton>           iButtons;
    
    public IconDialogManager( MapActivity mapActivity,
            OperationController opController, ResourceModel.FileType fileType )
    {
        weakMapActivity = new WeakReference<MapActivity>( mapActivity );
        
        // The scroll view, flow layout and clear button must exist before createDialog, which
        // fills the flow and wraps the scroll view.
        scroll = new ScrollView( mapActivity.getApplicationContext() );
        flow = new PredicateLayout( mapActivity.getApplicationContext() );
        clearButton = new Button( mapActivity.getApplicationContext() );
        clearButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                clearNodeIcons();
            }
        } );
        clearButton.setText( mapActivity.getString( R.string.map_icons_clear ) );
        clearButton.setTextColor( 0xff222222 );
        
        container = new LinearLayout( mapActivity.getApplicationContext() );
        container.setOrientation( LinearLayout.VERTICAL );
        container.addView( flow );
        container.addView( clearButton );
        scroll.addView( container );
        
        this.opController = opController;
        
        iButtons = new HashMap<String, ToggleButton>();
        dialog = createDialog( mapActivity, fileType );
    }
    
    /**
     * Keys starting with "internal_" never get a button; for FreeMind and zipped XMind files only
     * keys found among the values of that format's marker map are kept, and other types keep every
     * key.
     */
    protected Dialog createDialog( Context context,
            ResourceModel.FileType fileType )
    {
        for( String k : App.markerMap.keySet() )
        {
            if( !k.startsWith( "internal_" ) )
            {
                switch( fileType )
                {
                case FREEMIND:
                    if( !App.fmMarkerMap.containsValue( k ) )
                    {
                        continue;
                    }
                    break;
                case XMIND_ZIP:
                    if( !App.xmMarkerMap.containsValue( k ) )
                    {
                        continue;
                    }
                    break;
                default:
                    break;
                }
                
                int resId = App.markerMap.get( k );
                ToggleButton iButton = new ToggleButton(
                        context.getApplicationContext() );
                // Priority and percentage markers get their own selectors so the two task families
                // look different from plain markers.
                if( k.startsWith( "task_priority" ) )
                {
                    iButton.setBackgroundResource( R.drawable.marker_button_selector_task_priority );
                }
                else if( k.startsWith( "task_percentage" ) )
                {
                    iButton.setBackgroundResource( R.drawable.marker_button_selector_task_percentage );
                }
                else
                {
                    iButton.setBackgroundResource( R.drawable.marker_button_selector );
                }
                Drawable dIcon = context.getApplicationContext().getResources()
                        .getDrawable( resId );
                // Text is emptied and shrunk so only the icon drawn above shows.
                iButton.setTextOn( "" );
                iButton.setTextOff( "" );
                iButton.setText( "" );
                iButton.setTextSize( 0.1f );
                iButton.setPadding( 0, App.dpiScale( 15 ), 0, 0 );
                iButton.setHeight( App.dpiScale( 55 ) );
                iButton.setCompoundDrawablesWithIntrinsicBounds( null,
                        dIcon, null, null );
                
                iButton.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View buttonView )
                    {
                        taskCheck( buttonView );
                    }
                } );
                
                // The key as tag is what applyIcons collects and what taskCheck compares.
                iButton.setTag( k );
                
                iButtons.put( k, iButton );
                flow.addView( iButton );
            }
        }
        // OK applies the checked markers; Cancel just closes, leaving the node unchanged.
        return new AlertDialog.Builder( context )
                .setTitle( null )
                .setIcon( null )
                .setView( scroll )
                .setPositiveButton( android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            
                            @Override
                            public void onClick( DialogInterface dialog,
                                    int which )
                            {
                                applyIcons();
                            }
                        } )
                .setNegativeButton( android.R.string.cancel, null ).create();
    }
    
    /**
     * Builds the icon list in HashMap order, so the order of the keys is not fixed.
     */
    protected void applyIcons()
    {
        ArrayList<String> icons = new ArrayList<String>();
        for( ToggleButton button : iButtons.values() )
        {
            if( button.isChecked() )
            {
                String k = (String)button.getTag();
                icons.add( k );
            }
        }
        NodeModel n = opController.getMapModel().state.getSelectedNode();
        if( n != null )
        {
            IconCommand ic = new IconCommand( n, icons );
            opController.getCommandController().execute( ic );
            // Task-affecting markers also update the linked task, sending only the progress field.
            if( ic.wasDynamicTaskAffected() )
            {
                // The mask has one bit, at the position of PROGRESS in the ordered field list,
                // e.g. position 3 gives mask 8.
                TasksDto taskDto = new TasksDto( n );
                // only the progress field is marked as changed
                taskDto.setChangeMask( 1 << TasksDto.ORDERED_FIELDS
                        .indexOf( TasksDto.Fields.PROGRESS ) );
                // The job runs without UI feedback, so a callback whose methods do nothing is
                // enough.
                UpdateTaskUiCallback emptyCallback = new EmptyUpdateTaskUiCallback();
                // An IllegalArgumentException from this block is ignored and the task update is
                // skipped.
                try
                {
                    UriOperator operator = weakMapActivity.get()
							.getUriOperator();
					UriTasksService taskService = operator.getTasksService();
					UpdateTaskJob job = new UpdateTaskJob( emptyCallback, taskDto,
							taskService );
                    job.execute();
                }
                catch( IllegalArgumentException e )
                {
                    // ignored: the task update is skipped
                }
            }
            // Redraws the map, if the activity still exists, so the icon change shows.
            if( weakMapActivity != null && weakMapActivity.get() != null )
            {
                weakMapActivity.get().invalidateMapView();
            }
        }
    }
    
    /**
     * Takes effect at once, without OK: unchecks every button and runs an IconCommand with a null
     * list on the selected node.
     */
    private void clearNodeIcons()
    {
        clearButtons();
        NodeModel n = opController.getMapModel().state.getSelectedNode();
        if( n != null )
        {
            IconCommand co = new IconCommand( n, null );
            opController.getCommandController().execute( co );
            
            if( weakMapActivity != null && weakMapActivity.get() != null )
            {
                weakMapActivity.get().invalidateMapView();
            }
        }
    }
    
    /**
     * Call before showing the dialog; a null node leaves all buttons unchecked.
     */
    public void prepareForNode( NodeModel node )
    {
        eNode = node;
        clearButtons();
        
        if( node != null )
        {
            // Creates the icon collection when missing so the loop below can iterate it.
            if( eNode.style.icons == null )
            {
                eNode.style.initIcons();
            }

            for( String icon : eNode.style.icons )
            {
                // Icons with no button, such as filtered or internal keys, are skipped.
                if( iButtons.get( icon ) != null )
                {
                    iButtons.get( icon ).setChecked( true );
                }
            }

            // Task priority and progress are shown as their marker buttons even when they are not
            // stored as icons.
            if( node.hasTask() )
            {
                Integer priority = node.getTask().getPriority();
                
                if( priority != null
                        && iButtons.containsKey( TaskModel
                                .getPriorityMarker( priority ) ) )
                {
                    ToggleButton button = iButtons.get( TaskModel
                            .getPriorityMarker( priority ) );
                    if( button != null )
                    {
                        button.setChecked( true );
                    }
                    
                }
                
                Integer percent = node.getTask().getProgress();
                if( percent != null
                        && iButtons.containsKey( TaskModel
                                .getPercentageMarker( percent ) ) )
                {
                    ToggleButton button = iButtons.get( TaskModel
                            .getPercentageMarker( percent ) );
                    if( button != null )
                    {
                        button.setChecked( true );
                    }
                }
            }
        }
    }
    
    private void clearButtons()
    {
        for( ToggleButton button : iButtons.values() )
        {
            button.setChecked( false );
        }
    }
    
    /**
     * Dismisses the dialog, if it exists, when the owner shuts down.
     */
    public void cleanUp()
    {
        if( getDialog() != null )
        {
            getDialog().dismiss();
        }
    }
    
    public Dialog getDialog()
    {
        return dialog;
    }
    
    /**
     * Runs after the toggle has changed; when a priority or percentage marker is clicked, it
     * unchecks another checked marker of the same family, so at most one of each stays on.
     */
    private void taskCheck( View v )
    {
        String tag = (String)v.getTag();
        if( tag != null && tag.startsWith( "task" ) )
        {
            for( String k : iButtons.keySet() )
            {
                ToggleButton b = iButtons.get( k );
                String bTag = (String)b.getTag();
                // Other task markers are compared only when already checked; the first one of the
                // same family is unchecked and the search stops.
                if( bTag != null && !bTag.equals( tag )
                        && bTag.startsWith( "task" ) && b.isChecked() )
                {
                    if( bTag.startsWith( "task_percentage" )
                            && tag.startsWith( "task_percentage" ) )
                    {
                        b.setChecked( false );
                        return;
                    }
                    else if( bTag.startsWith( "task_priority" )
                            && tag.startsWith( "task_priority" ) )
                    {
                        b.setChecked( false );
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * Every callback does nothing and getContext returns null; the job's outcome is ignored.
     */
    private class EmptyUpdateTaskUiCallback implements UpdateTaskUiCallback
    {
        
        @Override
        public void onUpdateTaskSuccess( UpdateTaskJob payload )
        {

        }
        
        @Override
        public void onUpdateTaskFailure( UpdateTaskJob payload )
        {

        }
        
        @Override
        public void onJobComplete( Job source )
        {

        }
        
        @Override
        public void onJobBegin( Job source )
        {
            
        }
        
        @Override
        public void sendToForeground( Job job )
        {

        }
        
        @Override
        public void sendToBackground( Job job )
        {

        }
        
        @Override
        public Context getContext()
        {
            return null;
        }
        
        @Override
        public void getTaskDtoChanges( TasksDto taskDto )
        {

        }
    }
}
