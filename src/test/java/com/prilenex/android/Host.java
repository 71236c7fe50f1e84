/*
 * Test helpers for the Robolectric host. await polls a condition and runs posted main-looper work
 * between checks, so callbacks posted from background threads are seen. follow uses await to wait
 * for an activity start, then builds the started activity through its whole lifecycle, as the
 * system would.
 */
package com.prilenex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app under the host: waits on the main looper, follows the activities a screen starts. */
public final class Host {

	private Host() {
	}

	/** Runs the main looper until done holds, for at most 30 s. */
	public static void await(String what, BooleanSupplier done) {
		// The deadline is 30 000 ms from now; once it passes, the assertion fails with the given
		// description.
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			// Idling between checks lets callbacks posted by worker threads run, and the 10 ms
			// sleep gives those threads time without spinning.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// One more idle after the condition holds runs work posted along with it before the caller
		// reads state.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the next activity that from starts, starts it as the host does, and returns it. */
	public static Activity follow(Activity from) {
		await("an activity started from " + from.getClass().getSimpleName(),
				() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent next = shadowOf(from).getNextStartedActivity();
		try {
			// The class comes from the intent's component, so the intent must name it explicitly;
			// setup runs create, start and resume.
			return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
