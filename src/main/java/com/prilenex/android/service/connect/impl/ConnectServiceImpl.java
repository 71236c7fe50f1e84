/*
 * Implements the connect service by turning each public call into an ApiRequest from
 * RequestBuilder and handing it to ApiDispatcher together with a per-call processor object that
 * receives the response events. Processors decode successful bodies with JsonMapper into ItemDto
 * values and translate failures, often numeric error codes sent as the response body, into
 * specific callback methods. Connection problems and timeouts go through shared outer methods that
 * notify the caller's callback and, when one is set, the service status listener. Login state
 * lives in SessionManager: setUser stores credentials, and getReady starts a login only when
 * credentials exist.
 */
package com.prilenex.android.service.connect.impl;

import com.google.inject.Inject;
import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.service.api.impl.ApiGateway;
import com.prilenex.android.service.api.impl.ApiResponse;
import com.prilenex.android.service.connect.ApiDispatcher;
import com.prilenex.android.service.connect.ApiRequest;
import com.prilenex.android.service.connect.ConnectService;
import com.prilenex.android.service.connect.EventCallback;
import com.prilenex.android.service.connect.RequestBuilder;
import com.prilenex.android.service.connect.SessionManager;
import com.prilenex.android.service.connect.UserCredentials;
import com.prilenex.android.service.connect.dto.ItemDto;
import com.prilenex.android.service.connect.dto.JsonMapper;
import com.prilenex.android.util.Logger;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ConnectServiceImpl implements ConnectService {
    final RequestBuilder requestBuilder;
    final JsonMapper jsonMapper;
    final ApiDispatcher dispatcher;
    final SessionManager sessionManager;
    /**
     * Optional listener for service-level events; it stays null until setServiceStatusListener is
     * called, and every use null-checks it. It holds one listener, so a later call replaces the
     * earlier one.
     */
    private UriOperator.ServiceStatusListener serviceListener;

    /**
     * Guice supplies every collaborator; the stored fields are final, so the wiring is fixed for
     * the life of this object.
     */
    @Inject
    public ConnectServiceImpl(ApiGateway apiGateway, RequestBuilder requestBuilder, JsonMapper jsonMapper, ApiDispatcher dispatcher, SessionManager sessionManager) {
        this.requestBuilder = requestBuilder;
        this.jsonMapper = jsonMapper;
        this.dispatcher = dispatcher;
        this.sessionManager = sessionManager;
    }

    /**
     * Builds a folder-item request, and GetItemProcessor decodes the reply with getItems, so the
     * caller receives a list of ItemDto through onGet.
     */
    public void get(String id, GetCallback callback) {
        ApiRequest itemRequest = requestBuilder.getFolderItem(id);
        dispatcher.dispatch(itemRequest, new GetItemProcessor(callback));
    }

    @Override
    public void getItem(String itemId, GetCallback callback) {
        // The request targets a single item, but the reply still goes through GetItemProcessor, so
        // the caller gets a list from onGet and the same error-code mapping as get.
        ApiRequest itemRequest = requestBuilder.getSingleItem(itemId);
        dispatcher.dispatch(itemRequest, new GetItemProcessor(callback));
    }

    /**
     * The callback is final so the anonymous progress adapter can capture it. The adapter is
     * attached before dispatch so progress reported while the download streams into outputStream
     * reaches the callback. On success the raw ApiResponse is handed over undecoded.
     */
    public void getFile(String fileId, final GetFileCallback callback, OutputStream outputStream) {
        ApiRequest itemRequest = requestBuilder.getItemContents(fileId, outputStream);
        itemRequest.setProgressCallback(new ApiRequest.ProgressCallback() {
            public void onProgress(long current, long total) {
                callback.onProgress(current, total);
            }
        });
        dispatcher.dispatch(itemRequest, new GetFileProcessor(callback));
    }

    /**
     * Progress is forwarded the same way as in getFile; on success the response body is decoded
     * into the created ItemDto.
     */
    public void putFile(String parentId, File file, String name, final PutFileCallback callback) {
        ApiRequest itemRequest = requestBuilder.createFile(parentId, file, name);
        itemRequest.setProgressCallback(new ApiRequest.ProgressCallback() {
            public void onProgress(long current, long total) {
                callback.onProgress(current, total);
            }
        });
        dispatcher.dispatch(itemRequest, new PutFileProcessor(callback));
    }

    /**
     * A failed request is reported as onCreateFolder(null), so callers must treat a null folder as
     * failure.
     */
    public void createFolder(String parentId, String name, CreateFolderCallback callback) {
        ApiRequest itemRequest = requestBuilder.createFolder(parentId, name);
        dispatcher.dispatch(itemRequest, new CreateFolderProcessor(callback));
    }

    /**
     * Success and failure both call onDeleteItem with the raw response, so the callback must
     * inspect the response itself to tell them apart.
     */
    public void deleteItem(String itemId, DeleteItemCallback callback) {
        ApiRequest deleteRequest = requestBuilder.deleteItem(itemId);
        dispatcher.dispatch(deleteRequest, new DeleteItemProcessor(callback));
    }

    /**
     * Unlike putFile, no progress adapter is attached here; a failure passes the numeric response
     * code rather than the body.
     */
    public void updateFile(String fileId, File file, UpdateFileCallback callback) {
        ApiRequest itemRequest = requestBuilder.updateFile(fileId, file);
        dispatcher.dispatch(itemRequest, new UpdateFileProcessor(callback));
    }

    /**
     * The processor accepts only folder items; any other type makes it throw instead of calling
     * back.
     */
    @Override
    public void getAccounts(GetAccountsCallback callback) {
        ApiRequest request = requestBuilder.getAccounts();
        dispatcher.dispatch(request, new GetAccountsProcessor(callback));
    }

    @Override
    public void rename(String itemId, String newName, RenameCallback callback) {
        ApiRequest request = requestBuilder.renameItem(itemId, newName);
        dispatcher.dispatch(request, new RenameProcessor(callback));
    }

    /**
     * A failure hands the raw response body to the callback unparsed.
     */
    @Override
    public void deprecatedCheckin(String fileId, DeprecatedCheckinCallback callback) {
        ApiRequest request = requestBuilder.deprecatedCheckin(fileId);
        dispatcher.dispatch(request, new DeprecatedCheckinProcessor(callback));
    }

    @Override
    public void deprecatedCheckout(String fileId, DeprecatedCheckoutCallback callback) {
        ApiRequest request = requestBuilder.deprecatedCheckout(fileId);
        dispatcher.dispatch(request, new DeprecatedCheckoutProcessor(callback));
    }

    /**
     * The checkout token is put into the request; a body of 2016 on failure is reported as
     * onFailureInvalidCheckoutToken.
     */
    public void checkin(String fileId, String checkoutToken, CheckinCallback callback) {
        ApiRequest request = requestBuilder.checkin(fileId, checkoutToken);
        dispatcher.dispatch(request, new CheckinProcessor(callback));
    }

    /**
     * A failure body of 2006 is reported as onFailureAlreadyCheckedOut; every other failure passes
     * the body on.
     */
    public void checkout(String fileId, long version, CheckoutCallback callback) {
        ApiRequest request = requestBuilder.checkout(fileId, version);
        dispatcher.dispatch(request, new CheckoutProcessor(callback));
    }

    @Override
    public void discardCheckout(String fileId, DiscardCheckoutCallback callback) {
        ApiRequest request = requestBuilder.discardCheckout(fileId);
        dispatcher.dispatch(request, new DiscardCheckoutProcessor(callback));
    }

    /**
     * The token goes both into the request and into the processor, which compares it with the
     * checkout token of the returned file.
     */
    @Override
    public void verifyCheckout(String fileId, String token, VerifyCheckoutCallback callback) {
        ApiRequest request = requestBuilder.verifyCheckout(fileId, token);
        dispatcher.dispatch(request, new VerifyCheckoutProcessor(callback, token));
    }

    /**
     * addTags and removeTags share SetTagsProcessor, so both report success the same way and pass
     * the failure body on as text.
     */
    @Override
    public void addTags(String fileId, List<String> tags, SetTagsCallback callback) {
        ApiRequest request = requestBuilder.addTags(fileId, tags);
        dispatcher.dispatch(request, new SetTagsProcessor(callback));
    }

    @Override
    public void removeTags(String fileId, List<String> tags, SetTagsCallback callback) {
        ApiRequest request = requestBuilder.removeTags(fileId, tags);
        dispatcher.dispatch(request, new SetTagsProcessor(callback));
    }

    /**
     * The processor maps the numeric error codes listed in SignupProcessor to specific failure
     * callbacks.
     */
    @Override
    public void signUp(String firstName, String lastName, String password, String email, String ipAddress, String locale, SignupCallback callback) {
        ApiRequest request = requestBuilder.signUp(firstName, lastName, password, email, ipAddress, locale);
        dispatcher.dispatch(request, new SignupProcessor(callback));
    }

    /**
     * The login callback is registered on the dispatcher before the credentials are stored in the
     * session manager.
     */
    @Override
    public void setUser(UserCredentials user, SessionManager.LoginCallback loginCallback) {
        dispatcher.setLoginCallback(loginCallback);
        sessionManager.setUser(user);
    }

    /**
     * Without stored credentials the callback hears onLoginCredentialsRequired at once and no
     * login is attempted; otherwise the login result reaches it through OnLoginCallbackWrapper.
     */
    public void getReady(UriOperator.GetReadyCallback callback) {
        if (sessionManager.hasUserCredentials()) {
            sessionManager.login(new OnLoginCallbackWrapper(callback), dispatcher);
        } else {
            callback.onLoginCredentialsRequired();
        }
    }

    /**
     * Returns null in every case.
     */
    @Override
    public String getSessionOwner() {
        return null;
    }

    @Override
    public void logout() {
        // The dispatcher is passed along so the session manager can carry out the logout through
        // it.
        sessionManager.logout(dispatcher);
    }

    @Override
    public JSONObject getAuthenticatedUserEntity() {
        return sessionManager.getUserEntity();
    }

    @Override
    public void setServiceStatusListener(UriOperator.ServiceStatusListener listener) {
        this.serviceListener = listener;
    }

    /**
     * The caller's callback always hears onNetworkFailure first; the listener, if set, hears
     * onServiceLost after it.
     */
    protected void onConnectionLost(EventCallback callback) {
        callback.onNetworkFailure();
        if (serviceListener != null) {
            serviceListener.onServiceLost();
        }
    }

    /**
     * Because this first calls onConnectionLost, a timeout gives the callback onNetworkFailure and
     * the listener onServiceLost followed by onNetworkTimeout.
     */
    protected void onHttpTimeout(EventCallback callback) {
        onConnectionLost(callback);
        if (serviceListener != null) {
            serviceListener.onNetworkTimeout();
        }
    }

    @Override
    public UserCredentials getUser() {
        return sessionManager.getUser();
    }

    @Override
    public String getEnvironmentUrl() {
        // The URL is read from the dispatcher's gateway on every call, so it follows whatever API
        // location the gateway currently holds.
        return dispatcher.getApiGateway().getApiLocation().getUrl();
    }

    @Override
    public String getPresentableEnvironmentUrl() {
        return dispatcher.getApiGateway().getApiLocation().getPresentableUrl();
    }

    /**
     * Inner, non-static base for the request processors, so each subclass can reach jsonMapper,
     * sessionManager, dispatcher and the outer connection handlers; it holds the caller's callback
     * typed to the operation.
     */
    protected abstract class BaseProcessor<T extends EventCallback> implements ApiGateway.RequestEvents {
        protected final T callback;

        public BaseProcessor(T callback) {
            this.callback = callback;
        }

        /**
         * This overload takes an ApiResponse and does nothing; the subclasses handle timeouts in
         * their own no-argument onHttpTimeout.
         */
        void onHttpTimeout(ApiResponse apiResponse) {
        }

        /**
         * Shared by every processor: a stale session is logged and killed through the dispatcher,
         * and the operation's callback is not called.
         */
        public void onSessionExpired() {
            Logger.log("ConnectService", "Caught stale session, logging out..");
            sessionManager.killSession(dispatcher);
        }
    }

    /**
     * Adapts SessionManager login results to the GetReadyCallback passed to getReady, collapsing
     * several outcomes onto fewer callback methods.
     */
    private class OnLoginCallbackWrapper implements SessionManager.LoginCallback {
        private final UriOperator.GetReadyCallback callback;

        public OnLoginCallbackWrapper(UriOperator.GetReadyCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(String userId) {
            // The caller is told of success before the service listener hears that the service
            // started. The userId argument is not passed on.
            callback.onSuccess();
            if (serviceListener != null) {
                serviceListener.onServiceStarted();
            }
        }

        @Override
        public void onNetworkError() {
            // Network errors and missing network both surface to the caller as onNoNetwork.
            callback.onNoNetwork();
        }

        @Override
        public void onNoNetwork() {
            callback.onNoNetwork();
        }

        @Override
        public void onFail(String failureMsg) {
            // The failure message is dropped; the caller only learns that login failed.
            callback.onLoginFail();
        }

        @Override
        public void onNoUserCredentials() {
            callback.onLoginCredentialsRequired();
        }
    }

    protected class GetFileProcessor extends BaseProcessor<GetFileCallback> implements ApiGateway.RequestEvents {

        public GetFileProcessor(GetFileCallback callback) {
            super(callback);
        }

        public void onSuccess(ApiResponse apiResponse) {
            callback.onGetFile(apiResponse);
        }

        public void onFailure(ApiResponse apiResponse) {
            // A response code of 400 is reported as onFailureFileNotFound; any other code, for
            // example 500, gives the plain onFailure.
            if (apiResponse.getResponseCode() == 400) {
                callback.onFailureFileNotFound();
            } else {
                callback.onFailure();
            }
        }

        public void onConnectionProblem(ApiResponse apiResponse) {
            // No method of this name is declared in the inner class, so the unqualified call
            // reaches the outer onConnectionLost.
            onConnectionLost(callback);
        }

        public void onHttpTimeout() {
            // Qualified with ConnectServiceImpl.this because the inner class declares
            // onHttpTimeout too, and that name would otherwise hide the outer method whatever its
            // parameters.
            ConnectServiceImpl.this.onHttpTimeout(callback);
        }

        public void onComplete() {
        }
    }

    protected class GetSingleItemProcessor extends BaseProcessor<GetItemCallback> implements ApiGateway.RequestEvents {

        public GetSingleItemProcessor(GetItemCallback callback) {
            super(callback);
        }

        public void onSuccess(ApiResponse apiResponse) {
            // If decoding or the callback throws, the exception is logged and no further callback
            // method runs for this response.
            try {
                ItemDto item = jsonMapper.getItem(apiResponse.getResponseBody());
                callback.onGet(item);
            } catch (Exception ex) {
                Logger.log("Decode item", "Exception", ex);
            }
        }

        public void onFailure(ApiResponse apiResponse) {
            callback.onFailure();
        }

        public void onConnectionProblem(ApiResponse apiResponse) {
            onConnectionLost(callback);
        }

        public void onHttpTimeout() {
            ConnectServiceImpl.this.onHttpTimeout(callback);
        }

        public void onComplete() {
        }
    }

    protected class GetItemProcessor extends BaseProcessor<GetCallback> implements ApiGateway.RequestEvents {

        public GetItemProcessor(GetCallback callback) {
            super(callback);
        }

        public void onSuccess(ApiResponse apiResponse) {
            // Decoded with getItems, so even a single-item request is reported as a list.
            List<ItemDto> result = jsonMapper.getItems(apiResponse.getResponseBody());
            callback.onGet(result);
        }

        public void onFailure(ApiResponse apiResponse) {
            // The body is expected to hold a numeric error code; new Integer also throws
            // NumberFormatException for a null body, which the catch below turns into onFailure.
            String responseValue = apiResponse.getResponseBody();
            try {
                Integer value = new Integer(responseValue);
                // The body is not trimmed here: "2005" gives onItemNotFound, but "2005\n" fails to
                // parse and ends in onFailure.
                switch (value) {
                    case 2009:
                        Logger.log("HTTP ALERT", "2009 (Permission denied) just triggered");
                        callback.onPermissionDenied();
                        break;
                    case 2005:
                        Logger.log("HTTP ALERT", "2005 (Item not found) just triggered");
                        callback.onItemNotFound();
                        break;
                    default:
                        callback.onFailure();
                        break;
                }
            } catch (NumberFormatException ex) {
                // not a numeric error code
                Logger.log("HTTP ALERT", "Unparseable response", ex);
                callback.onFailure();
            }
        }

        public void onConnectionProblem(ApiResponse apiResponse) {
            onConnectionLost(callback);
        }

        public void onHttpTimeout() {
            ConnectServiceImpl.this.onHttpTimeout(callback);
        }

        public void onComplete() {
        }
    }

    protected class PutFileProcessor extends BaseProcessor<PutFileCallback> implements ApiGateway.RequestEvents {

        public PutFileProcessor(PutFileCallback callback) {
            super(callback);
        }

        public void onSuccess(ApiResponse apiResponse) {
            ItemDto item = jsonMapper.getItem(apiResponse.getResponseBody());
            callback.onPutFile(item);
        }

        public void onFailure(ApiResponse apiResponse) {

            try {
                // The body is trimmed before parsing, so "2005\n" still counts as 2005 and becomes
                // onParentNotFound; non-numeric bodies become onFailure.
                int responseCode = new Integer(apiResponse.getResponseBody().trim()).intValue();
                switch (responseCode) {
                    case 2005:
                        callback.onParentNotFound();
                        break;
                    default:
                        callback.onFailure();
                        break;
                }

            } catch (NumberFormatException ex) {
                callback.onFailure();
            }
        }

        public void onConnectionProblem(ApiResponse apiResponse) {
            onConnectionLost(callback);
        }

        public void onHttpTimeout() {
            ConnectServiceImpl.this.onHttpTimeout(callback);
        }

        public void onComplete() {
        }
    }

    protected class CreateFolderProcessor extends BaseProcessor<CreateFolderCallback> implements ApiGateway.RequestEvents {

        public CreateFolderProcessor(CreateFolderCallback callback) {
            super(callback);
        }

        public void onSuccess(ApiResponse apiResponse) {
            ItemDto folder = jsonMapper.getItem(apiResponse.getResponseBody());
            callback.onCreateFolder(folder);
        }

        public void onFailure(ApiResponse apiResponse) {
            // Failure is signalled by a null folder rather than a separate failure method.
            callback.onCreateFolder(null);
        }

        public void onConnectionProblem(ApiResponse apiResponse) {
            onConnectionLost(callback);
        }

        public void onHttpTimeout() {
            ConnectServiceImpl.this.onHttpTimeout(callback);
        }

        public void onComplete() {
        }
    }

    protected class DeleteItemProcessor extends BaseProcessor<DeleteItemCallback> implements ApiGateway.RequestEvents {

        public DeleteItemProcessor(DeleteItemCallback callback) {
            super(callback);
        }

        public void onSuccess(ApiResponse apiResponse) {
            callback.onDeleteItem(apiResponse);
        }

        public void onFailure(ApiResponse apiResponse) {
            callback.onDeleteItem(apiResponse);
        }

        public void onConnectionProblem(ApiResponse apiResponse) {
            onConnectionLost(callback);
        }

        public void onHttpTimeout() {
            ConnectServiceImpl.this.onHttpTimeout(callback);
        }

        public void onComplete() {
        }
    }

    protected class DeprecatedCheckinProcessor extends BaseProcessor<DeprecatedCheckinCallback> implements ApiGateway.RequestEvents {

        public DeprecatedCheckinProcessor(DeprecatedCheckinCallback callback) {
            super(callback);
        }

        public void onSuccess(ApiResponse apiResponse) {
            ItemDto file = jsonMapper.getItem(apiResponse.getResponseBody());
            callback.onCheckin(file);
        }

        public void onFailure(ApiResponse apiResponse) {
            callback.onFailure(apiResponse.getResponseBody());
        }

        public void onConnectionProblem(ApiResponse apiResponse) {
            onConnectionLost(callback);
        }

        public void onHttpTimeout() {
            ConnectServiceImpl.this.onHttpTimeout(callback);
        }

        public void onComplete() {
        }
    }

    protected class DeprecatedCheckoutProcessor extends BaseProcessor<DeprecatedCheckoutCallback> implements ApiGateway.RequestEvents {

        public DeprecatedCheckoutProcessor(DeprecatedCheckoutCallback callback) {
            super(callback);
        }

        public void onSuccess(ApiResponse apiResponse) {
            ItemDto file = jsonMapper.getItem(apiResponse.getResponseBody());
            callback.onCheckout(file);
        }

        public void onFailure(ApiResponse apiResponse) {
            callback.onFailure(apiResponse.getResponseBody());
        }

        public void onConnectionProblem(ApiResponse apiResponse) {
            onConnectionLost(callback);
        }

        public void onHttpTimeout() {
            ConnectServiceImpl.this.onHttpTimeout(callback);
        }

        public void onComplete() {
        }
    }

    protected class UpdateFileProcessor extends BaseProcessor<UpdateFileCallback> implements ApiGateway.RequestEvents {

        public UpdateFileProcessor(UpdateFileCallback callback) {
            super(callback);
        }

        public void onSuccess(ApiResponse apiResponse) {
            ItemDto item = jsonMapper.getItem(apiResponse.getResponseBody());
            callback.onUpdateFile(item);
        }

        public void onFailure(ApiResponse apiResponse) {
            // The callback receives the numeric response code, not the body.
            callback.onFailure(apiResponse.getResponseCode());
        }

        public void onConnectionProblem(ApiResponse apiResponse) {
            onConnectionLost(callback);
        }

        public void onHttpTimeout() {
            ConnectServiceImpl.this.onHttpTimeout(callback);
        }

        public void onComplete() {
        }
    }

    protected class GetAccountsProcessor extends BaseProcessor<GetAccountsCallback> implements ApiGateway.RequestEvents {

        public GetAccountsProcessor(GetAccountsCallback callback) {
            super(callback);
        }

        public void onSuccess(ApiResponse apiResponse) {
            // The accounts are taken from the decoded items, which must all be folders.
            List<ItemDto> items = jsonMapper.getItems(apiResponse.getResponseBody());

            List<ItemDto> accounts = new ArrayList<ItemDto>();
            // The type check ignores case, so "Folder" and "FOLDER" are accepted. With items of
            // type folder then file, the first is added and the second throws, so onGetAccounts is
            // never called.
            for (ItemDto item : items) {
                if (item.getType().equalsIgnoreCase("folder")) {
                    accounts.add(item);
                } else {
                    throw new RuntimeException("Item is not a folder...");
                }
            }

            callback.onGetAccounts(accounts);
        }

        public void onFailure(ApiResponse apiResponse) {
            // A request failure is reported to this callback as a network failure.
            callback.onNetworkFailure();
        }

        public void onConnectionProblem(ApiResponse apiResponse) {
            onConnectionLost(callback);
        }

        public void onHttpTimeout() {
            ConnectServiceImpl.this.onHttpTimeout(callback);
        }

        public void onComplete() {
        }
    }

    protected class RenameProcessor extends BaseProcessor<RenameCallback> implements ApiGateway.RequestEvents {

        public RenameProcessor(RenameCallback callback) {
            super(callback);
        }

        public void onSuccess(ApiResponse apiResponse) {
            ItemDto item = jsonMapper.getItem(apiResponse.getResponseBody());
            callback.onRename(item);
        }

        public void onFailure(ApiResponse apiResponse) {
            callback.onFailure();
        }

        public void onConnectionProblem(ApiResponse apiResponse) {
            onConnectionLost(callback);
        }

        public void onHttpTimeout() {
            ConnectServiceImpl.this.onHttpTimeout(callback);
        }

        public void onComplete() {
        }
    }

    protected class SetTagsProcessor extends BaseProcessor<SetTagsCallback> implements ApiGateway.RequestEvents {

        public SetTagsProcessor(SetTagsCallback callback) {
            super(callback);
        }

        public void onSuccess(ApiResponse apiResponse) {
            // Success carries no decoded data; the callback is always given null.
            callback.onSetTags(null);
        }

        public void onFailure(ApiResponse apiResponse) {
            // The raw body is passed on as the failure text.
            callback.onFailure(apiResponse.getResponseBody());
        }

        public void onConnectionProblem(ApiResponse apiResponse) {
            onConnectionLost(callback);
        }

        public void onHttpTimeout() {
            ConnectServiceImpl.this.onHttpTimeout(callback);
        }

        public void onComplete() {
        }
    }

    protected class SignupProcessor extends BaseProcessor<SignupCallback> implements ApiGateway.RequestEvents {

        public SignupProcessor(SignupCallback callback) {
            super(callback);
        }

        public void onSuccess(ApiResponse apiResponse) {
            callback.onSuccess(apiResponse.getResponseBody());
        }

        public void onFailure(ApiResponse apiResponse) {
            // The body is parsed as a numeric error code; non-numeric bodies skip the switch and
            // go to onFailure with the text.
            String response = apiResponse.getResponseBody();

            try {
                Integer number = new Integer(response);
                switch (number) {
                    case 10001:
                        callback.onFailureEmailAddressInvalid();
                        break;
                    case 10028:
                        callback.onFailureFirstnameMissing();
                        break;
                    case 10029:
                        callback.onFailureLastnameMissing();
                        break;
                    // Both 10043 and 30002 are reported as onFailurePasswordComplexity.
                    case 10043:
                        callback.onFailurePasswordComplexity();
                        break;
                    case 10045:
                        callback.onFailureEmailAdressInUse();
                        break;
                    case 30002:
                        callback.onFailurePasswordComplexity();
                        break;
                    default:
                        // Any unmapped code, for example 10050, is passed on as the raw body
                        // string.
                        callback.onFailure(response);
                        break;
                }
            } catch (NumberFormatException ex) {
                callback.onFailure(response);
            }
        }

        public void onConnectionProblem(ApiResponse apiResponse) {
            onConnectionLost(callback);
        }

        public void onHttpTimeout() {
            ConnectServiceImpl.this.onHttpTimeout(callback);
        }

        public void onComplete() {
        }
    }

    protected class CheckoutProcessor extends BaseProcessor<CheckoutCallback> implements ApiGateway.RequestEvents {

        public CheckoutProcessor(CheckoutCallback callback) {
            super(callback);
        }

        public void onSuccess(ApiResponse apiResponse) {
            ItemDto file = jsonMapper.getItem(apiResponse.getResponseBody());
            callback.onSuccess(file);
        }

        public void onFailure(ApiResponse apiResponse) {
            String body = apiResponse.getResponseBody();
            try {
                // Any exception from parsing is caught and logged, and control falls through to
                // the generic failure below.
                Integer code = new Integer(body);
                switch (code) {
                    case 2006:
                        callback.onFailureAlreadyCheckedOut();
                        // Returns so that the generic onFailure below is skipped; every other
                        // code, and any unparsable body, reaches it.
                        return;
                    default:
                        break;
                }
            } catch (Exception ex) {
                Logger.log("Checkout Exception", "Exception", ex);
            }

            callback.onFailure(body);
        }

        public void onConnectionProblem(ApiResponse apiResponse) {
            onConnectionLost(callback);
        }

        public void onHttpTimeout() {
            ConnectServiceImpl.this.onHttpTimeout(callback);
        }

        public void onComplete() {
        }
    }

    protected class DiscardCheckoutProcessor extends BaseProcessor<DiscardCheckoutCallback> implements ApiGateway.RequestEvents {

        public DiscardCheckoutProcessor(DiscardCheckoutCallback callback) {
            super(callback);
        }

        public void onSuccess(ApiResponse apiResponse) {
            ItemDto file = jsonMapper.getItem(apiResponse.getResponseBody());
            callback.onSuccess(file);
        }

        public void onFailure(ApiResponse apiResponse) {
            callback.onFailure(apiResponse.getResponseBody());
        }

        public void onConnectionProblem(ApiResponse apiResponse) {
            onConnectionLost(callback);
        }

        public void onHttpTimeout() {
            ConnectServiceImpl.this.onHttpTimeout(callback);
        }

        public void onComplete() {
        }
    }

    protected class VerifyCheckoutProcessor extends BaseProcessor<VerifyCheckoutCallback> implements ApiGateway.RequestEvents {
        private final String token;

        public VerifyCheckoutProcessor(VerifyCheckoutCallback callback, String token) {
            super(callback);
            this.token = token;
        }

        /**
         * The outcome depends on the token given to verifyCheckout compared with the checkout
         * token of the returned file.
         */
        public void onSuccess(ApiResponse apiResponse) {
            ItemDto file = jsonMapper.getItem(apiResponse.getResponseBody());

            // A null token is reported as invalid before the file's state is looked at.
            if (token == null) {
                Logger.log("Checkout", "Verify checkout: our own checkout is null..");
                callback.onFailureInvalidToken();
            } else if (file.isCheckedOut()) {
                // Compared ignoring case: token "abc1" matches a file token "ABC1" and gives
                // onSuccess; any other value gives onFailureInvalidToken.
                if (token.equalsIgnoreCase(file.getCheckoutToken())) {
                    callback.onSuccess();
                } else {
                    callback.onFailureInvalidToken();
                }
            } else {
                // The file is not checked out at all, so there is no token to compare.
                callback.onFailureNotCheckedOut();
            }
        }

        public void onFailure(ApiResponse apiResponse) {
            // Whatever the body holds, this ends in onFailure() with no arguments; a non-numeric
            // body is only logged first.
            String value = apiResponse.getResponseBody();
            try {
                Integer code = new Integer(value);
                switch (code) {
                    default:
                        break;
                }
            } catch (Exception ex) {
                Logger.log("Checkout Exception", "Exception", ex);
            }

            callback.onFailure();
        }

        public void onConnectionProblem(ApiResponse apiResponse) {
            onConnectionLost(callback);
        }

        public void onHttpTimeout() {
            ConnectServiceImpl.this.onHttpTimeout(callback);
        }

        public void onComplete() {
        }
    }

    protected class CheckinProcessor extends BaseProcessor<CheckinCallback> implements ApiGateway.RequestEvents {

        public CheckinProcessor(CheckinCallback callback) {
            super(callback);
        }

        public void onSuccess(ApiResponse apiResponse) {
            ItemDto file = jsonMapper.getItem(apiResponse.getResponseBody());
            callback.onSuccess(file);
        }

        public void onFailure(ApiResponse apiResponse) {
            String body = apiResponse.getResponseBody();
            try {
                // A parse exception is caught and logged, so a non-numeric body ends in the
                // generic onFailure.
                Integer code = new Integer(body);
                switch (code) {
                    case 2016:
                        callback.onFailureInvalidCheckoutToken();
                        // Returns so that the generic onFailure is skipped; any other code passes
                        // the raw body to onFailure.
                        return;
                    default:
                        break;
                }
            } catch (Exception ex) {
                Logger.log("Checkout Exception", "Exception", ex);
            }

            callback.onFailure(body);
        }

        public void onConnectionProblem(ApiResponse apiResponse) {
            onConnectionLost(callback);
        }

        public void onHttpTimeout() {
            ConnectServiceImpl.this.onHttpTimeout(callback);
        }

        public void onComplete() {
        }
    }
}
