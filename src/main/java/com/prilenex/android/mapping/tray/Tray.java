/*
 * Declares no members, so any class can implement it as a type.
 */
package com.prilenex.android.mapping.tray;

public interface Tray {
}
