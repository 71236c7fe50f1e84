/*
 * Empty marker type carrying no data; only its type conveys meaning to a receiver.
 */
package com.prilenex.android.ui.event;

public class ConnectLoginRequiredEvent {
}
