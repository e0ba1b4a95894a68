package com.wellaren.provider;

import android.content.SearchRecentSuggestionsProvider;

/**
 * The recent article searches the search field suggests; its authority is the package name plus
 * ".suggestion.provider", as the article list saves them.
 */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {
    @Override
    public boolean onCreate() {
        setupSuggestions(getContext().getPackageName() + ".suggestion.provider", DATABASE_MODE_QUERIES);
        return super.onCreate();
    }
}
