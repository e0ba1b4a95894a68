/*
 * Turns taps on a RecyclerView's children into item clicks by adapter position. The constructor
 * stores the instance in the list's tag and gives every child the same two view listeners as it
 * attaches. Those listeners look up the child's position and forward to whichever item listeners
 * are set at click time. Callers go through addTo and chain the setters, and can replace a
 * listener later, since each click reads the fields afresh.
 */
package com.wellaren.feed.article;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.gospel.music.tza.R;

/**
 * Click and long-click listeners for a RecyclerView's rows, given the row's adapter position.
 * One instance per list, kept in the list's tag: addTo returns it again.
 */
public class ItemClickSupport {
    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View view);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View view);
    }

    public final RecyclerView recyclerView;
    public OnItemClickListener clickListener;
    public OnItemLongClickListener longClickListener;

    private final View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // NO_POSITION comes back when the view no longer maps to an adapter position; such
            // clicks are dropped.
            int position = recyclerView.getChildAdapterPosition(v);
            if (clickListener != null && position != RecyclerView.NO_POSITION) {
                clickListener.onItemClicked(recyclerView, position, v);
            }
        }
    };

    private final View.OnLongClickListener onLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            int position = recyclerView.getChildAdapterPosition(v);
            // Returns false, so the long click is not consumed, when no listener is set or the
            // position is unknown; otherwise the listener's answer decides.
            return longClickListener != null && position != RecyclerView.NO_POSITION
                    && longClickListener.onItemLongClicked(recyclerView, position, v);
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The tag is set before the attach listener is added, so addTo finds this instance later
        // and a second addTo on the same list adds no second attach listener.
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // A recycled row that attaches again just gets the same two listener objects
                // again.
                view.setOnClickListener(onClick);
                view.setOnLongClickListener(onLongClick);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    /**
     * Returns the list's existing instance, else makes one; the cast relies on nothing else
     * writing this tag id.
     */
    public static ItemClickSupport addTo(RecyclerView recyclerView) {
        ItemClickSupport support = (ItemClickSupport) recyclerView.getTag(R.id.item_click_support);
        return support != null ? support : new ItemClickSupport(recyclerView);
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        longClickListener = listener;
        return this;
    }
}
