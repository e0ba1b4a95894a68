package com.wellaren.feed.article;

import androidx.fragment.app.Fragment;

/**
 * The home screen's pager of article lists; a list inside it leaves the title and tab strip to
 * the pager.
 */
public class HomePagerFragment extends Fragment {
}
