package com.wellaren.feed.article;

import androidx.fragment.app.Fragment;

/**
 * A tab's container of article lists; a list inside it hides the app bar's search field.
 */
public class TabContainerFragment extends Fragment {
}
