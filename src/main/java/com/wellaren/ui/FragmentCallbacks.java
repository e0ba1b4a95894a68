package com.wellaren.ui;

/**
 * What MainActivity tells the fragment it shows about the toolbar's search.
 */
public interface FragmentCallbacks {
    /** The search was closed (back pressed while it was open). */
    void onSearchClosed();

    /** The search action view is collapsing; true when the fragment handled it. */
    boolean onMenuItemActionCollapse();
}
