/*
 * Shows a strip of tabs in a RecyclerView. The first tab shows a favourites icon and the others
 * show their titles, all tinted for the current mode. Each tab handles its own touches: a press
 * notifies the listener at once, and a short, nearly still touch counts as a tap that scrolls the
 * list to that tab and reports its position. The RecyclerView is remembered when the adapter is
 * attached, and setMode rebinds every tab to recolour it.
 */
package com.welvirel.tl.ss.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ssms.slc.oneui3.R;

public class MainTabAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private TabListener listener;
    private String[] titles;
    private RecyclerView recyclerView;
    private int tabMode;
    /**
     * Refers only to the most recently bound holder; binding stores the holder argument here as a
     * TabHolder.
     */
    private TabHolder holder;

    public MainTabAdapter(String[] titles, Context context, TabListener listener) {
        this.titles = titles;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.holder = (TabHolder) holder;
        // Mode 0, the default before setMode is called, leaves the colours as inflated.
        switch (tabMode) {
            case 1:
                this.holder.iconView.setColorFilter(context.getResources().getColor(R.color.white));
                this.holder.titleView.setTextColor(context.getResources().getColor(R.color.white));
                break;
            case 2:
                this.holder.iconView.setColorFilter(context.getResources().getColor(R.color.black));
                this.holder.titleView.setTextColor(context.getResources().getColor(R.color.black));
                break;
            case 3:
                this.holder.iconView.setColorFilter(context.getResources().getColor(R.color.white));
                this.holder.titleView.setTextColor(context.getResources().getColor(R.color.white));
                break;
        }
        // Views are recycled, so a holder reused at position 0 gets its icon shown again and the
        // title of a later position cleared.
        if (position == 0) {
            this.holder.iconView.setImageResource(R.drawable.main_favorite);
            this.holder.iconView.setVisibility(View.VISIBLE);
            this.holder.titleView.setText(null);
        } else {
            this.holder.iconView.setVisibility(View.GONE);
            this.holder.titleView.setText(titles[position]);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_item_tabtrip_1, parent, false);
        return new TabHolder(view);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public int getItemCount() {
        // One tab per title, so the array fixes the tab count; the title at position 0 is never
        // displayed.
        return titles.length;
    }

    /**
     * Mode 1 or 3 tints tabs white, mode 2 black, and any other value keeps the inflated colours.
     * notifyDataSetChanged rebinds the tabs so the change shows at once.
     */
    public void setMode(int tabMode) {
        this.tabMode = tabMode;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The first two positions report type 1 and the rest type 2; onCreateViewHolder inflates
        // the same layout for both.
        if (position == 0 || position == 1) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Touch state is kept per holder, so the down values of one tab are only compared with later
     * events on that same tab.
     */
    class TabHolder extends RecyclerView.ViewHolder implements View.OnTouchListener {
        private RelativeLayout container;
        private TextView titleView;
        private ImageView iconView;
        private long upTime, downTime;
        private float upX, upY, downX, downY;

        @SuppressLint("ClickableViewAccessibility")
        public TabHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title_tab);
            container = (RelativeLayout) itemView.findViewById(R.id.container1);
            iconView = (ImageView) itemView.findViewById(R.id.item_12);
            container.setOnTouchListener(this);
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Returning true for ACTION_DOWN keeps the rest of the gesture coming to this
            // listener; other actions, such as moves, return false.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downTime = System.currentTimeMillis();
                    downX = event.getX();
                    downY = event.getY();
                    if (null != listener) {
                        listener.onTabPressed();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                // Cancel is measured the same way as up, so a quick cancelled touch can still
                // count as a tap.
                case MotionEvent.ACTION_CANCEL:
                    upTime = System.currentTimeMillis();
                    upX = event.getX();
                    upY = event.getY();
                    // Example: down at (10, 10) and up at (15, 12) 150 ms later gives 5 px and 2
                    // px of movement, which is a tap; the same touch lasting 250 ms is ignored.
                    long elapsedTime = upTime - downTime;
                    float elapsedX = Math.abs(downX - upX);
                    float elapsedY = Math.abs(downY - upY);
                    // Short touch with little movement counts as a tap
                    if (elapsedTime < 200 && elapsedX < 20 && elapsedY < 20) {
                        // Move position
                        recyclerView.smoothScrollToPosition(getAdapterPosition());
                        // recyclerView is set in onAttachedToRecyclerView, so taps need the
                        // adapter to be attached; the position is read at the moment of the tap.
                        if (null != listener) {
                            listener.onTabSelected(getAdapterPosition());
                        }
                    }
                    return true;
            }
            return false;
        }
    }

    /**
     * onTabPressed fires on every touch down, and onTabSelected fires only for taps, with the
     * tapped tab's adapter position.
     */
    public interface TabListener {
        void onTabPressed();

        void onTabSelected(int position);
    }
}
