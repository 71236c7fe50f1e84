/*
 * Serves task, project and user data by turning each call into a request from the request builder
 * and sending it through the dispatcher, where a TasksProcessor wrapping the caller's callback
 * handles the reply. The getOne methods also return the matching item from the local cache right
 * away, so the caller gets cached data at once and fresh data later through the callback. Create,
 * update and search calls return nothing and report only through the callback.
 */
package com.prilenex.android.tasks;

import com.prilenex.android.manager.uri.UriContextManager;
import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.manager.uri.UriTasksService;
import com.prilenex.android.mapping.App;
import com.prilenex.android.service.api.impl.ApiGateway;
import com.prilenex.android.service.connect.ApiDispatcher;
import com.prilenex.android.service.connect.ApiRequest;
import com.prilenex.android.service.connect.RequestBuilder;
import com.prilenex.android.service.connect.SessionManager;
import com.prilenex.android.service.connect.dto.JsonMapper;
import com.prilenex.android.tasks.callback.TasksCallback;

public class ConnectTasksServiceImpl implements UriTasksService {

    /**
     * Set by the constructor; the request builder and dispatcher are used by every request-sending
     * method.
     */
    ApiDispatcher dispatcher;
    JsonMapper jsonMapper;
    RequestBuilder requestBuilder ;
    SessionManager sessionManager;
    UriContextManager contextManager;
    UriOperator.ServiceStatusListener serviceListener;

    public ConnectTasksServiceImpl( ApiGateway apiGateway,
                                    RequestBuilder requestBuilder,
                                    JsonMapper jsonMapper,
                                    ApiDispatcher dispatcher,
                                    SessionManager sessionManager,
                                    UriContextManager contextManager)
    {
        this.requestBuilder = requestBuilder;
        this.jsonMapper = jsonMapper;
        this.dispatcher = dispatcher;
        this.sessionManager = sessionManager;
        this.contextManager = contextManager;
    }

    @Override
    public TasksDto getOneProject(boolean needFreshDataFromServer, String id, TasksCallback callback) {
        // Only when fresh data is asked for is a request dispatched; its reply goes to the
        // callback while this call continues to the cache lookup.
        if (needFreshDataFromServer) {
            ApiRequest itemRequest = requestBuilder.getOneOrAllTasksItems(App.TasksItemDtoType.PROJECT, id);
            dispatcher.dispatch(itemRequest, new TasksProcessor(callback));
        }
        // The cached item is returned whether or not a request was sent, so it may predate the
        // server reply.
        return TasksUtil.getDtoFromListById(id, TasksUtil.getCacheList(App.TasksItemDtoType.PROJECT));
    }

    @Override
    public TasksDto getOneTask(boolean needFreshDataFromServer, String id, TasksCallback callback) {
        if (needFreshDataFromServer) {
            ApiRequest itemRequest = requestBuilder.getOneOrAllTasksItems(App.TasksItemDtoType.TASK, id);
            dispatcher.dispatch(itemRequest, new TasksProcessor(callback));
        }
        return TasksUtil.getDtoFromListById(id, TasksUtil.getCacheList(App.TasksItemDtoType.TASK));
    }

    @Override
    public TasksDto getOneUser(boolean needFreshDataFromServer, String id, TasksCallback callback) {
        if (needFreshDataFromServer) {
            ApiRequest itemRequest = requestBuilder.getOneOrAllTasksItems(App.TasksItemDtoType.USER, id);
            dispatcher.dispatch(itemRequest, new TasksProcessor(callback));
        }
        return TasksUtil.getDtoFromListById(id, TasksUtil.getCacheList(App.TasksItemDtoType.USER));
    }

    @Override
    public void getDataFromServer(App.TasksItemDtoType type, String id, TasksCallback callback) {
        // Unlike the other methods, this one checks the request builder and throws instead of
        // failing with a null dereference.
        if( null != requestBuilder) {
            ApiRequest itemRequest = requestBuilder.getOneOrAllTasksItems(type, id);
            dispatcher.dispatch(itemRequest, new TasksProcessor(callback));
        } else {
            throw new RuntimeException("Error: Request Builder is null");
        }
    }//getDataFromServer

    @Override
    public void createNewProject(String projectName, TasksCallback callback) {
        // Creation has no cached value to return; success or failure reaches the caller only
        // through the TasksProcessor callback.
        ApiRequest itemRequest = requestBuilder.createOneProject(projectName);
        dispatcher.dispatch(itemRequest, new TasksProcessor(callback));
    }

    @Override
    public void createNewTask(TasksDto taskDto, TasksCallback callback) {
        ApiRequest itemRequest = requestBuilder.createOneTask(taskDto);
        dispatcher.dispatch(itemRequest, new TasksProcessor(callback));
    }

    @Override
    public void updateOneTask(TasksDto taskDto, TasksCallback callback) {
        ApiRequest itemRequest = requestBuilder.updateOneTask(taskDto);
        dispatcher.dispatch(itemRequest, new TasksProcessor(callback));
    }

    @Override
    public void batchedCustomizedTaskSearch(int offset, int limit, String search,
                                                String startDate, int sdtCompareType,
                                                String targetDate, int tdtCompareType,
                                                String creator, String owner, String project,
                                                TasksCallback callback) {
        // All search filters, paging values and date comparison types are passed on unchanged;
        // their meaning is set by the request builder.
        ApiRequest itemRequest = requestBuilder.batchedCustomizedTaskSearch(offset, limit, search, startDate, sdtCompareType, targetDate, tdtCompareType, creator, owner, project);
        dispatcher.dispatch(itemRequest, new TasksProcessor(callback));
    }

}//end ConnectTasksServiceImpl
