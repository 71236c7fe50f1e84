/*
 * Drives the task form end to end under Robolectric and checks the result on the server. Each test
 * starts the servers, resets the static task state and logs in, then opens the sample map in the
 * editor through TasksFixture. It then opens the form on one topic, works its fields and dialogs
 * the way a user would, and reads the task back through the tasks proxy. The helpers stand in for
 * the user's taps: press confirms a dialog, and tap and clear click a field's row or that row's
 * last child. The servers are stopped after every test, and the next test's start clears the
 * static task caches again.
 */
package com.prilenex.android.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.prilenex.android.TestServers;
import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.activities.MapActivity;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.tasks.activity.ActivityTaskForm;

import net.evvonor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.prilenex.android.tasks.TasksFixture.await;
import static com.prilenex.android.tasks.TasksFixture.done;
import static com.prilenex.android.tasks.TasksFixture.openForm;
import static com.prilenex.android.tasks.TasksFixture.task;
import static com.prilenex.android.tasks.TasksFixture.topic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The task form as the editor opens it on a topic, against the replacement Connect server and its
 * tasks proxy: what it loads, the tasks it creates and updates, its pickers, and leaving it.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskFormTest {
	/**
	 * The editor holding the sample map. Forms are opened from it so that the form's result comes
	 * back to these topics.
	 */
	private MapActivity map;

	@Before
	public void setUp() throws Exception {
		// start must run before openMap. It clears the static task state and logs in, and the
		// account it returns gives the authority the map is opened with.
		UriOperator account = TasksFixture.start();
		map = TasksFixture.openMap(account);
	}

	@After
	public void tearDown() {
		TestServers.stop();
	}

	/**
	 * Also reads EditText fields, since EditText extends TextView.
	 */
	private static String text(Activity form, int id) {
		return ((TextView) form.findViewById(id)).getText().toString();
	}

	/**
	 * Robolectric keeps only the most recent AlertDialog, so call this right after the step that
	 * showed the dialog you want; a later dialog replaces it.
	 */
	private static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** OK on the dialog; its listener runs from the main looper. */
	private static void press(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling drains what the click posted, so the next dialog or field change is already in
		// place when the caller continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the row that holds the field, as the user taps its label. */
	private static void tap(Activity form, int field) {
		((View) form.findViewById(field).getParent()).performClick();
	}

	/** Taps the clear button at the end of the row that holds the field. */
	private static void clear(Activity form, int field) {
		ViewGroup row = (ViewGroup) form.findViewById(field).getParent();
		// The clear control is taken to be the row's last child; another trailing view added to
		// the row layout would receive this click instead.
		row.getChildAt(row.getChildCount() - 1).performClick();
	}

	/**
	 * month is zero-based, as DatePicker expects, so (2024, 2, 7) is 7 March and reaches the
	 * server as 2024/03/07.
	 */
	private static void pickDate(Activity form, int field, int year, int month, int day) {
		tap(form, field);
		AlertDialog dialog = latestDialog();
		((DatePicker) dialog.findViewById(R.id.tasks_dp)).updateDate(year, month, day);
		press(dialog);
	}

	@Test
	public void opensOnTheTopicWithProjectsAndUsersLoadedAndTheCurrentUserAssigned() throws Exception {
		// The project and the second user exist on the server before the form opens, so they
		// appear in the lists the form loads when it starts.
		TasksFixture.newProject("Alpha");
		TasksFixture.signUp("Bob", "Stone", "bob@example.com");

		// Index 1 is the root's second subtopic; its text is expected as the form's topic name.
		ActivityTaskForm form = openForm(map, topic(map, 1));

		assertEquals("Add a subtopic", text(form, R.id.tasksForm1TopicName));
		assertEquals("Demo User", text(form, R.id.tasksForm1Assignee));
		assertEquals("0%", text(form, R.id.tasksForm1ProgressText));
		// For this subtopic the subtopic card is expected hidden; the subtopics test opens the
		// root and uses the card there.
		assertEquals(View.GONE, form.findViewById(R.id.tasks_subtopic_card).getVisibility());
		// The static lists the form filled: the logged-in user is expected first and the newly
		// signed-up user after it.
		assertEquals("Alpha", App.projects.get(0).getName());
		assertEquals("Demo User", App.users.get(0).getName());
		assertEquals("Bob Stone", App.users.get(1).getName());
	}

	@Test
	public void doneCreatesTheTaskAndLinksTheTopicToIt() throws Exception {
		NodeModel topic = topic(map, 0);

		// createTask presses Done on an untouched form, so the task takes the topic's text as its
		// name and the logged-in user as its owner.
		String id = TasksFixture.createTask(map, topic);

		JsonObject task = task(id);
		assertEquals("Tap a topic to select it", task.get("name").getAsString());
		assertEquals("Demo User", task.getAsJsonObject("owner").get("name").getAsString());
		assertEquals("Demo User", topic.getTask().getAssigneeName());
		// The link must end in the new task's id; any host is accepted, so the check does not
		// depend on the server's address.
		assertTrue(topic.getLink(), topic.getLink().matches("https://[^/]+/action/task/" + id));
	}

	@Test
	public void tickedSubtopicsBecomeTasksBesideTheMasterTask() throws Exception {
		NodeModel root = map.getNodeController().getMapModel().getRootNode();
		ActivityTaskForm form = openForm(map, root);
		ViewGroup card = (ViewGroup) form.findViewById(R.id.tasks_subtopic_card);
		// The card's first child opens the list of subtopic checkboxes, which is then expected
		// visible.
		card.getChildAt(0).performClick();
		ViewGroup boxes = (ViewGroup) form.findViewById(R.id.tasks_subtopic_layout);
		assertEquals(View.VISIBLE, boxes.getVisibility());
		// Sorted by name: Add a subtopic, Markers and notes, Save and share, Tap a topic to select it.
		boxes.getChildAt(0).performClick();
		// By the sorted order above, indices 0 and 2 tick "Add a subtopic" and "Save and share".
		boxes.getChildAt(2).performClick();

		done(map, form);

		// The root itself becomes the master task, named after its text.
		assertEquals("Getting started", task(root.getTask().getId()).get("name").getAsString());
		for (NodeModel sub : root.subNodes) {
			boolean ticked = sub.getText().equals("Add a subtopic") || sub.getText().equals("Save and share");
			// A subtopic has a task exactly when it was ticked. Its text is the assertion message,
			// so a failure names the topic.
			assertEquals(sub.getText(), ticked, sub.hasTask());
			if (ticked) {
				assertEquals(sub.getText(), task(sub.getTask().getId()).get("name").getAsString());
			}
		}
	}

	@Test
	public void updateSendsNewDatesAndProgressAndTheFormOpensAgainAtFullProgress() throws Exception {
		NodeModel topic = topic(map, 2);
		// The task exists before the form opens again, so this opening updates that task instead
		// of creating a new one.
		String id = TasksFixture.createTask(map, topic);
		ActivityTaskForm form = openForm(map, topic);

		pickDate(form, R.id.tasksForm1StartDate, 2024, 2, 7);
		pickDate(form, R.id.tasksForm1DueDate, 2024, 2, 21);
		tap(form, R.id.tasksForm1ProgressText);
		// The ninth entry of the progress list is the one expected to read 100%.
		shadowOf(latestDialog()).clickOnItem(8);
		assertEquals("100%", text(form, R.id.tasksForm1ProgressText));
		done(map, form);

		JsonObject task = task(id);
		// The start and due dates picked above arrive as 2024/03/07 and 2024/03/21; the due date
		// is stored under target_date.
		assertEquals("2024/03/07", task.get("start_date").getAsString());
		assertEquals("2024/03/21", task.get("target_date").getAsString());
		assertEquals(100, task.get("progress").getAsInt());
		assertEquals(Integer.valueOf(100), topic.getTask().getProgress());
		// A fresh form on the same topic must show the progress now stored on the topic.
		assertEquals("100%", text(openForm(map, topic), R.id.tasksForm1ProgressText));
	}

	@Test
	public void projectIsPickedFromTheListOrCreatedNew() throws Exception {
		// The id is kept to show later that the task ends up with a different, newly created
		// project.
		String alpha = TasksFixture.newProject("Alpha");
		ActivityTaskForm form = openForm(map, topic(map, 0));

		tap(form, R.id.tasksForm1Project);
		// Item 0 is the only existing project.
		shadowOf(latestDialog()).clickOnItem(0);
		assertEquals("Alpha", text(form, R.id.tasksForm1Project));
		tap(form, R.id.tasksForm1Project);
		// OK on the project list, with no item picked, opens the second dialog, where a new
		// project is named.
		press(latestDialog());
		AlertDialog newProject = latestDialog();
		((EditText) newProject.findViewById(R.id.tasksForm2ProjectName)).setText("Beta");
		press(newProject);
		// Creating the project is a round trip to the server, so the field is polled rather than
		// read at once.
		await(() -> text(form, R.id.tasksForm1Project).equals("Beta"));
		assertEquals("Beta", App.projects.get(1).getName());
		done(map, form);

		JsonObject project = task(topic(map, 0).getTask().getId()).getAsJsonObject("project");
		assertEquals("Beta", project.get("name").getAsString());
		// The task holds the project made in the form, not the one made beforehand.
		assertFalse(alpha.equals(project.get("id").getAsString()));
	}

	@Test
	public void assigneeIsPickedFromTheUsers() throws Exception {
		TasksFixture.signUp("Bob", "Stone", "bob@example.com");
		ActivityTaskForm form = openForm(map, topic(map, 0));

		tap(form, R.id.tasksForm1Assignee);
		// Item 1 is the signed-up user; item 0 is the logged-in user, as the first test shows.
		shadowOf(latestDialog()).clickOnItem(1);
		assertEquals("Bob Stone", text(form, R.id.tasksForm1Assignee));
		done(map, form);

		assertEquals("Bob Stone", task(topic(map, 0).getTask().getId()).getAsJsonObject("owner").get("name").getAsString());
	}

	@Test
	public void clearingProjectAndDatesClearsThoseAndKeepsTheAssignee() throws Exception {
		TasksFixture.newProject("Alpha");
		ActivityTaskForm form = openForm(map, topic(map, 0));
		// The project and both dates are set first so that each clear button has something to
		// remove.
		tap(form, R.id.tasksForm1Project);
		shadowOf(latestDialog()).clickOnItem(0);
		pickDate(form, R.id.tasksForm1StartDate, 2024, 2, 7);
		pickDate(form, R.id.tasksForm1DueDate, 2024, 2, 21);

		clear(form, R.id.tasksForm1Project);
		clear(form, R.id.tasksForm1StartDate);
		clear(form, R.id.tasksForm1DueDate);
		// Only the project field is checked here; the cleared dates are checked on the server.
		assertEquals("", text(form, R.id.tasksForm1Project));
		done(map, form);

		JsonObject task = task(topic(map, 0).getTask().getId());
		assertEquals("Demo User", task.getAsJsonObject("owner").get("name").getAsString());
		// Cleared fields leave no key at all on the task, while the owner stays.
		assertFalse(task.has("project"));
		assertFalse(task.has("start_date"));
		assertFalse(task.has("target_date"));
	}

	@Test
	public void leavingAsksFirstEvenAfterAPauseAndChangesNothing() throws Exception {
		ActivityTaskForm form = openForm(map, topic(map, 0));

		// Back does not leave the form; it shows a confirmation first.
		form.onBackPressed();
		AlertDialog ask = latestDialog();
		assertTrue(ask.isShowing());
		// A pause and resume dismisses the first confirmation and shows a fresh one, so the old
		// reference is stale and the new dialog is the one pressed.
		TasksFixture.formController.pause().resume();
		assertFalse(ask.isShowing());
		AlertDialog again = latestDialog();
		assertTrue(again.isShowing());
		press(again);

		// Confirming finishes the form with RESULT_CANCELED and leaves the topic without a task.
		assertTrue(form.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
		assertFalse(topic(map, 0).hasTask());
	}

	@Test
	public void deleteUnlinksTheTopicFromItsTask() throws Exception {
		NodeModel topic = topic(map, 0);
		TasksFixture.createTask(map, topic);
		ActivityTaskForm form = openForm(map, topic);

		// Menu item 0 is expected to be delete. Its confirmation is pressed, then finish hands the
		// result to the editor, which drops the task and the link.
		shadowOf(form).clickMenuItem(0);
		press(latestDialog());
		TasksFixture.finish(map, form);

		assertFalse(topic.hasTask());
		assertNull(topic.getLink());
	}
}
