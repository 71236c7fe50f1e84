/*
 * Stand-in for Box's content API (v2.0), which cannot be reached here. It answers the calls the
 * served boxjavalibv2 makes for the app, under /2.0 of one host (after any base path of the box.url
 * setting): GET /folders/{id}, GET /folders/{id}/items, POST
 * /folders, PUT and DELETE /folders/{id}, GET, PUT and DELETE /files/{id}, GET
 * /files/{id}/content, POST /files/content (new file) and POST /files/{id}/content (new version). Folders and files are kept in memory under the root
 * folder "0"; replies are the JSON the library parses (typed "file"/"folder" objects, collections
 * with total_count and entries, errors typed "error"). Any "Authorization: Bearer <token>" is
 * accepted as given; a request without one gets 401.
 */
package com.prilenex.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BoxServer extends StubHttp {
    private static final Pattern PATH = Pattern.compile(".*?/2\\.0/(files|folders)(?:/([^/]+))?(/items|/content)?/?");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ssxxx")
            .withZone(ZoneId.systemDefault());

    /** A folder or a file. */
    static class Item {
        String id, type, name, parentId;
        byte[] data = new byte[0];
        long modified = System.currentTimeMillis();
        int sequence;

        boolean folder() {
            return "folder".equals(type);
        }
    }

    final Map<String, Item> items = new LinkedHashMap<>();
    private long nextId = 1000;

    public BoxServer() {
        Item root = new Item();
        root.id = "0";
        root.type = "folder";
        root.name = "All Files";
        items.put(root.id, root);
    }

    @Override
    protected Reply handle(Req req) {
        String auth = req.header("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
            return error(401, "unauthorized", "No access token");
        }
        Matcher m = PATH.matcher(req.path);
        if (!m.matches()) return error(404, "not_found", "No such call: " + req.path);
        boolean files = m.group(1).equals("files");
        String id = m.group(2), sub = m.group(3) == null ? "" : m.group(3);
        if (files && "content".equals(id) && sub.isEmpty()) {
            id = null;
            sub = "/content";
        }
        String call = req.method + " " + m.group(1) + (id == null ? "" : "/{id}") + sub;
        switch (call) {
            case "POST folders": {
                JsonObject body = object(req);
                Item parent = items.get(string(body.getAsJsonObject("parent"), "id"));
                if (parent == null || !parent.folder()) return error(404, "not_found", "Parent folder not found");
                return create("folder", string(body, "name"), parent, null);
            }
            case "POST files/content": {
                Map<String, Part> parts = req.parts();
                JsonObject meta = parts.containsKey("metadata") ? parse(parts.get("metadata").text()) : new JsonObject();
                Part file = parts.get("filename");
                Item parent = items.get(string(meta.getAsJsonObject("parent"), "id"));
                if (file == null) return error(400, "bad_request", "No file part");
                if (parent == null || !parent.folder()) return error(404, "not_found", "Parent folder not found");
                return create("file", string(meta, "name"), parent, file.data);
            }
            default:
                break;
        }
        Item item = id == null ? null : items.get(id);
        if (item == null || item.folder() == files) return error(404, "not_found", "Item not found");
        switch (call) {
            case "GET folders/{id}":
            case "GET files/{id}":
                return Reply.json(200, json(item));
            case "GET folders/{id}/items": {
                List<Item> children = children(item.id);
                int offset = Math.max(0, intParam(req, "offset", 0));
                // The limit is not capped here, while Box allows at most 1000 items per page.
                int limit = Math.max(0, intParam(req, "limit", 100));
                JsonArray entries = new JsonArray();
                for (int i = offset; i < Math.min(children.size(), offset + limit); i++) entries.add(json(children.get(i)));
                JsonObject o = new JsonObject();
                o.addProperty("total_count", children.size());
                o.add("entries", entries);
                o.addProperty("offset", offset);
                o.addProperty("limit", limit);
                return Reply.json(200, o);
            }
            case "GET files/{id}/content":
                return Reply.bytes(200, "application/octet-stream", item.data);
            case "POST files/{id}/content": {
                Part file = req.parts().get("filename");
                if (file == null) return error(400, "bad_request", "No file part");
                item.data = file.data;
                touch(item);
                return Reply.json(201, collection(item));
            }
            case "PUT folders/{id}":
            case "PUT files/{id}": {
                // A body without a name is refused here with 400, while Box leaves any field the
                // body omits unchanged. Only the name is applied; Box's update also takes parent
                // (a move), description and more.
                String name = string(object(req), "name");
                Reply refused = checkName(name, items.get(item.parentId), item);
                if (refused != null) return refused;
                item.name = name;
                touch(item);
                return Reply.json(200, json(item));
            }
            // A folder that still holds items is deleted with all of them here, while Box refuses
            // that with 400 folder_not_empty unless the request asks for recursive=true.
            case "DELETE folders/{id}":
                if (item.id.equals("0")) return error(403, "access_denied_insufficient_permissions", "The root folder stays");
                delete(item.id);
                return Reply.empty(204);
            case "DELETE files/{id}":
                delete(item.id);
                return Reply.empty(204);
            default:
                return error(405, "method_not_allowed", "No such call: " + req.method + " " + req.path);
        }
    }

    private Reply create(String type, String name, Item parent, byte[] data) {
        Reply refused = checkName(name, parent, null);
        if (refused != null) return refused;
        Item item = new Item();
        item.id = String.valueOf(nextId++);
        item.type = type;
        item.name = name;
        item.parentId = parent.id;
        if (data != null) item.data = data;
        items.put(item.id, item);
        return Reply.json(201, data == null ? json(item) : collection(item));
    }

    /** A blank name or one another item of the folder holds is refused, as Box does. */
    private Reply checkName(String name, Item parent, Item self) {
        // Only blank names and duplicates are refused here; Box also refuses names that contain a
        // slash or a backslash, and names longer than 255 characters.
        if (name == null || name.trim().isEmpty()) return error(400, "bad_request", "A name is required");
        for (Item sibling : children(parent == null ? null : parent.id)) {
            if (sibling != self && sibling.name.equalsIgnoreCase(name)) {
                return error(409, "item_name_in_use", "Item with the same name already exists");
            }
        }
        return null;
    }

    private void touch(Item item) {
        item.modified = Math.max(System.currentTimeMillis(), item.modified + 1000);
        item.sequence++;
    }

    private List<Item> children(String parentId) {
        List<Item> children = new ArrayList<>();
        for (Item item : items.values()) {
            if (parentId != null && parentId.equals(item.parentId)) children.add(item);
        }
        return children;
    }

    private void delete(String id) {
        items.remove(id);
        for (Item child : children(id)) delete(child.id);
    }

    private JsonObject mini(Item item) {
        JsonObject o = new JsonObject();
        o.addProperty("type", item.type);
        o.addProperty("id", item.id);
        o.addProperty("etag", String.valueOf(item.sequence));
        o.addProperty("name", item.name);
        return o;
    }

    /**
     * Only type, id, etag, name, modified_at and parent are given here, while Box's file and
     * folder objects also carry size, sha1, path_collection and more.
     */
    private JsonObject json(Item item) {
        JsonObject o = mini(item);
        o.addProperty("modified_at", DATE.format(Instant.ofEpochMilli(item.modified)));
        Item parent = items.get(item.parentId);
        o.add("parent", parent == null ? null : mini(parent));
        return o;
    }

    private JsonObject collection(Item item) {
        JsonArray entries = new JsonArray();
        entries.add(json(item));
        JsonObject o = new JsonObject();
        o.addProperty("total_count", 1);
        o.add("entries", entries);
        return o;
    }

    private static Reply error(int status, String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "error");
        o.addProperty("status", status);
        o.addProperty("code", code);
        o.addProperty("message", message);
        return Reply.json(status, o);
    }

    private static JsonObject object(Req req) {
        return parse(req.text());
    }

    private static JsonObject parse(String text) {
        try {
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int intParam(Req req, String name, int def) {
        try {
            return Integer.parseInt(req.query.get(name));
        } catch (RuntimeException e) {
            return def;
        }
    }
}
