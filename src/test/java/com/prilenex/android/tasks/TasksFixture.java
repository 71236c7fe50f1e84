/*
 * Sets up and drives the tasks tests. Every test runs start, then openMap with the account start
 * returns. It then opens the form on a topic with openForm and ends with done or finish, which
 * pass the form's result back to the editor. proxy, task, newProject and signUp call the Connect
 * server over HTTP in their own session of the same user, to prepare data or check what the app
 * sent. formController is the one piece of state kept between calls; each openForm replaces it.
 */
package com.prilenex.android.tasks;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prilenex.android.Host;
import com.prilenex.android.TestServers;
import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.activities.MapActivity;
import com.prilenex.android.mapping.activities.MapScreen;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.service.connect.ConnectFixture;
import com.prilenex.android.tasks.activity.ActivityTaskForm;
import com.prilenex.android.tasks.presenter.PresenterFactory;
import com.prilenex.android.tasks.presenter.TaskPresenter;
import com.prilenex.android.ui.LauncherActivity;
import com.prilenex.stubs.server.StubServers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import net.evvonor.R;

import org.apache.commons.io.IOUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tasks tests: the replacement servers with the default Connect user logged in the
 * way the app does it, a bounded wait that runs the main looper, and a fresh start of the tasks
 * caches the app keeps in statics for the life of its process.
 */
final class TasksFixture {
	/**
	 * Every session opened below logs in with these credentials.
	 */
	static final String USER = "demo.user@example.com";
	static final String PASSWORD = "demo1234";

	private TasksFixture() {
	}

	/** Starts the servers, forgets the tasks state of an earlier test and logs in; gives the account. */
	static UriOperator start() throws Exception {
		// The tasks service, pending jobs, presenter, current user and lists are statics. Without
		// this reset they would carry over from an earlier test into the next one.
		TestServers.start();
		TaskPresenter.tasksService = null;
		TaskPresenter.jobs.clear();
		PresenterFactory.destroyPresenter();
		TasksUtil.currentUserDto = null;
		App.projects = new ArrayList<TasksDto>();
		App.users = new ArrayList<TasksDto>();
		App.tasks = new ArrayList<TasksDto>();
		// The launcher is built and set up so that the login runs through the app's own start.
		return ConnectFixture.logIn(Robolectric.buildActivity(LauncherActivity.class).setup().get());
	}

	/** Runs the main looper until done holds, for at most 30 s. */
	static void await(BooleanSupplier done) {
		Host.await("condition", done);
	}

	/**
	 * Opens the getting-started map in the editor as a file of the account: its local copy as the
	 * data and the account's authority as the extra, as HomeActivity launches an account's file.
	 */
	static MapActivity openMap(UriOperator account) throws Exception {
		// The sample map is written under the app's files as plan.mmap and opened as a file URI.
		File file = MapScreen.sample(new File(RuntimeEnvironment.getApplication().getFilesDir(), "plan.mmap"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)
				.setDataAndType(Uri.fromFile(file), "application/mmap")
				.putExtra("authority", account.getAuthority());
		MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
		// The map loads asynchronously and callers use the node controller at once, so both the
		// controller and its model must exist before returning.
		await(() -> map.getNodeController() != null && map.getNodeController().getMapModel() != null);
		return map;
	}

	/** The last form opened, to pause and resume it. */
	static ActivityController<ActivityTaskForm> formController;

	/** The form as the editor starts it for a topic it selects; waits for the lists the form loads. */
	static ActivityTaskForm openForm(MapActivity map, NodeModel topic) {
		// doTasksActivity acts on the selected node, so the topic is selected first.
		map.getNodeController().getMapModel().state.setSelectedNode(topic);
		map.doTasksActivity();
		// Robolectric records the intent instead of starting the activity. The intent is checked
		// to target the form and is then used to build the form.
		Intent started = shadowOf(map).getNextStartedActivity();
		assertEquals(ActivityTaskForm.class.getName(), started.getComponent().getClassName());
		formController = Robolectric.buildActivity(ActivityTaskForm.class, started).setup();
		ActivityTaskForm form = formController.get();
		// The form is ready once the presenter's job list is empty and the current user is known.
		// Both are static, which is why start clears them.
		await(() -> TaskPresenter.jobs.isEmpty() && TasksUtil.currentUserDto != null);
		return form;
	}

	/** Waits for the form to finish and hands its result to the editor, as Android does. */
	static void finish(MapActivity map, ActivityTaskForm form) {
		await(form::isFinishing);
		// receiveResult delivers the form's intent, result code and result data to the editor's
		// onActivityResult; the idle runs whatever the editor posts in response.
		shadowOf(map).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** "Done" on the form. */
	static void done(MapActivity map, ActivityTaskForm form) {
		form.findViewById(R.id.tasks_done_button).performClick();
		finish(map, form);
	}

	/** Sends the topic to tasks with what the form fills in; gives the task's id. */
	static String createTask(MapActivity map, NodeModel topic) {
		done(map, openForm(map, topic));
		// Fails at once if the Done click did not attach a task to the topic.
		assertTrue(topic.hasTask());
		return topic.getTask().getId();
	}

	static NodeModel topic(MapActivity map, int index) {
		// index counts the root's direct subtopics in map order; an index out of range throws.
		return map.getNodeController().getMapModel().getRootNode().subNodes.get(index);
	}

	// The server as another client of the same user sees it.

	private static String session(String user, String password) throws IOException {
		JsonObject login = new JsonObject();
		login.addProperty("user", user);
		login.addProperty("password", password);
		HttpURLConnection c = open("/api/authenticate", null, login);
		assertEquals(200, c.getResponseCode());
		// Keeps only the name=value pair before the first semicolon of Set-Cookie, dropping its
		// attributes, so it can be sent back as the Cookie header.
		return c.getHeaderField("Set-Cookie").split(";")[0];
	}

	private static HttpURLConnection open(String path, String cookie, JsonObject body) throws IOException {
		// Every request is a JSON POST. The cookie is sent only when given, which the login
		// request itself does not need.
		HttpURLConnection c = (HttpURLConnection) new URL(StubServers.connectUrl() + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		// The body is written before anything reads the reply, so a later getResponseCode sees the
		// server's answer.
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		return c;
	}

	/** One call through the tasks proxy: url, type and params as the app sends them; gives the reply. */
	static JsonObject proxy(String url, String type, JsonObject params) throws IOException {
		JsonObject call = new JsonObject();
		call.addProperty("url", url);
		call.addProperty("type", type);
		call.add("params", params);
		// Each call logs in again, so no session is held between calls.
		HttpURLConnection c = open("/oauth/cohuman/api", session(USER, PASSWORD), call);
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return JsonParser.parseString(IOUtils.toString(in, StandardCharsets.UTF_8)).getAsJsonObject();
		}
	}

	static JsonObject task(String id) throws IOException {
		// The reply wraps the task under "task"; that object is what the tests check.
		return proxy("/task/" + id, "GET", new JsonObject()).getAsJsonObject("task");
	}

	static String newProject(String name) throws IOException {
		JsonObject params = new JsonObject();
		params.addProperty("name", name);
		// Returns the new project's id so a test can compare it later.
		return proxy("/project", "POST", params).getAsJsonObject("project").get("id").getAsString();
	}

	/** A second Connect user, signed up as the sign-up screen does it. */
	static void signUp(String first, String last, String email) throws IOException {
		JsonObject user = new JsonObject();
		user.addProperty("firstName", first);
		user.addProperty("lastName", last);
		user.addProperty("emailAddress", email);
		user.addProperty("password", "secret123");
		user.addProperty("acceptedTerms", true);
		// The sign-up is posted in the logged-in session and must return 200.
		assertEquals(200, open("/admin/account", session(USER, PASSWORD), user).getResponseCode());
	}
}
