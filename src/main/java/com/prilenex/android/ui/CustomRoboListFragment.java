/*
 * An abstract ListFragment subclass that adds no members of its own.
 */
package com.prilenex.android.ui;

import android.support.v4.app.ListFragment;

public abstract class CustomRoboListFragment extends ListFragment {}
