/*
 * Empty marker type carrying no data; its type alone conveys the request.
 */
package com.prilenex.android.ui.event;

public class NewFolderEvent {
}
