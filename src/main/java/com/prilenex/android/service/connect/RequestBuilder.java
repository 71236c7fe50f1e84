package com.prilenex.android.service.connect;

import com.prilenex.android.mapping.App;
import com.prilenex.android.tasks.TasksDto;

import java.io.File;
import java.io.OutputStream;
import java.util.List;

/**
 * Each method only builds an ApiRequest; nothing is sent until it is dispatched.
 */
public interface RequestBuilder {
        ApiRequest getAccounts();

        ApiRequest getFolderItem(String folderId);
        ApiRequest getItemRoot();
        ApiRequest getSingleItem(String folderId);
        /**
         * The item's contents are written to out as they arrive.
         */
        ApiRequest getItemContents(String fileId, OutputStream out);

        ApiRequest updateFile(String fileId, File file);
        ApiRequest renameItem(String fileId, String title);

        ApiRequest checkin(String fileId, String viewToken);
        /**
         * duration is passed through to the checkout request unchanged.
         */
        ApiRequest checkout(String fileId, long duration);
        ApiRequest verifyCheckout(String fileId, String viewToken);
        ApiRequest discardCheckout(String fileId);
        ApiRequest addTags(String fileId, List<String> tags);
        ApiRequest removeTags(String fileId, List<String> tags);

        ApiRequest deprecatedCheckin(String fileId);
        ApiRequest deprecatedCheckout(String fileId);
        ApiRequest deleteItem(String itemId);
        ApiRequest createFolder(String parentId, String title);
        ApiRequest createFile(String parentId, File file, String contentType);

        ApiRequest getLogout();
        /**
         * Builds the request that SessionManager uses to start a session.
         */
        ApiRequest getLogin(String token, String office365UserName);

        ApiRequest signUp(String firstname, String lastname, String email, String password, String lang, String timezone);

        ApiRequest getOneOrAllTasksItems(App.TasksItemDtoType type, String token);
        ApiRequest createOneTask(TasksDto tasksDto);
        ApiRequest updateOneTask(TasksDto tasksDto);

        ApiRequest createOneProject(String name);
        /**
         * offset and limit page through the results, e.g. offset 20 with limit 10 asks for the
         * third page of ten.
         */
        ApiRequest batchedCustomizedTaskSearch(int offset, int limit, String token, String name,
                                               int priority, String assignee, int status, String projectId, String fileId, String dueDate);
    }
