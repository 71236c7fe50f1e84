/*
 * Builds one ApiRequest per remote operation without sending it: item browsing and content
 * download, file upload and update, rename, tags, checkout and checkin, folder creation and
 * deletion, login, logout and sign-up, plus task and project requests. The returned requests are
 * what ApiDispatcher.dispatch or dispatchUnsigned takes.
 */
package com.prilenex.android.service.connect;

import com.prilenex.android.mapping.App;
import com.prilenex.android.tasks.TasksDto;

import java.io.File;
import java.io.OutputStream;
import java.util.List;

public interface RequestBuilder {
        ApiRequest getAccounts();

        ApiRequest getFolderItem(String folderId);
        ApiRequest getItemRoot();
        ApiRequest getSingleItem(String itemId);
        /**
         * The output stream travels with the request, matching ApiRequest.getOutputStream, so the
         * downloaded content has somewhere to go.
         */
        ApiRequest getItemContents(String fileId, OutputStream out);

        ApiRequest updateFile(String fileId, File file);
        ApiRequest renameItem(String fileId, String title);

        ApiRequest checkin(String fileId, String checkoutToken);
        /**
         * version is passed through to the checkout request unchanged.
         */
        ApiRequest checkout(String fileId, long version);
        ApiRequest verifyCheckout(String fileId, String checkoutToken);
        ApiRequest discardCheckout(String fileId);
        ApiRequest addTags(String fileId, List<String> tags);
        ApiRequest removeTags(String fileId, List<String> tags);

        ApiRequest deprecatedCheckin(String fileId);
        ApiRequest deprecatedCheckout(String fileId);
        ApiRequest deleteItem(String itemId);
        ApiRequest createFolder(String parentId, String title);
        /**
         * Takes the parent id, the local file and a separate name, so the stored name need not
         * match the local file name.
         */
        ApiRequest createFile(String parentId, File file, String name);

        ApiRequest getLogout();
        ApiRequest getLogin(String username, String password);

        ApiRequest signUp(String firstname, String lastname, String password, String email, String ip, String locale);

        ApiRequest getOneOrAllTasksItems(App.TasksItemDtoType type, String id);
        ApiRequest createOneTask(TasksDto tasksDto);
        ApiRequest updateOneTask(TasksDto tasksDto);

        ApiRequest createOneProject(String name);
        /**
         * offsetCounter and limit page through the results, e.g. offsetCounter 20 with limit 10 asks for the
         * third page of ten.
         */
        ApiRequest batchedCustomizedTaskSearch(int offsetCounter, int limit, String qString, String startDate,
                                               int sdtCompareType, String targetDate, int TdtCompareType, String creatorId, String ownerId, String projectId);
    }
