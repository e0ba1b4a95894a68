/*
 * Stand-in for an outside menu-view library that is not served here (not the product): the app
 * uses it to show a menu resource as a list in a bottom sheet. This small view
 * does that much: one row per visible item, a tap hands the item to the listener.
 */
package com.wellaren.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;

public class MenuSheetView extends LinearLayout {
    /** How the items are laid out; LIST: one under the other. */
    public enum MenuType {
        LIST
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    public final CharSequence title;
    public final OnMenuItemClickListener listener;
    public final boolean dark;

    public MenuSheetView(Context context, MenuType menuType, CharSequence title, OnMenuItemClickListener listener, boolean dark) {
        super(context);
        this.title = title;
        this.listener = listener;
        this.dark = dark;
        setOrientation(VERTICAL);
    }

    /**
     * Shows the menu resource's visible items, except those whose ids are in idsToHide.
     */
    public void inflateMenu(int menuRes, List<Integer> idsToHide) {
        removeAllViews();
        PopupMenu popup = new PopupMenu(getContext(), this);
        popup.getMenuInflater().inflate(menuRes, popup.getMenu());
        Menu menu = popup.getMenu();
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        if (title != null) {
            addView(row(title, padding));
        }
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible() || idsToHide.contains(item.getItemId())) {
                continue;
            }
            TextView row = row(item.getTitle(), padding);
            row.setEnabled(item.isEnabled());
            if (item.isEnabled()) {
                row.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onMenuItemClick(item);
                    }
                });
            }
            addView(row);
        }
    }

    private TextView row(CharSequence text, int padding) {
        TextView row = new TextView(getContext());
        row.setText(text);
        row.setPadding(padding, padding, padding, padding);
        row.setTextColor(dark ? Color.WHITE : Color.BLACK);
        return row;
    }
}
