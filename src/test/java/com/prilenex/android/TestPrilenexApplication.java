/*
 * The threads alive when the object is made are excluded from the wait. onTerminate polls all
 * threads every 20 ms, and each poll that finds a newer thread running, or a newer Timer thread in
 * a timed wait, restarts the 300 ms quiet period. It returns after 300 ms without such a finding,
 * or at the 10 s deadline.
 */
package com.prilenex.android;

import java.util.HashSet;
import java.util.Set;

/**
 * The app as the host runs it (robolectric.properties). A device ends the app's threads with its
 * process; the host runs one test's app after another in the same JVM, where a thread the last app
 * left working (a running task, or a Timer's task still due, such as Home's sync 3 s after it
 * resumes) reaches into the next one: the host makes a content provider when it is first asked
 * for, with whatever app it holds at that moment, so such a thread could make it with no app or
 * with the last one and its database. So when the host ends the app, onTerminate waits, for at
 * most 10 s, until the threads started since the app was made have ended or stayed idle for 300 ms.
 */
public class TestPrilenexApplication extends PrilenexApplication {

	/**
	 * The snapshot is taken while the object is built, so the host's own threads, and any still
	 * alive from earlier, are never waited for.
	 */
	private final Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());

	@Override
	public void onTerminate() {
		super.onTerminate();
		long end = System.currentTimeMillis() + 10000;
		long busy = System.currentTimeMillis();
		// The loop runs while the last busy finding is under 300 ms old and the deadline has not
		// passed; a thread running until 1 s in ends the wait at about 1.3 s.
		while (System.currentTimeMillis() - busy < 300 && System.currentTimeMillis() < end) {
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				Thread.State state = thread.getState();
				// A Timer's thread is matched by class name, since java.util.TimerThread is not
				// public. It counts only in TIMED_WAITING, where it waits for a scheduled task; an
				// empty queue leaves it in WAITING.
				if (!before.contains(thread) && thread != Thread.currentThread() && (state == Thread.State.RUNNABLE
						|| state == Thread.State.TIMED_WAITING && "java.util.TimerThread".equals(thread.getClass().getName()))) {
					busy = System.currentTimeMillis();
				}
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait at once.
				return;
			}
		}
	}
}
