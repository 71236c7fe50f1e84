/*
 * Stand-in for the tasks service the app reaches through Connect's proxy, POST
 * /oauth/cohuman/api with {"url","type","params"} (see ConnectServer). It keeps projects and
 * tasks in memory, over ConnectServer's users, and answers GET /user (the signed-in user), GET
 * /users ({"cohumans","others"}), GET /projects ({"favorites","others"}: my own
 * projects, then the projects holding a task of mine), POST
 * /project, POST /task, GET and PUT /task/<id>. Dates come in as MM/dd/yyyy ("" clears one) and go
 * out as yyyy/MM/dd. Failures are bare codes: 2005 not found, 2009 denied, 2000 bad request.
 */
package com.prilenex.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.prilenex.stubs.server.ConnectServer.Failure;
import com.prilenex.stubs.server.ConnectServer.User;
import com.prilenex.stubs.server.StubHttp.Reply;
import com.prilenex.stubs.server.StubHttp.Req;

class TasksProxy {
    private static final DateTimeFormatter IN = DateTimeFormatter.ofPattern("M/d/uuuu").withResolverStyle(ResolverStyle.STRICT);
    private static final DateTimeFormatter OUT = DateTimeFormatter.ofPattern("uuuu/MM/dd");

    static class Project {
        String id, name, ownerId;
    }

    static class Task {
        String id, name, creatorId, ownerId, projectId;
        int progress;
        LocalDate start, target;
    }

    private final ConnectServer connect;
    final Map<String, Project> projects = new LinkedHashMap<>();
    final Map<String, Task> tasks = new LinkedHashMap<>();

    TasksProxy(ConnectServer connect) {
        this.connect = connect;
    }

    Reply handle(User me, Req req) {
        JsonObject call = ConnectServer.object(req);
        String url = ConnectServer.str(call, "url"), type = ConnectServer.str(call, "type");
        JsonObject params = call.has("params") && call.get("params").isJsonObject()
                ? call.getAsJsonObject("params") : new JsonObject();
        if (url == null || type == null) throw new Failure(400, ConnectServer.BAD_REQUEST);
        JsonObject out = new JsonObject();
        if (type.equals("GET") && url.equals("/user")) {
            out.add("user", user(me.id));
        } else if (type.equals("GET") && url.equals("/users")) {
            out.add("users", users(me));
        } else if (type.equals("GET") && url.equals("/projects")) {
            JsonObject lists = new JsonObject();
            // Favorites are my own projects; others are those where a task of mine lies.
            Set<String> joined = new HashSet<>();
            for (Task t : tasks.values()) {
                if (t.projectId != null && (me.id.equals(t.creatorId) || me.id.equals(t.ownerId))) joined.add(t.projectId);
            }
            JsonArray mine = new JsonArray(), others = new JsonArray();
            for (Project p : projects.values()) {
                if (me.id.equals(p.ownerId)) mine.add(project(p));
                else if (joined.contains(p.id)) others.add(project(p));
            }
            lists.add("favorites", mine);
            lists.add("others", others);
            out.add("projects", lists);
        } else if (type.equals("POST") && url.equals("/project")) {
            String name = ConnectServer.str(params, "name");
            if (ConnectServer.blank(name)) throw new Failure(400, ConnectServer.BAD_REQUEST);
            Project p = new Project();
            p.id = connect.newId("p");
            p.name = name;
            p.ownerId = me.id;
            projects.put(p.id, p);
            out.add("project", project(p));
        } else if (type.equals("POST") && url.equals("/task")) {
            Task t = new Task();
            t.creatorId = me.id;
            apply(t, params);
            if (ConnectServer.blank(t.name)) throw new Failure(400, ConnectServer.BAD_REQUEST);
            t.id = connect.newId("t");
            tasks.put(t.id, t);
            out.add("task", task(t));
        } else if (url.startsWith("/task/") && (type.equals("GET") || type.equals("PUT"))) {
            Task t = tasks.get(url.substring("/task/".length()));
            if (t == null) throw new Failure(404, ConnectServer.NOT_FOUND);
            if (!me.id.equals(t.creatorId) && !me.id.equals(t.ownerId)
                    && (t.projectId == null || !me.id.equals(projects.get(t.projectId).ownerId))) {
                throw new Failure(403, ConnectServer.DENIED);
            }
            if (type.equals("PUT")) {
                Task changed = copy(t);
                apply(changed, params);
                if (ConnectServer.blank(changed.name)) throw new Failure(400, ConnectServer.BAD_REQUEST);
                tasks.put(t.id, t = changed);
            }
            out.add("task", task(t));
        } else {
            throw new Failure(404, ConnectServer.NOT_FOUND);
        }
        return Reply.json(200, out);
    }

    /** Sets the fields present in params; a null project or owner and an empty date clear it. */
    private void apply(Task t, JsonObject params) {
        for (Map.Entry<String, JsonElement> e : params.entrySet()) {
            String value = e.getValue().isJsonNull() ? null : e.getValue().getAsString();
            switch (e.getKey()) {
                case "name":
                    t.name = value;
                    break;
                case "project_id":
                    if (value != null && !projects.containsKey(value)) throw new Failure(404, ConnectServer.NOT_FOUND);
                    t.projectId = value;
                    break;
                case "owner_id":
                    if (value != null && !connect.users.containsKey(value)) throw new Failure(404, ConnectServer.NOT_FOUND);
                    t.ownerId = value;
                    break;
                case "start_date":
                    t.start = date(value);
                    break;
                case "target_date":
                    t.target = date(value);
                    break;
                case "progress":
                    t.progress = number(value);
                    break;
                default:
                    break;
            }
        }
    }

    private static LocalDate date(String value) {
        try {
            return ConnectServer.blank(value) ? null : LocalDate.parse(value.trim(), IN);
        } catch (DateTimeParseException e) {
            throw new Failure(400, ConnectServer.BAD_REQUEST);
        }
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value);
        } catch (RuntimeException e) {
            throw new Failure(400, ConnectServer.BAD_REQUEST);
        }
    }

    private static Task copy(Task t) {
        Task c = new Task();
        c.id = t.id;
        c.name = t.name;
        c.creatorId = t.creatorId;
        c.ownerId = t.ownerId;
        c.projectId = t.projectId;
        c.progress = t.progress;
        c.start = t.start;
        c.target = t.target;
        return c;
    }

    /** Users who share a task with me are "cohumans"; every other person is in "others". */
    private JsonObject users(User me) {
        Set<String> shared = new HashSet<>();
        for (Task t : tasks.values()) {
            if (me.id.equals(t.creatorId) && t.ownerId != null) shared.add(t.ownerId);
            if (me.id.equals(t.ownerId)) shared.add(t.creatorId);
        }
        JsonArray cohumans = new JsonArray(), others = new JsonArray();
        for (User u : connect.users.values()) {
            if (!u.service && !u.id.equals(me.id)) (shared.contains(u.id) ? cohumans : others).add(user(u.id));
        }
        JsonObject o = new JsonObject();
        o.add("cohumans", cohumans);
        o.add("others", others);
        return o;
    }

    private JsonObject user(String id) {
        User u = connect.users.get(id);
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("name", u.name().isEmpty() ? u.email : u.name());
        return o;
    }

    private JsonObject project(Project p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("name", p.name);
        o.add("owner", user(p.ownerId));
        return o;
    }

    private JsonObject task(Task t) {
        JsonObject o = new JsonObject();
        o.addProperty("id", t.id);
        o.addProperty("name", t.name);
        o.addProperty("progress", t.progress);
        if (t.start != null) o.addProperty("start_date", OUT.format(t.start));
        if (t.target != null) o.addProperty("target_date", OUT.format(t.target));
        if (t.ownerId != null) o.add("owner", user(t.ownerId));
        if (t.projectId != null) {
            JsonObject p = new JsonObject();
            p.addProperty("id", t.projectId);
            p.addProperty("name", projects.get(t.projectId).name);
            o.add("project", p);
        }
        return o;
    }
}
