/*
 * Adapts the playing queue to a widget list. onDataSetChanged copies the music service's queue
 * into a local list, but only when the app reports ready; otherwise the list stays empty. getCount
 * and getViewAt read that copy until the next refresh. Each row's click fill-in carries the row's
 * position.
 */
package com.welvirel.tl.ss.music.services;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.model.Song;
import com.ssms.slc.oneui3.R;

import java.util.ArrayList;

/**
 * Feeds the widget's queue list: one row per song of the playing queue. A row fills the
 * widget's template intent with the extra INDEX, which NotificationBroadcastReceiver plays.
 */
public class QueueWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The factory keeps the application context, which outlives this service.
        return new QueueFactory(getApplicationContext());
    }

    static class QueueFactory implements RemoteViewsFactory {
        private final Context context;
        /**
         * The queue as copied at the last refresh; getViewAt indexes it, so a position must be
         * below songs.size().
         */
        private final ArrayList<Song> songs = new ArrayList<>();

        QueueFactory(Context context) {
            this.context = context;
        }

        @Override
        public void onCreate() {
        }

        @Override
        public void onDataSetChanged() {
            // Cleared first, so an app that is not ready yields an empty list instead of the
            // previous queue.
            songs.clear();
            Common app = (Common) context.getApplicationContext();
            if (app.isReady()) {
                songs.addAll(app.getMusicService().getQueue());
            }
        }

        @Override
        public void onDestroy() {
            songs.clear();
        }

        @Override
        public int getCount() {
            return songs.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.queue_widget_item);
            row.setTextViewText(R.id.queue_widget_title, songs.get(position).title);
            row.setTextViewText(R.id.queue_widget_artist, songs.get(position).artist);
            // The extra is merged into the widget's template intent when this row is tapped.
            row.setOnClickFillInIntent(R.id.queue_widget_row, new Intent().putExtra("INDEX", position));
            return row;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Null lets the widget host show its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change whenever the queue is reordered, which is why
            // hasStableIds returns false.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }
}
