package com.prilenex.android.ui;

import android.net.Uri;
import android.widget.ListAdapter;

import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.UriOperator;

import java.util.List;

/**
 * Defines an Adapter that provides a {@link UriOperator} and navigation through a {@link Meta} tree.
 * 
 */
public interface Adapter<T> extends ListAdapter {
    /**
     * Gets the item associated with the given {@link Uri}.
     * @param uri The {@link Uri} representing the {@link Meta} you wish to retrieve.
     * @return The {@link Meta} represented by the uri or {@code null} if the uri is invalid or the data has not been
     *         loaded yet.
     */
    Meta getItem(Uri uri);

    /**
     * Determines if the {@link Adapter} has a valid, loaded item associated with {@code uri}.
     * @param uri The {@link Uri}
     * @return If there is data for {@code uri} available.
     */
    boolean hasUri(Uri uri);

    /**
     * Gets the {@link UriOperator} for this {@link Adapter}.
     * @return The {@link UriOperator} for this adapter.
     */
    UriOperator getOperator();

    /**
     * Requests that the backing data should be refreshed.
     */
    void refresh();

    /**
     * Gets the uri currently mapped to this adapter.
     * @return The {@link Uri} for the current {@link Adapter} in focus.
     */
    Uri getUri();

    List<String> getCurrentPermissions();

    List<String> getCurrentVetos();

    /**
     * Gets currently selected parent.
     * @return currently selected parent
     */
    Meta getCurrentParent();

    /**
     * Sets currently selected parent.
     * @param parent the parent to set
     */
    void setCurrentParent(Meta parent);

    /**
     * Gets the item at given position.
     * @param position the position
     * @return the item at given position
     */
    @Override
    T getItem(int position);

    /**
     * Navigates to {@code target} under the given parent.
     * @param target the target to navigate to
     * @param parent the parent of the target
     */
    void navigateTo(Meta target, Meta parent);

    /**
     * Navigates to {@code target}.
     * @param target the target to navigate to
     */
    void navigateTo(Meta target);

    /**
     * ListAdapter does not declare this method, so it is redeclared here. Holders of an Adapter
     * reference can then signal data changes without a cast.
     */
    void notifyDataSetChanged();
}
