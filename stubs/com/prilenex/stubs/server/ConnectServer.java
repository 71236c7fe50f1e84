/*
 * Stand-in for the maker's Connect server (storage, accounts, checkouts, sign-up), which cannot
 * be had here. It answers the REST calls the app's Connect client makes (service/connect), keeps
 * users, sessions and items in memory and answers from them. Failures are bare numeric codes as
 * the client maps them: 2005 not found, 2006 already checked out, 2009 denied, 2016 bad checkout
 * token, 10001/10028/10029/10043/10045 sign-up errors, 2000 any other bad request; a request
 * without a valid JSESSIONID gets 401. The tasks proxy /oauth/cohuman/api goes to TasksProxy.
 *
 * Made at start from settings (system properties): the user connect.user / connect.password
 * (name connect.name) with one account folder connect.account, and the service account the
 * sign-up screen logs in with, connect.client.user / connect.client.password.
 */
package com.prilenex.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConnectServer extends StubHttp {
    static final String NOT_FOUND = "2005", CHECKED_OUT = "2006", DENIED = "2009", BAD_TOKEN = "2016",
            BAD_REQUEST = "2000";
    static final String DEFAULT_USER = "demo.user@example.com";
    private static final Pattern ITEM_PATH = Pattern.compile("/api/items/([^/]+)(/contents|/tags|/wc)?");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    /** A Connect user. */
    static class User {
        String id, email, password, firstName, lastName;
        boolean service;

        String name() {
            return (firstName + " " + lastName).trim();
        }
    }

    /** A file or folder; an account folder has no parent and an owner. */
    static class Item {
        String id, name, type, parentId, owner, createdBy;
        byte[] data = new byte[0];
        long modified = System.currentTimeMillis(), syncVersion = 1;
        List<String> tags = new ArrayList<>();
        String checkoutToken, checkedOutBy, checkoutUserAgent;
        long checkedOutDate;

        boolean folder() {
            return "FOLDER".equals(type);
        }
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> sessions = new HashMap<>();
    final Map<String, Item> items = new LinkedHashMap<>();
    final TasksProxy tasks = new TasksProxy(this);
    private int nextId = 1;

    public ConnectServer() {
        User user = addUser(System.getProperty("connect.user", DEFAULT_USER),
                System.getProperty("connect.password", "demo1234"), System.getProperty("connect.name", "Demo User"), "");
        addAccountFolder(user);
        addUser(System.getProperty("connect.client.user", "client@service.example"),
                System.getProperty("connect.client.password", "PRODUCTION_PASSWORD_PLACEHOLDER"), "Sign-up", "Client")
                .service = true;
    }

    String newId(String prefix) {
        return prefix + nextId++;
    }

    User addUser(String email, String password, String firstName, String lastName) {
        User user = new User();
        user.id = newId("u");
        user.email = email;
        user.password = password;
        user.firstName = firstName;
        user.lastName = lastName;
        users.put(user.id, user);
        return user;
    }

    void addAccountFolder(User user) {
        Item folder = newItem("FOLDER", System.getProperty("connect.account", "My Files"), null, user);
        folder.owner = user.id;
    }

    private Item newItem(String type, String name, String parentId, User by) {
        Item item = new Item();
        item.id = newId("c");
        item.type = type;
        item.name = name;
        item.parentId = parentId;
        item.createdBy = by.id;
        items.put(item.id, item);
        return item;
    }

    @Override
    protected Reply handle(Req req) {
        try {
            if (req.path.equals("/api/authenticate")) {
                if (req.method.equals("POST")) return login(req);
                if (req.method.equals("DELETE")) sessions.remove(sessionToken(req));
                return Reply.empty(200);
            }
            User user = users.get(sessions.get(sessionToken(req)));
            if (user == null) return Reply.empty(401);
            if (req.path.equals("/admin/account") && req.method.equals("POST")) return signUp(req);
            if (req.path.equals("/oauth/cohuman/api") && req.method.equals("POST")) return tasks.handle(user, req);
            if (req.path.equals("/api/items")) {
                if (req.method.equals("GET")) return list(user, req.query.get("parentId"));
                if (req.method.equals("POST")) return create(user, req);
            }
            Matcher m = ITEM_PATH.matcher(req.path);
            if (m.matches()) return item(user, req, m.group(1), m.group(2) == null ? "" : m.group(2));
            return code(404, NOT_FOUND);
        } catch (Failure f) {
            return code(f.status, f.code);
        }
    }

    private Reply login(Req req) {
        JsonObject body = object(req);
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(str(body, "user")) && user.password.equals(str(body, "password"))) {
                String token = UUID.randomUUID().toString().replace("-", "");
                sessions.put(token, user.id);
                JsonObject entity = new JsonObject();
                entity.addProperty("userRefId", user.id);
                entity.addProperty("user", user.email);
                entity.addProperty("firstName", user.firstName);
                entity.addProperty("lastName", user.lastName);
                return Reply.json(200, entity).header("Set-Cookie", "JSESSIONID=" + token + "; Path=/");
            }
        }
        return code(403, DENIED);
    }

    private Reply signUp(Req req) {
        JsonObject body = object(req);
        String first = str(body, "firstName"), last = str(body, "lastName"), email = str(body, "emailAddress"),
                password = str(body, "password");
        if (blank(first)) return code(400, "10028");
        if (blank(last)) return code(400, "10029");
        if (email == null || !EMAIL.matcher(email).matches()) return code(400, "10001");
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(email)) return code(400, "10045");
        }
        // Complexity: at least 6 characters with a letter and a digit.
        if (password == null || password.length() < 6 || !password.matches(".*[A-Za-z].*") || !password.matches(".*\\d.*")) {
            return code(400, "10043");
        }
        User user = addUser(email, password, first, last);
        addAccountFolder(user);
        return Reply.text(200, user.id);
    }

    /** The account folders (no parentId), or a folder's children. */
    private Reply list(User user, String parentId) {
        JsonArray out = new JsonArray();
        if (parentId == null) {
            for (Item item : items.values()) {
                if (item.parentId == null && user.id.equals(item.owner)) out.add(json(item));
            }
            return Reply.json(200, out);
        }
        Item parent = find(user, parentId);
        if (!parent.folder()) throw new Failure(400, BAD_REQUEST);
        for (Item item : items.values()) {
            if (parentId.equals(item.parentId)) out.add(json(item));
        }
        return Reply.json(200, out);
    }

    /** A new file (multipart) or a new folder (query parameters). */
    private Reply create(User user, Req req) {
        String contentType = req.header("Content-Type");
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/")) {
            Map<String, Part> parts = req.parts();
            Part contents = parts.get("contents");
            String parentId = parts.containsKey("parentId") ? parts.get("parentId").text() : null;
            String name = parts.containsKey("filename") ? parts.get("filename").text() : null;
            if (contents == null || blank(name)) throw new Failure(400, BAD_REQUEST);
            Item parent = findFolder(user, parentId);
            Item file = newItem("FILE", name, parent.id, user);
            file.data = contents.data;
            return Reply.json(200, json(file));
        }
        Map<String, String> q = req.query;
        if (blank(q.get("name"))) throw new Failure(400, BAD_REQUEST);
        Item parent = findFolder(user, q.get("parentId"));
        return Reply.json(200, json(newItem("FOLDER", q.get("name"), parent.id, user)));
    }

    private Reply item(User user, Req req, String id, String sub) {
        String method = req.method;
        Item item;
        try {
            item = find(user, id);
        } catch (Failure f) {
            // The client reads a failed download as a missing file only from status 400.
            if (sub.equals("/contents") && method.equals("GET") && f.code.equals(NOT_FOUND)) throw new Failure(400, NOT_FOUND);
            throw f;
        }
        switch (sub) {
            case "":
                if (method.equals("GET")) return Reply.json(200, json(item));
                if (method.equals("PUT")) {
                    String name = str(object(req), "name");
                    if (blank(name)) throw new Failure(400, BAD_REQUEST);
                    item.name = name;
                    changed(item);
                    return Reply.json(200, json(item));
                }
                if (method.equals("DELETE")) {
                    if (item.parentId == null) throw new Failure(403, DENIED);
                    delete(item.id);
                    return Reply.empty(200);
                }
                break;
            case "/contents":
                if (method.equals("GET")) {
                    if (item.folder()) throw new Failure(400, NOT_FOUND);
                    return Reply.bytes(200, "application/octet-stream", item.data);
                }
                if (method.equals("POST")) {
                    Part contents = req.parts().get("contents");
                    if (item.folder() || contents == null) throw new Failure(400, BAD_REQUEST);
                    if (item.checkoutToken != null && !user.id.equals(item.checkedOutBy)) throw new Failure(409, CHECKED_OUT);
                    item.data = contents.data;
                    changed(item);
                    return Reply.json(200, json(item));
                }
                break;
            case "/tags":
                if (method.equals("POST") || method.equals("PUT")) {
                    for (JsonElement tag : array(req)) {
                        if (method.equals("PUT")) item.tags.remove(tag.getAsString());
                        else if (!item.tags.contains(tag.getAsString())) item.tags.add(tag.getAsString());
                    }
                    return Reply.json(200, json(item));
                }
                break;
            case "/wc":
                return workingCopy(user, req, item);
        }
        return code(405, BAD_REQUEST);
    }

    /** Checkout (POST), checkin (PUT) and discard (DELETE) of a file. */
    private Reply workingCopy(User user, Req req, Item item) {
        if (item.folder()) throw new Failure(400, BAD_REQUEST);
        switch (req.method) {
            case "POST":
                if (item.checkoutToken != null) throw new Failure(409, CHECKED_OUT);
                item.checkoutToken = UUID.randomUUID().toString();
                item.checkedOutBy = user.id;
                item.checkoutUserAgent = req.header("User-Agent");
                item.checkedOutDate = System.currentTimeMillis();
                return Reply.json(200, json(item));
            case "PUT":
                String token = str(object(req), "checkoutToken");
                if (item.checkoutToken == null || !item.checkoutToken.equalsIgnoreCase(token)) throw new Failure(409, BAD_TOKEN);
                release(item);
                return Reply.json(200, json(item));
            case "DELETE":
                if (item.checkoutToken != null && !user.id.equals(item.checkedOutBy)) throw new Failure(403, DENIED);
                release(item);
                return Reply.json(200, json(item));
            default:
                return code(405, BAD_REQUEST);
        }
    }

    private void release(Item item) {
        item.checkoutToken = item.checkedOutBy = item.checkoutUserAgent = null;
        item.checkedOutDate = 0;
    }

    private void changed(Item item) {
        item.modified = Math.max(System.currentTimeMillis(), item.modified + 1);
        item.syncVersion++;
    }

    private void delete(String id) {
        items.remove(id);
        for (Item child : new ArrayList<>(items.values())) {
            if (id.equals(child.parentId)) delete(child.id);
        }
    }

    /** The item, if it lies in one of the user's account folders: else 2005 or 2009. */
    Item find(User user, String id) {
        Item item = id == null ? null : items.get(id);
        if (item == null) throw new Failure(404, NOT_FOUND);
        Item root = item;
        while (root.parentId != null) root = items.get(root.parentId);
        if (!user.id.equals(root.owner)) throw new Failure(403, DENIED);
        return item;
    }

    private Item findFolder(User user, String id) {
        Item folder = find(user, id);
        if (!folder.folder()) throw new Failure(404, NOT_FOUND);
        return folder;
    }

    private JsonObject json(Item item) {
        JsonObject o = new JsonObject();
        o.addProperty("id", item.id);
        o.addProperty("name", item.name);
        o.addProperty("type", item.type);
        o.addProperty("parentId", item.parentId);
        o.addProperty("size", item.data.length);
        o.addProperty("modified", item.modified);
        o.addProperty("syncVersion", item.syncVersion);
        o.addProperty("createdBy", item.createdBy);
        JsonArray tags = new JsonArray();
        item.tags.forEach(tags::add);
        o.add("tags", tags);
        JsonArray permissions = new JsonArray();
        for (String p : new String[] {"read", "write", "create", "delete"}) {
            // An account folder cannot be deleted (see item()).
            if (item.parentId != null || !p.equals("delete")) permissions.add(p);
        }
        o.add("permissions", permissions);
        o.addProperty("checkedOut", item.checkoutToken != null);
        o.addProperty("checkoutToken", item.checkoutToken);
        o.addProperty("checkedOutBy", item.checkedOutBy);
        o.addProperty("checkoutUserAgent", item.checkoutUserAgent);
        o.addProperty("checkedOutDate", item.checkedOutDate);
        return o;
    }

    private static String sessionToken(Req req) {
        String cookie = req.header("Cookie");
        if (cookie == null) return null;
        for (String part : cookie.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("JSESSIONID")) return kv[1];
        }
        return null;
    }

    /** The JSON object body, else 2000. */
    static JsonObject object(Req req) {
        JsonElement e = parse(req);
        if (!e.isJsonObject()) throw new Failure(400, BAD_REQUEST);
        return e.getAsJsonObject();
    }

    private static JsonArray array(Req req) {
        JsonElement e = parse(req);
        if (!e.isJsonArray()) throw new Failure(400, BAD_REQUEST);
        return e.getAsJsonArray();
    }

    private static JsonElement parse(Req req) {
        try {
            return JsonParser.parseString(req.text());
        } catch (RuntimeException e) {
            throw new Failure(400, BAD_REQUEST);
        }
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    static Reply code(int status, String code) {
        return Reply.text(status, code);
    }

    /** A refused request: HTTP status and the bare code sent as the body. */
    static class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        Failure(int status, String code) {
            super(code, null, false, false);
            this.status = status;
            this.code = code;
        }
    }
}
