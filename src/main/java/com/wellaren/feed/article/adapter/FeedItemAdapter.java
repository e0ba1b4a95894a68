/*
 * Binds a list of FeedItems to rows whose view type comes from the position and from whether the
 * entry is null. Null entries stand for the header and placeholder slots. The row layouts, margins
 * and grid and list flags are fixed in the constructor. Each bind copies the app context's playing
 * item and play state into the item before building its state text. Changes made while the adapter
 * is inactive are only recorded, then replayed as one full refresh when setActive(true) is called.
 */
package com.wellaren.feed.article.adapter;

import android.media.session.PlaybackState;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.offline.Download;
import com.gospel.music.tza.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Feed;
import com.wellaren.data.FeedItem;
import com.wellaren.data.Module;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The rows of an article list, one per item, on the row layout the list's layout chooses. The
 * list holds a null header slot at 0 (view type -1, the space under the app bar), null slots
 * spaced through it (-2, placeholders) and, when a first layout is given, the first article on it
 * (type 0). A row shows title, source, date and state: starred, played, its download and whether
 * it is the item playing.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<FeedItemAdapter.ViewHolder> {
    /**
     * Types -1 and -2 inflate the fixed header and placeholder layouts; types 0 and 1 inflate the
     * firstLayout and layout resources passed in.
     */
    public static final int TYPE_HEADER = -1;
    public static final int TYPE_PLACEHOLDER = -2;
    public static final int TYPE_FIRST = 0;
    public static final int TYPE_ITEM = 1;

    /**
     * What the host screen sets for every row: the theme's text colours and its date format.
     */
    public static class Options {
        /**
         * Picks the dark text colour and, on article rows, the dark card background.
         */
        public boolean darkTheme;
        public DateFormat dateFormat;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView source;
        public final TextView date;
        public final TextView state;

        public ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.feeditem_title);
            source = view.findViewById(R.id.feeditem_source);
            date = view.findViewById(R.id.feeditem_date);
            state = view.findViewById(R.id.feeditem_state);
        }
    }

    /**
     * Read on each bind for the playing item's id and the play state.
     */
    public final ApplicationContext appContext;
    public List<FeedItem> items;
    public final Hashtable<Long, Feed> feedsById;
    /**
     * May be null; getSourceName then gives an empty source for a feed without a title.
     */
    public final Hashtable<Long, Module> modulesById;
    public final int layout;
    /**
     * -1 means no separate first-row layout, so position 1 is an ordinary item.
     */
    public final int firstLayout;
    /** Margin around each row, in px. */
    public final int spacing;
    /** Grid cells are narrow: they show the title and state only. */
    public final boolean grid;
    /** List rows run edge to edge: no side margin. */
    public final boolean list;
    public final Options options;
    /** Rows kept off screen, ready to show again: one grid row's worth and one more. */
    public final int cacheSize;
    /**
     * While false, updateItem only sets changedWhileInactive instead of notifying.
     */
    public boolean active = true;
    public boolean changedWhileInactive;

    public FeedItemAdapter(ApplicationContext appContext, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById, Hashtable<Long, Module> modulesById, int layout, int firstLayout, int spacing, boolean grid, boolean list, String layoutName, Options options, int cacheSize) {
        this.appContext = appContext;
        // A null list becomes an empty one, so getItemCount and addItems need no null check.
        this.items = items != null ? items : new ArrayList<FeedItem>();
        this.feedsById = feedsById;
        this.modulesById = modulesById;
        this.layout = layout;
        this.firstLayout = firstLayout;
        this.spacing = spacing;
        this.grid = grid;
        this.list = list;
        this.options = options;
        this.cacheSize = cacheSize;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Keeps cacheSize rows detached but still bound, so scrolling back to them needs no
        // rebind.
        recyclerView.setItemViewCacheSize(cacheSize);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the header, whatever the list holds there, so that entry is never
        // read.
        if (position == 0) {
            return TYPE_HEADER;
        }
        if (items.get(position) == null) {
            return TYPE_PLACEHOLDER;
        }
        // Example: with firstLayout -1, position 1 is TYPE_ITEM; with a first layout given,
        // position 1 is TYPE_FIRST unless its entry is null, which the check above turns into a
        // placeholder.
        return position == 1 && firstLayout != -1 ? TYPE_FIRST : TYPE_ITEM;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int res = viewType == TYPE_HEADER ? R.layout.feeditem_header
                : viewType == TYPE_PLACEHOLDER ? R.layout.feeditem_placeholder
                : viewType == TYPE_FIRST ? firstLayout : layout;
        View view = LayoutInflater.from(parent.getContext()).inflate(res, parent, false);
        // Only article rows take margins and the dark background; header and placeholder rows keep
        // their layout's own.
        if (viewType == TYPE_ITEM || viewType == TYPE_FIRST) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            // Example: spacing 8 gives 8px on all four sides for cards and grid cells, but 0 left
            // and right for list rows.
            params.setMargins(list ? 0 : spacing, spacing, list ? 0 : spacing, spacing);
            if (options.darkTheme) {
                view.setBackgroundResource(R.color.card_background_dark);
            }
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        FeedItem item = items.get(position);
        // Null entries are header or placeholder slots; a holder whose layout has no title view is
        // also left as inflated.
        if (item == null || holder.title == null) {
            return;
        }
        // Refreshed from the app context on every bind, so getStateText below sees the current
        // playback.
        item.isPlaying = item.getFeedItemId() != null && item.getFeedItemId().equals(appContext.playingFeedItemId);
        item.playState = appContext.playState;

        int textColor = holder.itemView.getResources().getColor(options.darkTheme ? R.color.main_text_dark : R.color.main_text_light);
        holder.title.setText(item.getTitle());
        holder.title.setTextColor(textColor);
        // Read items are dimmed to half opacity.
        holder.title.setAlpha(item.getIsRead() ? 0.5f : 1f);
        holder.source.setVisibility(grid ? View.GONE : View.VISIBLE);
        // Grid cells hide both source and date; other rows hide the date only when the item has
        // none.
        holder.date.setVisibility(grid || item.getPubDate() == null ? View.GONE : View.VISIBLE);
        holder.source.setText(getSourceName(item));
        if (item.getPubDate() != null) {
            holder.date.setText(options.dateFormat.format(item.getPubDate()));
        }
        holder.state.setText(getStateText(item));
    }

    /**
     * The item's feed title, else the name of the module the feed belongs to.
     */
    public String getSourceName(FeedItem item) {
        // Prefers the feed in feedsById under the item's feed id, and falls back to the item's own
        // feed object when the id is missing or not in the table.
        Feed feed = item.getFeed() != null && item.getFeed().getFeedId() != null ? feedsById.get(item.getFeed().getFeedId()) : null;
        if (feed == null) {
            feed = item.getFeed();
        }
        if (feed == null) {
            return "";
        }
        if (feed.getTitle() != null) {
            return feed.getTitle();
        }
        // With no table, no match or a module without a name, the source comes out empty or null.
        Module owner = modulesById != null ? modulesById.get(feed.getModuleId()) : null;
        return owner != null ? owner.getName() : "";
    }

    /**
     * Joins the parts with " · " in a fixed order: starred, played, download state, then playing
     * or paused; with no parts the result is an empty string.
     */
    public String getStateText(FeedItem item) {
        List<String> parts = new ArrayList<String>();
        if (item.getIsStar()) {
            parts.add(appContext.getString(R.string.state_starred));
        }
        Integer duration = item.getEnclosureDuration();
        Integer played = item.getEnclosureCurrentPosition();
        // Played means a positive position and either no known duration or a position equal to it:
        // 300 of 300 is played, 120 of 300 is not, and 120 with duration 0 is played.
        if (played != null && played > 0 && (duration == null || duration == 0 || played.equals(duration))) {
            parts.add(appContext.getString(R.string.state_played));
        }
        switch (item.DownloadState) {
            case Download.STATE_QUEUED:
                parts.add(appContext.getString(R.string.state_download_queued));
                break;
            case Download.STATE_DOWNLOADING:
                // A negative percentage means progress is unknown, so the plain downloading text
                // shows; otherwise the rounded percent does, so 42.6 shows as 43.
                parts.add(item.PercentDownloaded < 0 ? appContext.getString(R.string.downloading) : appContext.getString(R.string.state_downloading, Math.round(item.PercentDownloaded)));
                break;
            case Download.STATE_STOPPED:
                parts.add(appContext.getString(R.string.state_download_paused));
                break;
            case Download.STATE_COMPLETED:
                parts.add(appContext.getString(R.string.state_downloaded));
                break;
            case Download.STATE_FAILED:
                parts.add(appContext.getString(R.string.state_download_failed));
                break;
            default:
                break;
        }
        if (item.isPlaying) {
            // Any play state other than paused reads as playing.
            parts.add(appContext.getString(item.playState == PlaybackState.STATE_PAUSED ? R.string.state_paused : R.string.state_playing));
        }
        return android.text.TextUtils.join(" · ", parts);
    }

    public FeedItem getItem(int position) {
        // Out-of-range positions give null, as do header and placeholder slots.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public void setItems(List<FeedItem> items) {
        this.items = items;
        // The given list replaces the old one as it is, and every row is rebound.
        notifyDataSetChanged();
    }

    public void addItems(List<FeedItem> newItems) {
        // New rows are announced as one range inserted at the old end, so the existing rows are
        // not rebound.
        int start = items.size();
        items.addAll(newItems);
        notifyItemRangeInserted(start, newItems.size());
    }

    /**
     * Redraws the item's row; while the list is inactive (its screen away) the rows are redrawn
     * when it comes back instead.
     */
    public void updateItem(FeedItem item) {
        // Matches by equals; an item not in the list is ignored.
        int position = items.indexOf(item);
        if (position < 0) {
            return;
        }
        if (active) {
            notifyItemChanged(position);
        } else {
            changedWhileInactive = true;
        }
    }

    public void removeItem(FeedItem item) {
        int position = items.indexOf(item);
        if (position >= 0) {
            // Removes only the first matching entry.
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void setActive(boolean active) {
        this.active = active;
        // Clears the flag before the full refresh, so later updates are tracked afresh; going
        // inactive does nothing else.
        if (active && changedWhileInactive) {
            changedWhileInactive = false;
            notifyDataSetChanged();
        }
    }
}
