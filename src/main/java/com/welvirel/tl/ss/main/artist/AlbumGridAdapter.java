/*
 * Binds a list of albums to grid cells showing name, artist and album art, and on a tap opens the
 * album screen with that album's id, name, artist and art URI.
 */
package com.welvirel.tl.ss.main.artist;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.ssms.slc.oneui3.R;
import com.welvirel.music.album.AlbumActivity;
import com.welvirel.tl.ss.music.library.TimeFormatter;
import com.welvirel.tl.ss.music.model.Album;

import java.util.ArrayList;

/**
 * The artist's albums as a grid; a tap opens the album.
 */
public class AlbumGridAdapter extends RecyclerView.Adapter<AlbumGridAdapter.AlbumHolder> {
    private final ArtistFragment fragment;
    /**
     * Held by reference: setAlbums swaps in the caller's list rather than copying it.
     */
    private ArrayList<Album> albums = new ArrayList<>();

    public AlbumGridAdapter(ArtistFragment fragment) {
        this.fragment = fragment;
    }

    public void setAlbums(ArrayList<Album> albums) {
        this.albums = albums;
        // Rebinds every cell, since old and new lists are not compared.
        notifyDataSetChanged();
    }

    @Override
    public AlbumHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the cell itself.
        return new AlbumHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_view_item_pro, parent, false));
    }

    @Override
    public void onBindViewHolder(AlbumHolder holder, int position) {
        Album album = albums.get(position);
        holder.title.setText(album.name);
        holder.subtitle.setText(album.artist);
        // Picasso loads the art asynchronously; calling into() on a recycled cell's ImageView
        // replaces that view's earlier request.
        Picasso.get().load(TimeFormatter.getAlbumArtUri(album.id)).into(holder.image);
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    class AlbumHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title, subtitle;
        final ImageView image;

        AlbumHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.gridViewTitleText);
            subtitle = itemView.findViewById(R.id.gridViewSubText);
            image = itemView.findViewById(R.id.gridViewImage);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // getAdapterPosition gives NO_POSITION while the item is being removed or its layout
            // is pending; such a tap is dropped.
            if (position == RecyclerView.NO_POSITION) return;
            Album album = albums.get(position);
            Intent intent = new Intent(fragment.getContext(), AlbumActivity.class);
            intent.putExtra("EXTRA_ALBUM_ID", album.id);
            intent.putExtra("EXTRA_ALBUM_NAME", album.name);
            intent.putExtra("EXTRA_ALBUM_ARTIST", album.artist);
            intent.putExtra("EXTRA_IMAGE_URI", TimeFormatter.getAlbumArtUri(album.id).toString());
            // NEW_TASK lets the start go through even when the context is not an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            fragment.getContext().startActivity(intent);
        }
    }
}
