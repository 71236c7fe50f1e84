/*
 * Stand-in for Box's content API (v2.0), which cannot be reached here. It answers the calls the
 * served boxjavalibv2 makes for the app, under /2.0 of one host (any prefix before it, such as
 * the upload path /api/2.0, is accepted): GET /folders/{id}, GET /folders/{id}/items, POST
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

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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
        long created = System.currentTimeMillis(), modified = created;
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
                String parentId = body.has("parent") ? string(body.getAsJsonObject("parent"), "id") : null;
                Item parent = items.get(parentId);
                if (parent == null || !parent.folder()) return error(404, "not_found", "Parent folder not found");
                return create("folder", string(body, "name"), parent, null);
            }
            case "POST files/content": {
                Map<String, Part> parts = req.parts();
                JsonObject meta = parts.containsKey("metadata") ? parse(parts.get("metadata").text()) : new JsonObject();
                Part file = parts.get("filename");
                String parentId = meta.has("parent") ? string(meta.getAsJsonObject("parent"), "id")
                        : parts.containsKey("parent_id") ? parts.get("parent_id").text() : null;
                String name = meta.has("name") ? string(meta, "name") : file == null ? null : file.filename;
                Item parent = items.get(parentId);
                if (file == null) return error(400, "bad_request", "No file part");
                if (parent == null || !parent.folder()) return error(404, "not_found", "Parent folder not found");
                return create("file", name, parent, file.data);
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
                String ifMatch = req.header("If-Match");
                if (ifMatch != null && !ifMatch.equals(String.valueOf(item.sequence))) {
                    return error(412, "precondition_failed", "The resource has been modified");
                }
                Part file = req.parts().get("filename");
                if (file == null) return error(400, "bad_request", "No file part");
                item.data = file.data;
                touch(item);
                return Reply.json(201, collection(item));
            }
            case "PUT folders/{id}":
            case "PUT files/{id}": {
                JsonObject body = object(req);
                String name = body.has("name") ? string(body, "name") : req.query.get("name");
                if (name != null) {
                    Reply refused = checkName(name, items.get(item.parentId), item);
                    if (refused != null) return refused;
                    item.name = name;
                    touch(item);
                }
                return Reply.json(200, json(item));
            }
            case "DELETE folders/{id}":
                if (item.id.equals("0")) return error(403, "access_denied_insufficient_permissions", "The root folder stays");
                if (!children(item.id).isEmpty() && !"true".equals(req.query.get("recursive"))) {
                    return error(400, "folder_not_empty", "The folder is not empty");
                }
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
        o.addProperty("sequence_id", String.valueOf(item.sequence));
        o.addProperty("etag", String.valueOf(item.sequence));
        o.addProperty("name", item.name);
        return o;
    }

    private JsonObject json(Item item) {
        JsonObject o = mini(item);
        o.addProperty("created_at", DATE.format(Instant.ofEpochMilli(item.created)));
        o.addProperty("modified_at", DATE.format(Instant.ofEpochMilli(item.modified)));
        o.addProperty("size", size(item));
        o.addProperty("item_status", "active");
        Item parent = items.get(item.parentId);
        o.add("parent", parent == null ? null : mini(parent));
        if (!item.folder()) {
            o.addProperty("sha1", sha1(item.data));
            o.addProperty("content_modified_at", DATE.format(Instant.ofEpochMilli(item.modified)));
        }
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

    private long size(Item item) {
        long size = item.data.length;
        if (item.folder()) {
            for (Item child : children(item.id)) size += size(child);
        }
        return size;
    }

    private static String sha1(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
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
