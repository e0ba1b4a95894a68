/*
 * Screens that ScreenState reports to analytics by their constant names.
 */
package com.wellaren.core.type;

public enum ScreenType {
    FeedArticleView
}
