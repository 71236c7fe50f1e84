/*
 * Base callback that turns each outcome into a string resource id stored in msgFromCallback, for
 * callers to read with getMsgFromCallback. Subclasses override the handlers they need; onGet of a
 * single DTO does nothing here.
 */
package com.prilenex.android.tasks.callback;

import com.prilenex.android.mapping.App;
import com.prilenex.android.tasks.TasksDto;

import java.util.ArrayList;

import net.evvonor.R;

public abstract class TasksCallbackImpl implements TasksCallback {

    App.TasksItemDtoType type = null;
    /**
     * Stays 0 until one of the outcome handlers runs.
     */
    int msgFromCallback;
    /**
     * -1 means no total has been reported through setTotalItems.
     */
    int totalItems = -1;

    public TasksCallbackImpl(App.TasksItemDtoType t) {
        this.type = t;
    }
    
    @Override
    public App.TasksItemDtoType getType() {
        return type;
    }
    
    @Override
    public void setMsgFromCallback(int msg) {
        this.msgFromCallback = msg;
    }
    
    @Override
    public int getMsgFromCallback() {
        return msgFromCallback;
    }
    
    @Override
    public void setTotalItems(int total) {
        this.totalItems = total;
    }
    
    @Override
    public int getTotalItems() {
        return totalItems;
    }
    
    @Override
    public void onGet(TasksDto tasksDto) {
        
    }    
    
    @Override
    public void onGet(ArrayList<TasksDto> responses) {
        // A list result counts as success, whatever its size.
        msgFromCallback = R.string.send_to_tasks_cbk_success;
    }
    
    @Override
    public void onFailure() {
        msgFromCallback = R.string.send_to_tasks_cbk_fail;        
    }
    
    @Override
    public void onNetworkFailure() {
        msgFromCallback = R.string.send_to_tasks_cbk_connection_fail;        
    }
    
    @Override
    public void onItemNotFound() {
        msgFromCallback = R.string.send_to_tasks_cbk_item_not_found_fail;      
    }

    @Override
    public void onPermissionDenied() {
        msgFromCallback = R.string.send_to_tasks_cbk_permission_denied_fail;      
    }
    
    /**
     * A timeout shares the connection-failure message with onNetworkFailure, so callers cannot
     * tell the two apart from the message.
     */
    public void onHttpTimeout() {
        msgFromCallback = R.string.send_to_tasks_cbk_connection_fail;        
    }
}
