/*
 * Empty marker type; its type alone conveys the event, with no data.
 */
package com.prilenex.android.ui.event;

public class OnSystemSyncEvent {
}
