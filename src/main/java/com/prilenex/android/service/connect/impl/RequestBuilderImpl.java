/*
 * Builds ApiRequest objects for each server operation. Each one starts as a BaseRequest from the
 * injected provider, set to GET with JSON content-type and user-agent headers, and then gets its
 * HTTP method, URL path and JSON parameters. Item operations target paths under /api/items built
 * by getItemUrlBody. Task and project operations POST a JSON envelope of url, type and params to
 * one proxy path, and the envelope names the real call. These methods only build requests; sending
 * and signing are done elsewhere. Every path built here starts with '/', which setUrlBody
 * requires.
 */
package com.prilenex.android.service.connect.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.prilenex.android.mapping.App;
import com.prilenex.android.service.connect.ApiRequest;
import com.prilenex.android.service.connect.ApiRequest.Method;
import com.prilenex.android.service.connect.RequestBuilder;
import com.prilenex.android.tasks.TasksDto;
import com.prilenex.android.util.Logger;

import java.io.File;
import java.io.OutputStream;
import java.util.List;

@Singleton
public class RequestBuilderImpl implements RequestBuilder {
	/**
	 * Source of each new BaseRequest; getBase takes one for every request built.
	 */
	final Provider<BaseRequest> baseProvider;

	@Inject
	public RequestBuilderImpl(Provider<BaseRequest> baseProvider) {
		this.baseProvider = baseProvider;
	}

	@Override
	public ApiRequest getLogin(String user, String password) {
		BaseRequest request = getBase();
		JsonObject params =new JsonObject();
		params.addProperty("user", user);
		params.addProperty("password", password);

		request.setParameters(params);
		request.setMethod(Method.POST_JSON);
		request.setUrlBody("/api/authenticate");
		return request;
	}

	@Override
	public ApiRequest getLogout() {
		BaseRequest request = getBase();
		request.setMethod(Method.DELETE);
		request.setUrlBody("/api/authenticate");
		return request;
	}

	@Override
	public ApiRequest getItemRoot() {
		BaseRequest request = getBase();
		request.setUrlBody(getItemUrlBody(null));
		return request;
	}

	/**
	 * Returns a request listing the items of a folder, or the root items when id is null.
	 * @param id the folder id
	 */
	@Override
	public ApiRequest getFolderItem(String id) {
		BaseRequest request = getBase();
		String urlBody = getItemUrlBody(null);
		// Example: id "7" gives /api/items?parentId=7, while null keeps the bare /api/items, the
		// same request as getItemRoot.
		if (id != null) {
			urlBody = String.format("%s?parentId=%s", getItemUrlBody(null), id);
		}
		request.setUrlBody(urlBody);
		return request;
	}

	@Override
	public ApiRequest getSingleItem(String id) {
		BaseRequest request = getBase();
		String urlBody = getItemUrlBody(id);
		request.setUrlBody(urlBody);
		return request;
	}
	
	@Override
	public ApiRequest getItemContents(String id, OutputStream output) {
		BaseRequest request = getBase();
		// The output stream is set so the response can be streamed; example: id "7" gives
		// /api/items/7/contents.
		request.setUrlBody(getItemUrlBody(id) + "/contents");
		request.setOutputStream(output);
		return request;
	}

	@Override
	public ApiRequest createFile(String parentId, File file, String name) {
		BaseRequest request = getBase();
		// The file is sent with POST_FILE to the collection path along with parentId, type FILE
		// and filename, and the upload name comes from name rather than from the file.
		request.setMethod(Method.POST_FILE);
		request.setUrlBody(getItemUrlBody(null));
		JsonObject params = new JsonObject();
		// Folder id
		params.addProperty("parentId", parentId);
		// The type of the item
		params.addProperty("type", "FILE");
		// The name of the item
		params.addProperty("filename", name);
		request.setParameters(params);
		request.setFile(file);
		return request;
	}

	@Override
	public ApiRequest deprecatedCheckin(String fileId) {
		BaseRequest request = getBase();
		request.setMethod(Method.PUT);
		request.setUrlBody(getItemUrlBody(fileId) + "/wc");
		JsonObject obj = new JsonObject();
		obj.addProperty("createVersion", "false");
		request.setParameters(obj);
		return request;
	}
	
	@Override
	public ApiRequest deprecatedCheckout(String fileId) {
		BaseRequest request = getBase();
		request.setMethod(Method.POST_JSON);
		request.setUrlBody(getItemUrlBody(fileId) + "/wc");
		JsonObject obj = new JsonObject();
		obj.addProperty("createVersion", "false");
		request.setParameters(obj);
		return request;
	}

	@Override
	public ApiRequest addTags(String fileId, List<String> tags) {
		BaseRequest request = getBase();
		request.setMethod(Method.POST_JSON);
		request.setUrlBody(getItemUrlBody(fileId) + "/tags");
		JsonArray obj = new JsonArray();
		// Each tag becomes a JSON string in an array, so [a, b] gives ["a","b"]; an empty list
		// sends [] and a null list throws in this loop.
		for (String t : tags) {
			JsonElement e = new JsonPrimitive(t);
			obj.add(e);
		}
		request.setParameters(obj);
		return request;
	}

	@Override
	public ApiRequest removeTags(String fileId, List<String> tags) {
		// Reuses the path and array from addTags and only switches the method to PUT.
		BaseRequest request = (BaseRequest) addTags(fileId, tags);
		request.setMethod(Method.PUT);
		return request;
	}

	@Override
	public ApiRequest signUp(String firstname, String lastname, String password,
			String email, String ip, String locale) {
		BaseRequest request = getBase();
		request.setMethod(Method.POST_JSON);
		request.setUrlBody("/admin/account");
		JsonObject obj = new JsonObject();
		obj.addProperty("firstName", firstname);
		obj.addProperty("lastName", lastname);
		obj.addProperty("emailAddress", email);
		obj.addProperty("password", password);
		obj.addProperty("ipAddress", ip);
		obj.addProperty("locale", locale);
		// acceptedTerms is always sent as boolean true; every other field is sent as a string.
		obj.addProperty("acceptedTerms", true);
		request.setParameters(obj);
		return request;
	}

	@Override
	public ApiRequest createFolder(String parentId, String name) {
		BaseRequest request = getBase();
		// Uses POST_PARAMETERS rather than POST_JSON, and sends the name under "name" where
		// createFile uses "filename".
		request.setMethod(Method.POST_PARAMETERS);
		request.setUrlBody(getItemUrlBody(null));
		JsonObject params = new JsonObject();
		// Parent folder id
		params.addProperty("parentId", parentId);
		// The type of this item (FOLDER for this method)
		params.addProperty("type", "FOLDER");
		// The name of the item
		params.addProperty("name", name);
		request.setParameters(params);
		return request;
	}

	@Override
	public ApiRequest updateFile(String fileId, File file) {
		BaseRequest request = getBase();
		request.setMethod(Method.POST_FILE);
		// We need to append /contents to the file id.
		request.setUrlBody(getItemUrlBody(fileId) + "/contents");
		request.setFile(file);
		JsonObject obj = new JsonObject();
		// file must be non-null, because its name is read here for the filename parameter.
		obj.addProperty("filename", file.getName());
		request.setParameters(obj);
		return request;
	}

	/**
	 * @param id The item id
	 */
	@Override
	public ApiRequest deleteItem(String id) {
		BaseRequest request = getBase();
		request.setMethod(Method.DELETE);
		// Example: id "7" gives DELETE on /api/items/7.
		request.setUrlBody(getItemUrlBody(id));
		return request;
	}

	@Override
	public ApiRequest getAccounts() {
		// Accounts are read from the root item listing, the same request as getFolderItem(null).
		return getFolderItem(null);
	}
	
	@Override
	public ApiRequest renameItem(String id, String newName) {
		BaseRequest request = getBase();
		request.setMethod(Method.PUT);
		request.setUrlBody(getItemUrlBody(id));
		JsonObject obj = new JsonObject();
		// Only the new name goes in the PUT body.
		obj.addProperty("name", newName);
		request.setParameters(obj);
		return request;
	}

	/**
	 * Returns a fresh base request.
	 */
	private BaseRequest getBase() {
		// Every builder starts here, so each request gets GET and both headers before its method
		// is overridden as needed.
		BaseRequest request = baseProvider.get();
		request.setMethod(Method.GET);
		request.addHeader("Content-Type", "application/json");
		request.addHeader("User-Agent", App.getPrilenexUserAgent());
		return request;
	}
	
	private String getItemUrlBody(String id) {
		String url = "/api/items";
		if (id != null) {
			// Example: null gives /api/items and "7" gives /api/items/7.
			url += "/" + id;
		}
		return url;
	}

	/**
	 * Returns a request fetching one tasks item, or all items of the type when id is null.
	 *
	 * @param type the kind of tasks item
	 * @param id the item id, or null for all items
	 * @return ApiRequest request object
	 */
	@Override
	public ApiRequest getOneOrAllTasksItems(App.TasksItemDtoType type, final String id) {

		////// Special case to get the current user id
		// If we want to get the current user, we slightly modify the url (no id)
		String idStr = (id == null) ? "/" + type.lcStrVal+"s" : "/" + type.lcStrVal+"/" + id;

		// For a type whose lcStrVal is "user": a null id gives /users, "42" gives /user/42, and
		// CURRENT_USER in any case gives /user with no id. The CURRENT_USER swap applies only to
		// the USER type.
		String idStrTmp = (type == App.TasksItemDtoType.USER && id != null &&
				id.equalsIgnoreCase("CURRENT_USER")) ? "/" + type.lcStrVal : idStr;

		////// Limit the number of returned objects
		JsonObject tmpParams = new JsonObject();
		// The limit here is the string "100", unlike the numeric limit in the search builder.
		tmpParams.addProperty("limit", "100");

		JsonObject params = new JsonObject();

		// The envelope carries the real path and verb, while the HTTP request itself is a
		// POST_JSON to the proxy path set below.
		params.addProperty("url", idStrTmp);
		params.addProperty("type", "GET");
		params.add("params", tmpParams);

		BaseRequest request = getBase();
		request.setMethod(Method.POST_JSON);
		request.setParameters(params);
		request.setUrlBody("/oauth/cohuman/api");

		return request;
	}

    /**
     * Searches tasks, with both a limit and offset.
     * This goes through the OAuth proxy on the server.
     *
     * @param offsetCounter
     * @param limit
     * @param qString partial (or exact) name
     * @param startDate
     * @param sdtCompareType -1 before, 0 on, 1 after
     * @param targetDate
     * @param TdtCompareType -1 before, 0 on, 1 after
     * @param creatorId
     * @param ownerId
     * @param projectId
     * @return ApiRequest request object
     */
	@Override
	public ApiRequest batchedCustomizedTaskSearch(int offsetCounter, int limit, final String qString, final String startDate, final int sdtCompareType,
			final String targetDate, final int TdtCompareType, final String creatorId,
            final String ownerId, final String projectId) {

        ////// BUILD UP Params for search
        JsonObject tmpParams = new JsonObject();

        // set limits of request
        if (limit >= 0) {
            // A negative limit or offset leaves its key out, while 0 is sent as is.
            tmpParams.addProperty("limit", limit);
        }
        if (offsetCounter >= 0) {
            tmpParams.addProperty("offset", offsetCounter);
        }

        // set partial (or exact) name to search
        if (qString != null && !(qString.trim().equalsIgnoreCase(""))) {
            // Null, empty or whitespace-only names are left out; any other name is sent untrimmed.
            tmpParams.addProperty("name", qString);
        }

        // set creator Id
        if (creatorId != null) {
            tmpParams.addProperty("creatorId", creatorId);
        }

        // set owner Id
        if (ownerId != null) {
            tmpParams.addProperty("ownerId", ownerId);
        }

        // set project Id
        if (projectId != null) {
            tmpParams.addProperty("projectId", projectId);
        }

        // Compare type 0 sends the date as both start_date and start_date_after, and -1 or 1 send
        // one key. Any other value, or a null date, adds nothing. Example: type 1 with date d
        // gives only start_date_after=d.
        if (startDate != null) {
            switch (sdtCompareType) {
            case -1:
                tmpParams.addProperty("start_date_before", startDate);
                break;
            case 0:
                tmpParams.addProperty("start_date", startDate);
                tmpParams.addProperty("start_date_after", startDate);
                break;
            case 1:
                tmpParams.addProperty("start_date_after", startDate);
                break;
            default:
                break;
            }
        }

        if (targetDate != null) {
            // Target date uses the same mapping with target_date keys.
            switch (TdtCompareType) {
            case -1:
                tmpParams.addProperty("target_date_before", targetDate);
                break;
            case 0:
                tmpParams.addProperty("target_date", targetDate);
                tmpParams.addProperty("target_date_after", targetDate);
                break;
            case 1:
                tmpParams.addProperty("target_date_after", targetDate);
                break;
            default:
                break;
            }
        }
        /////// BUILD CALL Object ...
        JsonObject params = new JsonObject();

        // The search always runs as GET /tasks inside the proxy envelope.
        params.addProperty("url", "/tasks");
        params.addProperty("type", "GET");
        params.add("params", tmpParams);

        BaseRequest request = getBase();
        request.setMethod(Method.POST_JSON);
        request.setParameters(params);
        request.setUrlBody("/oauth/cohuman/api");

        return request;
    }
    
	@Override
	public ApiRequest createOneProject(String name) {

		JsonObject innerParams = new JsonObject();
		// Only the name is sent, as POST /project through the proxy.
		innerParams.addProperty("name", name);

		JsonObject params = new JsonObject();
		params.addProperty("url", "/project");
		params.addProperty("type", "POST");
		params.add("params", innerParams);

		BaseRequest request = getBase();
		request.setMethod(Method.POST_JSON);
		request.setParameters(params);
		request.setUrlBody("/oauth/cohuman/api");

		return request;

    }

	@Override
	public ApiRequest createOneTask(TasksDto tasksDto) {

		String rawName = tasksDto.getName();
		String rawContainingProjectId = tasksDto.getContainingProjectId();
		String rawAssigneeId = tasksDto.getAssigneeId();
		String rawStartDate = tasksDto.getStartDateAsString();
		String rawDueDate = tasksDto.getDueDateAsString();
		int rawProgress = tasksDto.getProgress();

		JsonObject innerParams = new JsonObject();
		// name and project_id are always added, even when blank; owner, start and due date are
		// left out when null or blank.
		innerParams.addProperty("name", rawName);
		innerParams.addProperty("project_id", rawContainingProjectId);

		if (rawAssigneeId != null && !(rawAssigneeId.trim().equalsIgnoreCase(""))) {
		    innerParams.addProperty("owner_id", rawAssigneeId);
        }

		if (rawStartDate != null && !(rawStartDate.trim().equalsIgnoreCase(""))) {
			innerParams.addProperty("start_date", rawStartDate);
		}

		if (rawDueDate != null && !(rawDueDate.trim().equalsIgnoreCase(""))) {
			innerParams.addProperty("target_date", rawDueDate);
		}

		// Progress is an int, so it is always sent, including 0.
		innerParams.addProperty("progress", rawProgress);

		JsonObject params = new JsonObject();
		params.addProperty("url", "/task");
		params.addProperty("type", "POST");
		params.add("params", innerParams);

		BaseRequest request = getBase();
		request.setMethod(Method.POST_JSON);
		request.setParameters(params);
		request.setUrlBody("/oauth/cohuman/api");

		return request;
	}

	@Override
	public ApiRequest updateOneTask(TasksDto tasksDto) {

		String rawId = tasksDto.getId();
		String rawName = tasksDto.getName();
		String rawContainingProjectId = tasksDto.getContainingProjectId();
		String rawAssigneeId = tasksDto.getAssigneeId();
		String rawStartDate = tasksDto.getStartDateAsString();
		String rawDueDate = tasksDto.getDueDateAsString();
		int rawProgress = tasksDto.getProgress();

		// If no id or no name in the request, return a null request
		if (rawId == null || rawId.trim().equalsIgnoreCase("") ||
				rawName == null || rawName.trim().equalsIgnoreCase("")) {
			// Callers must handle a null return: a missing or blank id or name yields no request
			// at all.
			return null;
		}

		JsonObject innerParams = new JsonObject();
		// The name is sent on every update, even when it is not among the changed fields.
		innerParams.addProperty("name", rawName);

		// Only the changed fields are sent
		for (TasksDto.Fields field : tasksDto.getChangedFields()) {
			Logger.log("Task Update", "Changed field: " + field.name());
			// A cleared project or assignee is sent as JSON null, while a cleared start or due
			// date is sent as an empty string; enum values not listed here add nothing.
			switch (field) {
				case PROJECT_ID:
					if (rawContainingProjectId != null &&
						!rawContainingProjectId.trim().equalsIgnoreCase("")) {
						innerParams.addProperty("project_id", rawContainingProjectId);
					} else {
						innerParams.add("project_id", new JsonNull());
					}
					break;
				case ASSIGNEE_ID:
					if (rawAssigneeId != null && !(rawAssigneeId.trim().equalsIgnoreCase(""))) {
						innerParams.addProperty("owner_id", rawAssigneeId);
					} else {
						innerParams.add("owner_id", new JsonNull());
					}
					break;
				case START_DATE:
					if (rawStartDate != null && !(rawStartDate.trim().equalsIgnoreCase(""))) {
						innerParams.addProperty("start_date", rawStartDate);
					} else {
						innerParams.addProperty("start_date", "");
					}
					break;
				case DUE_DATE:
					if (rawDueDate != null && !(rawDueDate.trim().equalsIgnoreCase(""))) {
						innerParams.addProperty("target_date", rawDueDate);
					} else {
						innerParams.addProperty("target_date", "");
					}
					break;
				case PROGRESS:
					innerParams.addProperty("progress", rawProgress);
					break;
			}
		}


		JsonObject params = new JsonObject();
		// Example: id "42" gives PUT /task/42 through the proxy.
		params.addProperty("url", "/task/" + rawId);
		params.addProperty("type", "PUT");
		params.add("params", innerParams);

		BaseRequest request = getBase();
		request.setMethod(Method.POST_JSON);
		request.setParameters(params);
		request.setUrlBody("/oauth/cohuman/api");

		return request;
	}

	@Override
	public ApiRequest checkin(String id, String token) {
		BaseRequest request = getBase();
		request.setMethod(Method.PUT);
		request.setUrlBody(getItemUrlBody(id) + "/wc");
		JsonObject obj = new JsonObject();
		obj.addProperty("createVersion", "false");
		// Same as deprecatedCheckin, with checkoutToken added to the body.
		obj.addProperty("checkoutToken", token);
		request.setParameters(obj);
		return request;
	}

	@Override
	public ApiRequest discardCheckout(String id) {
		BaseRequest request = getBase();
		request.setMethod(Method.DELETE);
		// DELETE on /api/items/{id}/wc with no parameters.
		request.setUrlBody(getItemUrlBody(id) + "/wc");
		return request;
	}

	@Override
	public ApiRequest checkout(String id, long version) {
		BaseRequest request = getBase();
		request.setMethod(Method.POST_JSON);
		request.setUrlBody(getItemUrlBody(id) + "/wc");
		JsonObject obj = new JsonObject();
		obj.addProperty("createVersion", "false");
		// syncVersion is sent as a number taken from the long version.
		obj.addProperty("syncVersion", version);
		request.setParameters(obj);
		return request;
	}

	@Override
	public ApiRequest verifyCheckout(String itemId, String token) {
		// Builds the same plain GET as getSingleItem(itemId).
		return getSingleItem(itemId);
	}

}
