package com.prilenex.android;

import java.util.HashSet;
import java.util.Set;

/**
 * The app as the host runs it (robolectric.properties). A device ends the app's threads with its
 * process; the host runs one test's app after another in the same JVM, where a thread the last app
 * left running reaches into the next one's content provider and database. So when the host ends
 * the app, onTerminate waits, for at most 10 s, until the threads started since the app was made
 * have ended or stayed idle for 300 ms (longer than the app's 250 ms list timer).
 */
public class TestPrilenexApplication extends PrilenexApplication {

	private final Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());

	@Override
	public void onTerminate() {
		super.onTerminate();
		long end = System.currentTimeMillis() + 10000;
		long busy = System.currentTimeMillis();
		while (System.currentTimeMillis() - busy < 300 && System.currentTimeMillis() < end) {
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (!before.contains(thread) && thread != Thread.currentThread() && thread.getState() == Thread.State.RUNNABLE) {
					busy = System.currentTimeMillis();
				}
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
