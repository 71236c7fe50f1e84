/*
 * Turns API responses into TasksDto records and reports the outcome through a TasksCallback.
 * onSuccess reads the JSON body, takes the first key of the root object as the record type and
 * walks the tree recursively, building slash-separated key paths; fillDto copies primitive values
 * into a record by matching those paths. A type ending in "s" means a list: each array element
 * becomes its own record, which is filtered and sorted before delivery; any other type delivers
 * the single root record. The failure and network events go to the matching callback, apart from
 * session expiry, which is only logged.
 */
package com.prilenex.android.tasks;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.prilenex.android.service.api.impl.ApiGateway;
import com.prilenex.android.service.api.impl.ApiResponse;
import com.prilenex.android.tasks.callback.TasksCallback;
import com.prilenex.android.util.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class TasksProcessor implements ApiGateway.RequestEvents {
    
    private TasksCallback callback;
    
    public TasksProcessor(TasksCallback callback) {
        this.callback = callback;
    }
    
    @Override
    public void onSuccess(ApiResponse response) {
        
        String s = response.getResponseBody().trim();
        // Stays "" when the root is not an object, which doesn't end in "s", so an empty single
        // record is delivered.
        String type = "";
        JsonParser p = new JsonParser();
        JsonElement elem = p.parse(s);
        TasksDto dto = new TasksDto();
        ArrayList<TasksDto> dtoList = new ArrayList<TasksDto>();
        if (elem.isJsonObject()) {
        	// The root object's first key, such as "task" or "projects", names the record type and
        	// selects the single or list path below.
        	type = elem.getAsJsonObject().entrySet().iterator().next().getKey();
        	dto.setType(type);
            // Starting at "/" makes a root key k produce the path "//k", the form fillDto matches
            // against.
            getJsonElements("/", elem, dto, dtoList, type);
        }
        
        // if this request was for multiples of a type and not one, return a list of those
        if ( type.endsWith("s") ) {
            ArrayList<TasksDto> validatedDtoList = new ArrayList<TasksDto>();
            for (TasksDto entry : dtoList) {
                // Drops entries with a blank id or name and project templates; a blank name would
                // also make compareTo throw during the sort below.
                if ((entry != null) && TasksUtil.stringIsOk(entry.getId()) && TasksUtil.stringIsOk(entry.getName())
                        && !entry.getAbstractTemplate()) {
                    validatedDtoList.add(entry);
                }
            }
            Collections.sort(validatedDtoList);
            callback.onGet( validatedDtoList );
        } 

        // otherwise, return just the one object instance
        else {
            // The root record collects every primitive reached outside any array.
            callback.onGet( dto );
        }

    }

    public void getJsonElements(String keyPrefix, JsonElement element, TasksDto dto, ArrayList<TasksDto> list, String type) {
        // Null values contribute nothing and leave the record unchanged.
        if (element.isJsonNull()) { return; }

        if (element.isJsonObject()) {
            Iterator<Map.Entry<String, JsonElement>> it = element.getAsJsonObject().entrySet().iterator();
            Map.Entry<String, JsonElement> entry;
            String key;
            JsonElement value;
            while (it.hasNext()) {
                entry = it.next();
                key = entry.getKey();
                value = entry.getValue();
                // Primitives fill the current record under the path plus "/"; objects and arrays
                // recurse with the key added to the path.
                if (value.isJsonPrimitive()) {
                    fillDto((keyPrefix+"/"), key, value, dto);
                }
                else {
                    getJsonElements((keyPrefix+"/"+key), value, dto, list, type);
                }
            }
        }

        // Array elements keep the array's path rather than adding an index, so items in
        // {"tasks":[{"id":…}]} reach fillDto under "//tasks/". An element that is itself a
        // primitive is neither object nor array and yields an empty record, which the list filter
        // then removes.
        if (element.isJsonArray()) {
            JsonArray jArr = element.getAsJsonArray();
            TasksDto newDto;
            for (JsonElement jel : jArr) {
                newDto = new TasksDto();
                newDto.setType(type);
                getJsonElements(keyPrefix, jel, newDto, list, type);
                // Added after it is filled, so the list keeps the array's order across nested
                // arrays too.
                list.add(newDto);
            }
        }
    }

    private void fillDto(String prefix, String key, JsonElement value, TasksDto dto) {

        // totalItems tally
        if ( prefix.equalsIgnoreCase("//") && key.equalsIgnoreCase("count") ) {
            // Only a "count" key directly under the root reaches here, under the prefix "//".
            callback.setTotalItems( value.getAsInt() );
        }

        // ID, NAME prefixed items
        if (prefix.equalsIgnoreCase("//task/") || prefix.equalsIgnoreCase("//tasks/")
                || prefix.equalsIgnoreCase("//user/") || prefix.equalsIgnoreCase("//users/cohumans/")
                || prefix.equalsIgnoreCase("//users/others/") || prefix.equalsIgnoreCase("//project/")
                || prefix.equalsIgnoreCase("//projects/favorites/")
                || prefix.equalsIgnoreCase("//projects/others/")
                || prefix.equalsIgnoreCase("//projects/templates/")) {
            if (key.equalsIgnoreCase("id")) {
                dto.setId(value.getAsString());
            }
            if (key.equalsIgnoreCase("name")) {
                dto.setName(value.getAsString());
            }
            // These three flags are rewritten on every primitive at an id or name path, so each
            // record ends with the flags of the path it was read from.
            if (prefix.equalsIgnoreCase("//users/cohumans/")) {
                dto.setCohuman(true);
            }
            else {
                dto.setCohuman(false);
            }
            if (prefix.equalsIgnoreCase("//projects/favorites/")) {
                dto.setFavorite(true);
            }
            else {
                dto.setFavorite(false);
            }
            if (prefix.equalsIgnoreCase("//projects/templates/")) {
                dto.setAbstractTemplate(true);
            }
            else {
                dto.setAbstractTemplate(false);
            }
        }

        // OWNER-prefixed ITEMS
        if (prefix.equalsIgnoreCase("//task/owner/") || prefix.equalsIgnoreCase("//tasks/owner/")
                || prefix.equalsIgnoreCase("//project/owner/")) {
            if (key.equalsIgnoreCase("id")) {
                dto.setAssigneeId(value.getAsString());
            }
            if (key.equalsIgnoreCase("name")) {
                dto.setAssigneeName(value.getAsString());
            }
        }

        // PROJECT-prefixed ITEMS
        if (prefix.equalsIgnoreCase("//task/project/") || prefix.equalsIgnoreCase("//tasks/project/")) {
            if (key.equalsIgnoreCase("id")) {
                dto.setContainingProjectId(value.getAsString());
            }
            if (key.equalsIgnoreCase("name")) {
                dto.setContainingProjectName(value.getAsString());
            }
        }

        // TASK-prefixed ITEMS
        if (prefix.equalsIgnoreCase("//task/") || prefix.equalsIgnoreCase("//tasks/")) {
            // The "score" key is stored as priority.
            if (key.equalsIgnoreCase("progress")) {
                dto.setProgress(value.getAsInt());
            }
            if (key.equalsIgnoreCase("score")) {
                dto.setPriority(value.getAsInt());
            }
            if (key.equalsIgnoreCase("start_date")) {
                try {
                    // Parses the API's "yyyy/MM/dd" form and keeps an "MM/dd/yyyy" copy for
                    // display; an unparseable value clears both.
                    Date d = (new SimpleDateFormat("yyyy/MM/dd")).parse(value.getAsString());
                    dto.setStartDate(d);
                    dto.setStartDateAsString((new SimpleDateFormat("MM/dd/yyyy")).format(d));
                } 
                catch (Exception e) {
                    dto.setStartDate(null);
                    dto.setStartDateAsString("");
                }
            }
            if (key.equalsIgnoreCase("target_date")) {
                try {
                    Date d = (new SimpleDateFormat("yyyy/MM/dd")).parse(value.getAsString());
                    dto.setDueDate(d);
                    dto.setDueDateAsString((new SimpleDateFormat("MM/dd/yyyy")).format(d));
                } 
                catch (Exception e) {
                    dto.setDueDate(null);
                    dto.setDueDateAsString("");
                }
            }
        }
    }

    @Override
    public void onFailure(ApiResponse response) {
        String responseValue = response.getResponseBody();
        try {
            // The body is read as a numeric error code; only 2005 and 2009 get their own
            // callbacks, and a non-numeric body falls through to the generic failure.
            Integer error = Integer.valueOf(responseValue);
            switch (error) {
                case 2005: // item not found
                    callback.onItemNotFound();
                    return;
                case 2009: // permission denied
                    callback.onPermissionDenied();
                    return;
            }
        }
        catch (NumberFormatException e) {
        }
        Logger.log("TasksAPI", "Unhandled failure: " + response.getResponseBody());
        callback.onFailure();
    }
    
    @Override
    public void onConnectionProblem(ApiResponse response) {
        Logger.log("TasksAPI", "Connection problem occurred");
        callback.onNetworkFailure();
    }

    @Override
    public void onSessionExpired() {
        // Only logs; the callback is not told.
        Logger.log("TasksProcessor", "Session timeout occcured");
    }
    
    @Override
    public void onHttpTimeout() {
        Logger.log("TasksAPI", "Connection timeout occurred");
        callback.onNetworkFailure();
    }
    
    @Override
    public void onComplete() {
        // nothing to do in this case
    }
    
}
