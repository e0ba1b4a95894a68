/*
 * Shows a single-choice dialog of the article layouts, with the module's current layout checked.
 * Picking a row maps its index into LAYOUTS, stores the layout when moduleId is set, passes it to
 * layoutListener and dismisses. The host sets moduleId, module and the listeners as fields before
 * the dialog is shown, and onDismiss forwards to dismissListener.
 */
package com.wellaren.feed.article;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.gospel.music.tza.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Module;

import java.util.Arrays;

/**
 * Lists the article layouts an article list knows, the module's own checked; the chosen one is
 * stored as the module's layout and handed to the list.
 */
public class LayoutSelectorFragment extends DialogFragment {
    public interface OnLayoutSelectedListener {
        void onLayoutSelected(String layout);
    }

    /** The layout names, in the order of R.array.layout_entries. */
    public static final String[] LAYOUTS = {"LIST", "LIST_RICH", "CARD_FLAT", "CARD_MAGAZINE", "CARD_MAGAZINE_X2",
            "CARD_MAGAZINE_X3", "CARD_MAGAZINE_FLAT", "CARD_MAGAZINE_FLAT_X2", "CARD_MAGAZINE_FLAT_X3", "GRID",
            "GRID_COMPACT", "TILE"};

    public Long moduleId;
    public Module module;
    public OnLayoutSelectedListener layoutListener;
    public DialogInterface.OnDismissListener dismissListener;

    public static LayoutSelectorFragment newInstance() {
        return new LayoutSelectorFragment();
    }

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // -1 checks no row: with no module, or with a layout name that indexOf cannot find in
        // LAYOUTS.
        int checked = module != null ? Arrays.asList(LAYOUTS).indexOf(module.getLayout()) : -1;
        return new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(R.string.layout)
                .setSingleChoiceItems(R.array.layout_entries, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the row index in R.array.layout_entries, so that array and
                        // LAYOUTS must list the same layouts in the same order; the fifth entry
                        // (which 4) gives CARD_MAGAZINE_X2.
                        String layout = LAYOUTS[which];
                        ApplicationContext appContext = (ApplicationContext) requireActivity().getApplicationContext();
                        // Without a moduleId the choice is only handed to the listener, not
                        // stored.
                        if (moduleId != null) {
                            appContext.database.updateModuleLayout(moduleId, layout);
                        }
                        layoutListener.onLayoutSelected(layout);
                        dismiss();
                    }
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The dialog fragment's own dismiss handling runs before the host's listener is told.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
