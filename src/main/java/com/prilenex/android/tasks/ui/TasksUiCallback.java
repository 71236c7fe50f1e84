/*
 * Adds no methods, so implementers get only the UiCallback job callbacks.
 */
package com.prilenex.android.tasks.ui;

public interface TasksUiCallback extends UiCallback {
}
