/*
 * Defines a service for remote items: session handling, accounts and sign-up, file transfer,
 * folder browsing and edits, tagging, and a checkout and checkin cycle. Every operation returns
 * void and reports through a callback interface declared here, and each of those extends
 * EventCallback, so any of them can also receive onNetworkFailure. checkin and verifyCheckout take
 * a checkout token, while the deprecated checkout pair works from the id alone.
 */
package com.prilenex.android.service.connect;

import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.service.api.impl.ApiResponse;
import com.prilenex.android.service.connect.dto.ItemDto;

import java.io.File;
import java.io.OutputStream;
import java.util.List;

import org.json.JSONObject;

public interface ConnectService {

    String getSessionOwner();
    String getEnvironmentUrl();
    String getPresentableEnvironmentUrl();
    JSONObject getAuthenticatedUserEntity();

    /**
     * The login outcome arrives through SessionManager.LoginCallback, which does not extend
     * EventCallback; it has onNetworkError and onNoNetwork instead of onNetworkFailure.
     */
    void setUser(UserCredentials user, SessionManager.LoginCallback callback);
    UserCredentials getUser();
    void logout();

    void getAccounts(GetAccountsCallback callback);
    void signUp(String firstname, String lastname, String password, String email, String ipAddress, String locale, SignupCallback callback);
    void getReady(UriOperator.GetReadyCallback callback);

    void putFile(String parentId, File file, String name, PutFileCallback callback);
    /**
     * The file content goes to the supplied stream; onGetFile hands back the raw ApiResponse
     * rather than an ItemDto, and onFailureFileNotFound separates a missing id from other
     * failures.
     */
    void getFile(String id, GetFileCallback callback, OutputStream stream);
    void updateFile(String id, File file, UpdateFileCallback callback);
    /**
     * version is the item version, passed through to the checkout request unchanged.
     */
    void checkout(String id, long version, CheckoutCallback callback);
    /**
     * The checkoutToken must match the current checkout. A mismatch calls onFailureInvalidToken, and
     * an item that is not checked out calls onFailureNotCheckedOut.
     */
    void verifyCheckout(String fileId, String checkoutToken, VerifyCheckoutCallback callback);
    void addTags(String id, List<String> tags, SetTagsCallback callback);
    void removeTags(String id, List<String> tags, SetTagsCallback callback);

    /**
     * Unlike checkout and checkin, the deprecated pair takes no version or checkout token.
     */
    void deprecatedCheckout(String id, DeprecatedCheckoutCallback callback);

    void deprecatedCheckin(String id, DeprecatedCheckinCallback callback);

    /**
     * An invalid checkoutToken calls onFailureInvalidCheckoutToken instead of the general onFailure.
     */
    void checkin(String id, String checkoutToken, CheckinCallback callback);
    void discardCheckout(String id, DiscardCheckoutCallback callback);
    /**
     * get lists a folder by its id and getItem looks up one item by its id; both answer through
     * GetCallback with a List of ItemDto.
     */
    void get(String folderId, GetCallback callback);
    void getItem(String itemId, GetCallback callback);
    void createFolder(String parentFolderId, String title, CreateFolderCallback callback);
    void deleteItem(String id, DeleteItemCallback callback);
    void rename(String id, String title, RenameCallback callback);

    void setServiceStatusListener(UriOperator.ServiceStatusListener listener);


    /**
     * onParentNotFound covers a parentId that does not resolve, apart from the general onFailure.
     */
    interface PutFileCallback extends EventCallback {
        void onParentNotFound();
        void onPutFile(ItemDto file);
        void onFailure();
        void onProgress(long numBytes, long totalBytes);
    }

    interface GetFileCallback extends EventCallback {
        void onGetFile(ApiResponse response);
        void onFailure();
        void onFailureFileNotFound();
        void onProgress(long numBytes, long totalBytes);
    }

    interface UpdateFileCallback extends EventCallback {
        void onUpdateFile(ItemDto file);
        void onProgress(long numBytes, long totalBytes);
        /**
         * Unlike the other callbacks, failure here carries an int error code rather than a
         * message.
         */
        void onFailure(int errorCode);
    }

    interface CheckoutCallback extends EventCallback {
        void onSuccess(ItemDto file);
        void onFailure(String message);
        void onFailureAlreadyCheckedOut();
    }

    interface VerifyCheckoutCallback extends EventCallback {
        void onSuccess();
        void onFailure();
        void onFailureInvalidToken();
        void onFailureNotCheckedOut();
    }

    interface CheckinCallback extends EventCallback {
        void onSuccess(ItemDto file);
        void onFailure(String message);
        void onFailureInvalidCheckoutToken();
    }

    interface DiscardCheckoutCallback extends EventCallback {
        void onSuccess(ItemDto file);
        void onFailure(String message);
    }

    interface SetTagsCallback extends EventCallback {
        void onSetTags(ItemDto item);
        void onFailure(String message);
    }

    interface DeprecatedCheckinCallback extends EventCallback {
        void onCheckin(ItemDto file);
        void onFailure(String message);
    }

    interface DeprecatedCheckoutCallback extends EventCallback {
        void onCheckout(ItemDto file);
        void onFailure(String message);
    }

    /**
     * Like DeleteItemCallback, it has no failure method of its own; besides success, only the
     * inherited onNetworkFailure exists on it.
     */
    interface CreateFolderCallback extends EventCallback {
        void onCreateFolder(ItemDto folder);
    }

    interface DeleteItemCallback extends EventCallback {
        void onDeleteItem(ApiResponse response);
    }

    interface GetItemCallback extends EventCallback {
        void onGet(ItemDto item);
        void onFailure();

    }

    /**
     * Besides the general onFailure, a missing folder or item and a denied permission each get
     * their own method.
     */
    interface GetCallback extends EventCallback {
        void onGet(List<ItemDto> items);
        void onFailure();
        void onItemNotFound();
        void onPermissionDenied();
    }

    interface GetAccountsCallback extends EventCallback {
        void onGetAccounts(List<ItemDto> accounts);
    }

    /**
     * Each known sign-up validation error has its own method; any other failure goes to onFailure
     * with the message text.
     */
    interface SignupCallback extends EventCallback {
        void onSuccess(String userId);
        void onFailureEmailAddressInvalid();
        void onFailurePasswordComplexity();
        void onFailureFirstnameMissing();
        void onFailureLastnameMissing();
        void onFailureEmailAdressInUse();
        void onFailure(String messages);
    }

    interface RenameCallback extends EventCallback {
        void onRename(ItemDto item);
        void onFailure();
    }

}
