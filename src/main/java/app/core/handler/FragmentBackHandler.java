package app.core.handler;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Back for a fragment that stacks its levels in its child fragment manager: one level up, then
 * nothing more to handle.
 */
public class FragmentBackHandler {
    public final Fragment fragment;

    public FragmentBackHandler(Activity activity, Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Returns true when a level was popped.
     */
    public boolean handleBack() {
        if (!fragment.isAdded()) {
            return false;
        }
        FragmentManager manager = fragment.getChildFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
            return true;
        }
        return false;
    }
}
