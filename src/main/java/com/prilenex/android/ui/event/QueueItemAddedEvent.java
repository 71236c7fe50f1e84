package com.prilenex.android.ui.event;

/**
 * Use this to indicate that a new item was added to the queue
 */
public class QueueItemAddedEvent {
}
