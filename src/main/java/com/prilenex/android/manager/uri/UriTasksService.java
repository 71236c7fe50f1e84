/*
 * Declares task-related server calls: fetching one task, user or project, fetching data by item
 * type and URL, updating and creating tasks, creating projects, and a paged, filtered, sorted task
 * search. Each method takes a TasksCallback, and the three getOne methods also return a TasksDto
 * directly.
 */
package com.prilenex.android.manager.uri;

import com.prilenex.android.mapping.App;
import com.prilenex.android.tasks.TasksDto;
import com.prilenex.android.tasks.callback.TasksCallback;

public interface UriTasksService {

    /**
     *
     * @param forUpsert  Currently used for upsert query
     * @param query     A full Url for now
     * @param callback
     */
    public TasksDto getOneTask(boolean forUpsert, String query, TasksCallback callback);

    /**
     * Takes the same forUpsert flag and query string as getOneTask.
     */
    public TasksDto getOneUser(boolean forUpsert,  String query, TasksCallback callback);

    public TasksDto getOneProject(boolean forUpsert, String query, TasksCallback callback);

    /**
     * Unlike the getOne methods it returns nothing, so results reach the caller only through the
     * callback.
     */
    public void getDataFromServer(App.TasksItemDtoType type, String url, TasksCallback callback);

    public void updateOneTask(TasksDto task, TasksCallback callback);

    public void createNewTask(TasksDto task, TasksCallback callback);

    public void createNewProject(String projectTitle, TasksCallback tasksCallback);

    public void batchedCustomizedTaskSearch(int prefIndent,
                                       int prefShift,
                                       String root,
                                       String fields,
                                       int page,
                                       String fields0,
                                       int limit,
                                       String operator,
                                       String value,
                                       String sorts,
                                       TasksCallback callback);
}
