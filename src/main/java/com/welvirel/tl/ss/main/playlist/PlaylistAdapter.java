/*
 * Lists playlists in a RecyclerView and opens the chosen one in ActivityCommon when a row or its
 * image is tapped. Rows are bound by name, the first four positions get fixed images, and getLabel
 * gives the first letter of a name for an index label. A click builds an intent carrying the
 * playlist name, the calling class and the id as text, then hands it to the hosting
 * SSmusicActivity.
 */
package com.welvirel.tl.ss.main.playlist;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvirel.tl.ss.main.ActivityCommon;
import com.welvirel.tl.ss.main.SSmusicActivity;
import com.welvirel.tl.ss.music.library.LabelProvider;
import com.welvirel.tl.ss.music.model.IdNamePair;
import com.welvirel.tl.ss.music.playList.PlaylistFragment;
import com.ssms.slc.oneui3.R;

import java.util.ArrayList;

public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements LabelProvider {
    private PlaylistFragment fragment = null;
    private ArrayList<IdNamePair> playlists;
    Context context;

    public PlaylistAdapter(PlaylistFragment fragment, ArrayList<IdNamePair> playlists) {
        this.fragment = fragment;
        // The application context outlives the fragment. Starting an activity from a non-activity
        // context needs FLAG_ACTIVITY_NEW_TASK, which onClick sets.
        this.context = fragment.getContext().getApplicationContext();
        this.playlists = playlists;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return  playlists == null ? 0 : playlists.size();
    }

    public PlaylistViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.default_playlist_item, parent, false);
        return new PlaylistViewHolder(view);
    }

    public void bindHolder(PlaylistViewHolder holder, int position) {
        holder.titleView.setText(playlists.get(position).name);
        // Positions 0 to 3 get def1 to def4; later rows leave the image view as it is.
        if (position == 0)
            holder.imageView.setImageResource(R.drawable.def1);
        if (position == 1)
            holder.imageView.setImageResource(R.drawable.def2);
        if (position == 2)
            holder.imageView.setImageResource(R.drawable.def3);
        if (position == 3)
            holder.imageView.setImageResource(R.drawable.def4);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((PlaylistViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    class PlaylistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView titleView;
        private TextView subtitleView;
        private ImageView imageView;

        public PlaylistViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.title);
            subtitleView = (TextView) view.findViewById(R.id.sub_title);
            imageView = (ImageView) view.findViewById(R.id.def_image);
            // Both the image and the whole row open the playlist through the same onClick.
            imageView.setOnClickListener(this);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, ActivityCommon.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Title, caller class and id as text tell ActivityCommon which playlist to open; getAdapterPosition()
            // gives the row index.
            intent.putExtra("TITLE_FRAGMENT", playlists.get(getAdapterPosition()).name);
            intent.putExtra("CALL_FROM_CLASS", PlaylistFragment.class.getSimpleName());
            intent.putExtra("ADAPTER_VALUE", String.valueOf(playlists.get(getAdapterPosition()).id));
            ((SSmusicActivity) fragment.getContext()).launchIntent(intent);
        }
    }

    @Override
    public String getLabel(int position) {
        // Returns the first character of the name, so "Rock" gives "R"; an empty list gives "-".
        if (playlists.size() > 0)
            return String.valueOf(playlists.get(position).name.charAt(0));
        else
            return "-";
    }
}
