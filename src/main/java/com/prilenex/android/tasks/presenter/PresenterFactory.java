/*
 * Lazily builds one shared TaskPresenter. Later calls ignore their target until destroyPresenter
 * clears it.
 */
package com.prilenex.android.tasks.presenter;

import com.prilenex.android.tasks.activity.ITaskTarget;

public class PresenterFactory {
	private static TaskPresenter tasksPresenter = null;

	public static TaskPresenter getTaskPresenter(ITaskTarget target) {
		if (tasksPresenter == null) {
			tasksPresenter = new TaskPresenter(target);
		}
		return tasksPresenter;
	}

	public static void destroyPresenter() {
	    tasksPresenter = null;
	}

}
