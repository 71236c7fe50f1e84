/*
 * Tests how the editor's tasks stay in step with the server, in both directions. Setup matches the
 * form tests: the servers start, the static task state is cleared, the user logs in and the sample
 * map opens with the account. One test changes a task on the server through the proxy, refreshes
 * the editor and polls the topic. Another runs a fetch job by hand on a map without tasks. The
 * last sets a progress marker in the editor and polls the task on the server until the change
 * arrives.
 */
package com.prilenex.android.tasks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonObject;
import com.prilenex.android.TestServers;
import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.mapping.activities.MapActivity;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.tasks.job.FetchTasksJob;
import com.prilenex.android.tasks.job.Job;
import com.prilenex.android.tasks.ui.FetchTasksUiCallback;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.prilenex.android.tasks.TasksFixture.await;
import static com.prilenex.android.tasks.TasksFixture.task;
import static com.prilenex.android.tasks.TasksFixture.topic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tasks a map holds, in the editor against the replacement Connect server: refreshing them
 * after the server changed one, and pushing a progress marker to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskMapTest {
	/**
	 * Kept because the fetch test builds its job with this account's tasks service.
	 */
	private UriOperator account;
	private MapActivity map;

	@Before
	public void setUp() throws Exception {
		account = TasksFixture.start();
		map = TasksFixture.openMap(account);
	}

	@After
	public void tearDown() {
		TestServers.stop();
	}

	@Test
	public void refreshTakesWhatTheServerChanged() throws Exception {
		NodeModel topic = topic(map, 0);
		String id = TasksFixture.createTask(map, topic);
		JsonObject change = new JsonObject();
		change.addProperty("name", "Renamed");
		change.addProperty("progress", 50);
		// The PUT is made in the fixture's own server session, so the editor can learn of it only
		// through a refresh.
		TasksFixture.proxy("/task/" + id, "PUT", change);

		map.doTaskRefresh();

		// The refresh finishes later, so the new name is polled and the progress is checked only
		// after it arrives.
		await(() -> "Renamed".equals(topic.getText()));
		assertEquals(Integer.valueOf(50), topic.getTask().getProgress());
	}

	@Test
	public void refreshOfAMapWithoutTasksCompletes() {
		// Carries the result out of the anonymous callback; null means the callback has not run
		// yet, which the await below polls for.
		final AtomicReference<ArrayList<TasksDto>> fetched = new AtomicReference<ArrayList<TasksDto>>();
		// The job is built directly on the map's dynamic task map; no topic was sent to tasks in
		// this test, so that map holds no task.
		FetchTasksJob job = new FetchTasksJob(map.getNodeController().getMapModel().getDynamicTaskMap(),
				new FetchTasksUiCallback() {
					public void onFetchTasksSuccess(ArrayList<TasksDto> allTasks) {
						fetched.set(allTasks);
					}

					public void onFetchTasksFailure(FetchTasksJob job) {
						// No failure is expected, so the callback throws if one is reported.
						throw new AssertionError("failure");
					}

					public void onJobBegin(Job source) {
					}

					public void onJobComplete(Job source) {
					}

					public void sendToBackground(Job source) {
					}

					public void sendToForeground(Job source) {
					}

					public Context getContext() {
						return map;
					}
				}, account.getTasksService(), map.getNodeController().getMapModel().resource.getItem().getUri());

		job.execute();

		await(() -> fetched.get() != null);
		// The await has already ruled out null, so this checks that a map without tasks yields an
		// empty list.
		assertTrue(fetched.get().isEmpty());
	}

	@Test
	public void progressMarkerIsSentToTheTask() throws Exception {
		NodeModel topic = topic(map, 0);
		String id = TasksFixture.createTask(map, topic);

		// showIcons opens the marker dialog. The marker tagged task_percentage_9 is expected to
		// set progress to 100, after OK is pressed and the looper is idled.
		map.showIcons();
		AlertDialog icons = ShadowAlertDialog.getLatestAlertDialog();
		icons.getWindow().getDecorView().findViewWithTag("task_percentage_9").performClick();
		icons.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The topic changes at once; the server gets the progress later, so it is polled.
		assertEquals(Integer.valueOf(100), topic.getTask().getProgress());
		await(() -> {
			try {
				// task throws IOException, which a BooleanSupplier cannot declare, so the
				// exception is wrapped in an unchecked error.
				return task(id).get("progress").getAsInt() == 100;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}
}
