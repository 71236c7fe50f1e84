/*
 * Empty marker type with no fields; only its type carries meaning.
 */
package com.prilenex.android.ui.event;

public class OnUserSyncEvent {
}
