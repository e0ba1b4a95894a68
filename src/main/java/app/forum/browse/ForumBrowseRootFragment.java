/*
 * Hosts forum browsing in a single frame and seeds it with the root ForumBrowseFragment for the
 * module passed as ModuleId. Deeper levels are later pushed into that same frame through this
 * fragment's child manager. On resume it registers a FragmentBackHandler for itself with
 * MainActivity.
 */
package app.forum.browse;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.wellaren.activity.MainActivity;
import com.gospel.music.tza.R;

import app.core.handler.FragmentBackHandler;
import com.wellaren.helper.ErrorLogger;

public class ForumBrowseRootFragment extends Fragment {
	public long moduleId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Get module id from parameters
		moduleId = getArguments().getLong("ModuleId");

		View view = inflater.inflate(R.layout.forum_browse_root, container,
				false);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			setMenuVisibility(true);
			MainActivity mainActivity = (MainActivity) getActivity();
			mainActivity.setBackHandler(new FragmentBackHandler(mainActivity, this));
		} catch (Exception ex) {
			ErrorLogger.error(ex);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			
			// Delays the commit by zero ms, to after the current lifecycle callback; the isAdded
			// check covers a detach in between.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isAdded()) {
						return;
					}
					
					// A restored child manager may already hold the root, so the tag check stops a
					// second one being added.
					if (getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") == null) {
						Fragment details = new ForumBrowseFragment();
						Bundle args = new Bundle();
						args.putLong("ModuleId", moduleId);
						details.setArguments(args);
						// Kept across configuration changes, so its load task and adapter survive.
						details.setRetainInstance(true);

						FragmentTransaction transaction = getChildFragmentManager()
								.beginTransaction();
						transaction.replace(R.id.forum_browse_root_frame,
								details, "ForumBrowseFragment");
						transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						transaction.commit();
					}
				}
			}, 0);

		} catch (Exception ex) {
			ErrorLogger.error(ex);
		}
	}
}
