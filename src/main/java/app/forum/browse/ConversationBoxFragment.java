/*
 * Shows one forum module's conversations as a paged list, loading further pages in the background
 * as the user scrolls to the end. The module id comes from the fragment arguments.
 * LoadConversationsTask asks the forum manager for page `page + 1`. On success it advances `page`,
 * creates or extends the adapter, and decides from the page size whether more pages remain. The
 * fields page, hasMore, loadTask, adapter and footerView are shared by the scroll listener, the
 * refresh menu item and the activity-result handler, and each of these resets them the same way
 * before starting a fresh load.
 */
package app.forum.browse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.core.api.ApiResponse;
import app.core.data.forum.Conversation;
import app.core.data.forum.ConversationPage;
import app.core.data.forum.ForumModule;
import com.wellaren.util.BaseTask;
import com.wellaren.util.IconTinter;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;
import app.core.util.DisplayUtils;
import com.wellaren.helper.ErrorLogger;

import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.gospel.music.tza.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * The host activity must implement ConversationSelectedListener, because onAttach casts it.
 * Tapping a row reports the module and conversation id through that callback instead of opening a
 * screen here.
 */
public class ConversationBoxFragment extends Fragment {
    // region Member Variables
    public ApplicationContext applicationContext;

    public ListView listView;
    public TextView emptyView;
    public ConversationAdapter adapter;

    public ConversationSelectedListener listener;

    /**
     * Read from the "ARG_MODULE_ID" argument in onActivityCreated, and passed on unchanged to the
     * API call and to the intents started from the menu.
     */
    public long moduleId;
    public ForumModule forumModule;
    /**
     * Index of the last page loaded successfully, with -1 meaning none yet. The task always
     * requests page + 1, so the first request after a reset is page 0.
     */
    public int page = -1;
    /**
     * Serves both as the requested page size and as the last-page test: a page with fewer than 20
     * items ends paging.
     */
    public int pageSize = 20;
    /**
     * Cleared once a short page arrives. While it is false the scroll listener starts no further
     * loads and the loading footer is removed.
     */
    public boolean hasMore = true;
    /**
     * Its status is the real guard against overlapping loads: scrolling and refresh start a new
     * task only once this one reports FINISHED.
     */
    public LoadConversationsTask loadTask;
    /**
     * Loading row shown under the list while more pages may exist. The same instance is re-added
     * after a reset removed it.
     */
    public View footerView;
    public boolean loading = false;
    // endregion

    // region Private Methods
    public int getActionBarSize() {
        // Resolves the theme's actionBarSize attribute to pixels. It returns -1 when the attribute
        // holds no dimension, and the TypedArray is recycled before returning.
        TypedValue typedValue = new TypedValue();
        int[] actionBarSizeAttr = new int[]{com.just.agentweb.R.attr.actionBarSize};
        int indexOfActionBarSize = 0;
        TypedArray a = getActivity().obtainStyledAttributes(typedValue.data, actionBarSizeAttr);
        int actionBarSize = a.getDimensionPixelSize(indexOfActionBarSize, -1);
        a.recycle();
        return actionBarSize;
    }

    /**
     * Fades the spinner out instead of hiding it at once. ProgressFadeListener sets it to GONE
     * only when the animation ends, and nothing happens when the view is already gone.
     */
    public final void hideProgress() {
        try {
            if (getView() != null) {
                ProgressBar loadingStatusView = getView().findViewById(R.id.progress);

                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                anim.setAnimationListener(new ProgressFadeListener(loadingStatusView));
                loadingStatusView.startAnimation(anim);
            }
        } catch (Exception ex) {
            ErrorLogger.error(ex);
        }
    }

    /**
     * Positions from the ListView count the padding header at index 0, so the adapter index is
     * position - 1. For example, the first conversation arrives as position 1 and maps to item 0.
     */
    public final void openConversation(int position) {
        // Open conversation detail

        Conversation clicked = adapter.getItem(position - 1);
        // The selected conversation is stored in the shared forum session before the listener is
        // notified.
        applicationContext.forumSession.currentConversation = clicked;
        listener.onConversationOpened(moduleId, clicked.id);
    }

    /**
     * Makes the spinner visible straight away. Unlike hideProgress it does not check getView()
     * first, so a missing view ends up in the catch and is logged.
     */
    public final void showProgress() {
        try {
            ProgressBar loadingStatusView = getView().findViewById(R.id.progress);
            loadingStatusView.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.error(ex);
        }
    }

    // endregion

    // region Public Methods
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Builds the list once the activity exists, and either starts the first load or reuses
        // data that survived a view re-creation.
        super.onActivityCreated(savedInstanceState);

        // This is called when the Fragment's parent Activity is
        // fully created.
        View view = getView();

        try {
            // Actionbar
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            // The argument key must match the key that callers put into the fragment arguments.
            moduleId = getArguments().getLong("ARG_MODULE_ID");

            forumModule = applicationContext.forumManager.getForumModule(moduleId);

            emptyView = view.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);

            if (applicationContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            // List won't be visible until items loaded.
            listView = view.findViewById(R.id.list);
            listView.setVisibility(View.GONE);

            // A header spacer keeps the first row from sitting under the action bar. For example,
            // an action bar of 168 px plus 2 dp at density 3 (6 px) gives a 174 px spacer.
            View paddingView = new View(getActivity());
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarSize() + DisplayUtils.dpToPx(applicationContext, 2.0F));
            paddingView.setLayoutParams(params);
            paddingView.setMinimumHeight(getActionBarSize());
            paddingView.setClickable(true);
            listView.addHeaderView(paddingView);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view,
                                        final int position, final long id) {
                    // Header and footer clicks also come through here, so openConversation shifts
                    // the index to skip the header.
                    openConversation(position);
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // A load starts only when the last visible row is the last row of the list,
                    // footer included, and more pages remain. For example, with 20 rows, a header
                    // and a footer (22 in total), first visible 15 plus 7 visible equals 22, so
                    // the next page is requested.
                    if (hasMore) {
                        if (visibleItemCount > 0 && totalItemCount > 0) {
                            if (firstVisibleItem + visibleItemCount == totalItemCount) {
                                // Check load more
                                if (!loading) {
                                    // A null loadTask does not count as finished. The first load
                                    // is therefore started only by onActivityCreated, never by
                                    // scrolling.
                                    if (loadTask != null && loadTask.getStatus() == BaseTask.TaskStatus.FINISHED) {
                                        loadTask = new LoadConversationsTask();
                                        loadTask.execute();
                                    }
                                }
                            }
                        }
                    }

                }
            });

            // Add Footer View to ListView: ProgressBar
            if (hasMore) {
                // The footer is inflated against the ListView for its layout params but not
                // attached. Adding it as non-selectable keeps taps on it from being treated as
                // items.
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // Refresh list if needed
            if (loadTask != null) {
                // When the view is re-created after a finished load, the existing adapter is
                // re-attached and nothing is fetched again. If the task is still running, its
                // onPostExecute will attach the adapter itself.
                if (loadTask.getStatus() == BaseTask.TaskStatus.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);

                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);

                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setAdapter(adapter);

                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // First creation: no task has run yet, so page -1 makes this request page 0.
                loadTask = new LoadConversationsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.error(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 8 must match the request code used when starting the new-conversation screen. A result
        // of RESULT_FIRST_USER triggers a full reload from the first page.
        if (requestCode == 8) {
            // Creating a conversation reports RESULT_FIRST_USER. Any other result code leaves the
            // list untouched.
            if (resultCode == Activity.RESULT_FIRST_USER) {
                // Refresh

                // Reset List and page
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();

                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }

                // Resetting page to -1 and hasMore to true makes the next task fetch page 0 again.
                // The cleared adapter then receives that page through addAll.
                page = -1;
                hasMore = true;
                // The footer may have been removed after a short page, so it is re-added only when
                // missing, which avoids adding it twice.
                if (listView.getFooterViewsCount() == 0) listView.addFooterView(footerView, null, false);

                // Load the first page again
                loadTask = new LoadConversationsTask();
                loadTask.execute();
            }
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // A failed cast is rethrown with the activity's name so the missing interface fails at
            // attach time rather than on the first tap.
            listener = (ConversationSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The application object is cast to ApplicationContext. The theme, forum managers and
        // session used throughout come from it.
        applicationContext = (ApplicationContext) getActivity().getApplicationContext();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

        try {
            MenuItem refreshMenu = menu.findItem(R.id.menu_refresh);
            MenuItem newConversationMenu = menu.findItem(R.id.menu_new_conversation);

            // Icons are tinted against the action bar background: white when white contrasts best
            // with it, grey600 otherwise.
            if (ColorUtils.getContrastColor(Color.parseColor(applicationContext.themeManager.getThemeConfig().ActionBarBgColor)) == Color.WHITE) {
                refreshMenu.setIcon(R.drawable.refresh);
                IconTinter.tint(applicationContext, refreshMenu, com.just.agentweb.R.color.white);

                newConversationMenu.setIcon(R.drawable.pencil_outline);
                IconTinter.tint(applicationContext, newConversationMenu, com.just.agentweb.R.color.white);
            } else {
                refreshMenu.setIcon(R.drawable.refresh);
                IconTinter.tint(applicationContext, refreshMenu, R.color.grey600);

                newConversationMenu.setIcon(R.drawable.pencil_outline);
                IconTinter.tint(applicationContext, newConversationMenu, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.error(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, so the container's layout params are not applied to the root
        // view.
        return inflater.inflate(R.layout.forum_conversation_box, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {

            case R.id.menu_refresh:
                // Refresh is ignored while a load is still running, so two tasks never append
                // pages at once.
                if (loadTask != null) {
                    if (loadTask.getStatus() != BaseTask.TaskStatus.FINISHED)
                        break;
                }

                // Reset List and page
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();

                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }

                page = -1;
                hasMore = true;
                if (listView.getFooterViewsCount() == 0) listView.addFooterView(footerView, null, false);

                // Load the first page again
                loadTask = new LoadConversationsTask();
                loadTask.execute();
                break;
            case R.id.menu_new_conversation:

                // A signed-out user is sent to sign-in first. That screen is started without a
                // request code, so no result comes back here.
                if (!forumModule.isSignedIn()) {
                    Intent intent = new Intent(applicationContext, ForumSignInActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(applicationContext, ForumNewConversationActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    // Request code 8 is the value onActivityResult checks to trigger a reload. The
                    // two must stay in step.
                    getActivity().startActivityForResult(intent, 8);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem refreshMenu = menu.findItem(R.id.menu_refresh);

        // Re-enabled every time the menu is prepared, whatever state the load is in.
        refreshMenu.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Ensures the options menu shows again when this fragment returns to the foreground.
        setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    // endregion

    // region Classes
    public class ProgressFadeListener implements Animation.AnimationListener {
        /**
         * Holds the spinner being faded, so it can be hidden at the end of the animation instead
         * of jumping back to full opacity.
         */
        public ProgressBar progressBar;

        public ProgressFadeListener(ProgressBar pb) {
            this.progressBar = pb;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

    }

    /**
     * Renders conversations with a view holder per row. The row layout comes from itemLayout,
     * chosen per theme by the load task.
     */
    public class ConversationAdapter extends ArrayAdapter<Conversation> {
        public ApplicationContext context;
        public int itemLayout;
        public List<Conversation> items;
        public LayoutInflater inflater;

        public ConversationAdapter(Context context, int resource,
                                   List<Conversation> objects, int itemLayout) {
            super(context, resource, objects);
            // Holding the application context avoids retaining the activity, and it gives access
            // to themeManager for colours and default avatars.
            this.context = (ApplicationContext) context.getApplicationContext();
            // ArrayAdapter uses the list passed in as its backing store, so addAll and clear also
            // change this list. That keeps items.get(position) in step with getCount().
            this.items = objects;
            this.itemLayout = itemLayout;

            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}
		@Override
		 public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			try {
				ConversationViewHolder viewHolder;
				// Recycled rows carry their holder in the view tag, so findViewById runs only when
				// a row is first inflated.
				if (rowView == null) {
					rowView = inflater.inflate(itemLayout, null, false);
					viewHolder = new ConversationViewHolder();
					viewHolder.author = rowView.findViewById(R.id.conversationauthor);
					viewHolder.time = rowView.findViewById(R.id.conversationtime);
					viewHolder.title = rowView.findViewById(R.id.conversationtitle);
					viewHolder.shortContent = rowView.findViewById(R.id.shortcontent);
					viewHolder.avatar = rowView.findViewById(R.id.usericon);
					rowView.setTag(viewHolder);
				} else {
					viewHolder = (ConversationViewHolder) rowView.getTag();
				}

				Conversation conv = items.get(position);
				// The raw last-user id serves as the display name until a participant entry
				// provides a username.
				String name = conv.lastUserId;
                String avatar = "";

                if (conv.participants != null) {
                    String lastUserId = conv.lastUserId;

                    if (conv.participants.containsKey(lastUserId)) {
                        // Participants are keyed by user id, and each entry is a map that may hold
                        // "icon_url" as a String and "username" as bytes.
                        HashMap<String, Object> lastUserInfo = (HashMap<String, Object>) conv.participants.get(lastUserId);
                        if (lastUserInfo.containsKey("icon_url")) {
                            avatar = (String)lastUserInfo.get("icon_url");
                        }
                        if (lastUserInfo.containsKey("username")) {
                            // The username arrives as a byte array and is decoded with the
                            // platform's default charset.
                            name = new String((byte[])lastUserInfo.get("username"));
                        }
                    }
                }

                // With a non-empty icon URL, Fresco loads the avatar, with animations auto-played.
                // Otherwise a theme-matched default image is shown.
                if (avatar != null && avatar.length() > 0) {
                    Uri uri = Uri.parse(avatar);
                    PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setUri(uri);
                    builder.setAutoPlayAnimations(true);
                    // Passing the previous controller lets Fresco reuse it when a recycled row
                    // gets a new image.
                    builder.setOldController(viewHolder.avatar.getController());
                    AbstractDraweeController controller = builder.build();
                    viewHolder.avatar.setController(controller);
                } else {
                    if (context.themeManager.isDarkTheme()) {
                        viewHolder.avatar.setImageResource(R.drawable.default_avatar_dark);
                    } else {
                        viewHolder.avatar.setImageResource(R.drawable.default_avatar_light);
                    }
                }

				viewHolder.author.setText(name);

				Date editdate = conv.date;
				if (editdate != null) {
					viewHolder.time.setVisibility(View.VISIBLE);
					// Conversations dated today show only the time, older ones only the date, both
					// in the device's default time zone.
					if (DateUtils.isSameDay(editdate, new Date())) {
						viewHolder.time.setText(DateUtils.formatTime(context, editdate, TimeZone.getDefault()));
					} else {
						viewHolder.time.setText(DateUtils.formatDate(context, editdate, TimeZone.getDefault()));
					}
				} else {
					// The text is cleared rather than the view hidden, so a recycled row never
					// keeps the previous conversation's time.
					viewHolder.time.setVisibility(View.VISIBLE);
					viewHolder.time.setText("");
				}

				// Colours are set on every bind, so a recycled row always matches the current
				// theme.
				if (context.themeManager.isDarkTheme()) {
					viewHolder.title.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
					viewHolder.time.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
					viewHolder.author.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
					viewHolder.shortContent.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
				} else {
					viewHolder.title.setTextColor(context.getResources().getColor(R.color.theme_light_title));
					viewHolder.time.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
					viewHolder.author.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
					viewHolder.shortContent.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
				}

				// Title
				if (conv.title != null && conv.title.length() > 0) {
					// A missing or empty title collapses the title view instead of leaving a blank
					// line.
					viewHolder.title.setVisibility(View.VISIBLE);
					viewHolder.title.setText(conv.title);
				} else {
					viewHolder.title.setVisibility(View.GONE);
				}
				
			} catch (Exception ex) {
				ErrorLogger.error(ex);
			}
			// Binding errors are only logged, so a row that fails still returns its view, partly
			// bound.
			return rowView;
		}

	}

    /**
     * Implemented by the host activity, which decides how to open the chosen conversation.
     */
    public interface ConversationSelectedListener {
        void onConversationOpened(Long moduleId, String conversationId);
    }

    /**
     * Caches the row's child views so rebinding a recycled row needs no lookups.
     */
    public class ConversationViewHolder {
        public TextView time;
        public TextView author;
        public TextView shortContent;
        public TextView title;
        public SimpleDraweeView avatar;
    }

    /**
     * Fetches one page off the main thread and merges it into the list on completion. A new
     * instance is needed for each load.
     */
    public class LoadConversationsTask extends BaseTask<Void, Void, ApiResponse.PagedResult<ConversationPage>> {
        @Override
        public void onPreExecute() {
            // The empty message is hidden while loading, so a new load never shows "empty" and the
            // spinner together.
            emptyView.setVisibility(View.GONE);
            showProgress();
        }

        @Override
        public ApiResponse.PagedResult<ConversationPage> doInBackground(Void... params) {
            // Stays null if the API call throws, and onPostExecute treats null as a failed load.
            ApiResponse.PagedResult<ConversationPage> conversationPage = null;
            try {
                // Updated NewPage
                int newPage = page + 1;

                // Query API
                conversationPage = applicationContext.forumManager.getConversations(moduleId, newPage, pageSize);

            } catch (Exception ex) {
                ErrorLogger.error(ex);
            }
            return conversationPage;
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public void onPostExecute(ApiResponse.PagedResult<ConversationPage> result) {
            // The fragment may have been detached while the request ran. Without this check
            // getString and getActivity below could fail.
            if (!isAdded()) {
                return;
            }

            // Rows already loaded stay on screen after a failure. The empty view appears only when
            // nothing is listed. page is not advanced, so the next attempt requests the same page
            // again.
            if (result == null || !result.success || result.data == null || result.data.conversations == null || result.data.conversations.size() < 0) {
                // Show alert. Conversations already listed stay; the empty view is for an empty box.
                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
                String errorMessage;
                // The server's own message is preferred, and the generic error string is used when
                // it is missing or empty.
                if (result != null && result.message != null && result.message.length() > 0) {
                    errorMessage = result.message;
                } else {
                    errorMessage = getString(R.string.standard_error_message);
                }
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                hideProgress();
                return;
            }

            // Increase page
            page++;

            // The first successful page creates the adapter around the returned list, with the
            // card layout that matches the current theme.
            if (adapter == null) {
                if (applicationContext.themeManager.isDarkTheme()) {
                    adapter = new ConversationAdapter(applicationContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_dark);
                } else {
                    adapter = new ConversationAdapter(applicationContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_light);
                }
                listView.setAdapter(adapter);
            } else {
                // Later pages, and the first page after a reset, are appended to the same adapter.
                adapter.addAll(result.data.conversations);
                // Covers the re-created view case, where onActivityCreated found the task
                // unfinished and set no adapter.
                if (listView.getAdapter() == null) {
                    listView.setAdapter(adapter);
                }
            }

            // Check if reach last page
            if (result.data.conversations.size() < pageSize) {
                // A short page ends paging. For example, 20 then 7 results gives page 1 and
                // hasMore false. An exact multiple of 20 costs one more request that returns fewer
                // items.
                hasMore = false;
            }

            // With no more pages the footer spinner row is taken out of the list.
            if (!hasMore) {
                // Hide footerview
                listView.removeFooterView(footerView);
            }

            // List
            if (adapter != null) {
                // The list and the empty message are toggled so exactly one of them is visible.
                if (adapter.getCount() != 0) {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }

            // Scroll to top for the first page
            if (page == 0) {
                // After the first page, the list scrolls to the first conversation below the
                // header spacer.
                listView.setSelectionAfterHeaderView();
            }

            // Loaded
            loading = false;

            // The spinner fades out only after the list state is final.
            hideProgress();

        }
    }
    //endregion
}
