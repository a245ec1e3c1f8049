/*
 * Receives three search view events: typing, submitting a query, and opening the search view.
 */
package unnamed;

/**
 * Events of the toolbar search view set up by SmartFragmentActivity.setupSearchView.
 */
public interface SearchListener {
    /** The query text changed. */
    void onSearchQueryChanged(String query);

    void onSearchQuerySubmitted(String query);

    /** The search view was opened. */
    void onSearchModeChanged();
}
