package com.prilenex.android.ui;

/**
 * Holds a navigation title
 */
public interface TitledFragment {
    String getTitle();
    /**
     * An interface keeps no state, so each implementer stores the title itself.
     */
    void setTitle(String title);
}
