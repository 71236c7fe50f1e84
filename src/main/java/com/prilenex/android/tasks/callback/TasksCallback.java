/*
 * Callback for task requests: results arrive through onGet overloads or failure methods, and the
 * outcome is kept as an int message and item total that callers read back afterwards.
 */
package com.prilenex.android.tasks.callback;

import com.prilenex.android.mapping.App;
import com.prilenex.android.service.connect.EventCallback;
import com.prilenex.android.tasks.TasksDto;

import java.util.ArrayList;

public interface TasksCallback extends EventCallback {

    public void onGet(TasksDto tasksDto);
    public void onGet(ArrayList<TasksDto> responses);
    public void setMsgFromCallback(int msg);
    public void setTotalItems(int total);
    public void onFailure();
    public void onItemNotFound();
    public void onPermissionDenied();
    public App.TasksItemDtoType getType();
    public int getTotalItems();
    public int getMsgFromCallback();

}
