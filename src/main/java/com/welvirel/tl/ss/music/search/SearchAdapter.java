/*
 * Shows mixed search results in one RecyclerView list: songs, albums, artists, genres and String
 * section headers, each element choosing its row layout by its runtime type. getItemViewType maps
 * each element's class to a code 0 to 4. createHolder uses that code to inflate a layout and build
 * a holder, and bindHolder uses it again to fill that holder. Each holder is its own click
 * listener: a song starts playback through the shared Common application object, an album opens
 * AlbumActivity, and an artist or genre opens ActivityCommon with extras naming it. Clicks read
 * the adapter's items list at the holder's current position, so they see whatever setItems last
 * installed.
 */
package com.welvirel.tl.ss.music.search;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.welvirel.tl.ss.main.ActivityCommon;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.artist.ArtistAdapter;
import com.welvirel.music.album.AlbumActivity;
import com.welvirel.tl.ss.music.edge.display.DisplayUtils;
import com.welvirel.tl.ss.music.edge.model.visuaeffect.bar.MusicVisualizer;
import com.welvirel.tl.ss.music.library.FontUtils;
import com.welvirel.tl.ss.music.library.TimeFormatter;
import com.welvirel.tl.ss.music.model.Album;
import com.welvirel.tl.ss.music.model.Artist;
import com.welvirel.tl.ss.music.model.Genre;
import com.welvirel.tl.ss.music.model.Song;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.ssms.slc.oneui3.R;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter {

    /**
     * Raw list mixing Song, Album, Artist, Genre and String elements; null until setItems is first
     * called.
     */
    private List items;
    private Context context;
    /**
     * The application object, used in song clicks to reach the playback handler.
     */
    private Common common;
    /**
     * Kept so genre binding and header font loading can reach the application context.
     */
    private SearchActivity activity;

    /**
     * The application object must be a Common, or the cast throws ClassCastException here at
     * construction.
     */
    public SearchAdapter(SearchActivity activity) {
        this.context = activity.getApplicationContext();
        this.common = (Common) activity.getApplicationContext();
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView draws nothing before the first setItems
        // call.
        return items == null ? 0 : items.size();
    }

    @Override
    public SearchAdapter.BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindHolder((BaseViewHolder) viewHolder, i);
    }

    /**
     * Checks run in order and the first match wins; codes 0 to 4 must stay in step with the cases
     * in createHolder and bindHolder. An element of any other type gets 5.
     */
    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof Song) return 0;
        if (items.get(position) instanceof Album) return 1;
        if (items.get(position) instanceof String) return 2;
        if (items.get(position) instanceof Artist) return 3;
        if (items.get(position) instanceof Genre) return 4;
        return 5;
    }

    /**
     * Inflates with attachToRoot false because the RecyclerView attaches the row itself. Songs and
     * artists share one list-row layout, while albums and genres use grid layouts.
     */
    public SearchAdapter.BaseViewHolder createHolder(ViewGroup parent, int viewType) {

        View view;
        SearchAdapter.BaseViewHolder holder = null;

        switch (viewType) {
            case 0:
                view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.list_view_item_song_page_pro, parent, false);
                holder = new SongViewHolder(view);
                break;
            case 1:
                view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.grid_view_item_pro, parent, false);
                holder = new AlbumViewHolder(view);
                break;
            case 2:
                view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.layout_header, parent, false);
                holder = new HeaderViewHolder(view);
                break;
            // Artists reuse the song row layout, so ArtistViewHolder looks up the same title,
            // subtitle and icon ids as SongViewHolder.
            case 3:
                view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.list_view_item_song_page_pro, parent, false);
                holder = new ArtistViewHolder(view);
                break;
            case 4:
                view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.grid_view_item_genre, parent, false);
                holder = new GenreViewHolder(view);
                break;
        }

        return holder;

    }

    /**
     * Runs getItemViewType again for position i and casts both the holder and the element to
     * match. The casts hold because the same code chose the holder's class in createHolder.
     */
    public void bindHolder(BaseViewHolder holder, int i) {
        switch (getItemViewType(i)) {
            case 0:
                final SongViewHolder songViewHolder = (SongViewHolder) holder;
                final Song song = (Song) items.get(i);
                songViewHolder.title.setText(song.title);
                songViewHolder.subtitle.setText(song.album);
                // Album art is located by the song's albumId and loaded asynchronously into the
                // row icon.
                ImageLoader.getInstance().displayImage(TimeFormatter.getAlbumArtUri(song.albumId).toString(), songViewHolder.image);
                break;
            case 1:
                AlbumViewHolder albumViewHolder = (AlbumViewHolder) holder;
                Album album = (Album) items.get(i);
                albumViewHolder.title.setText(album.name);
                albumViewHolder.subtitle.setText(album.artist);
                ImageLoader.getInstance().displayImage(TimeFormatter.getAlbumArtUri(album.id).toString(), albumViewHolder.image);
                break;
            case 2:
                ((HeaderViewHolder) holder).headerText.setText((String) items.get(i));
                break;
            case 3:
                final ArtistViewHolder artistViewHolder = (ArtistViewHolder) holder;
                Artist artist = (Artist) items.get(i);
                artistViewHolder.title.setText(artist.name);

                    // The icon's visibility is set from the load result on every bind, so a
                    // recycled row that once showed an image hides it when this artist's image
                    // fails to load.
                    Picasso.get().load(artist.imageUri).into(artistViewHolder.image, new Callback() {
                        @Override
                        public void onSuccess() {
                            artistViewHolder.image.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError(Exception e) {
                            artistViewHolder.image.setVisibility(View.GONE);
                        }
                    });

                // The subtitle puts the album count first and the track count second, joined by "
                // | ", each worded through its plural resource for the count.
                String trackcount = TimeFormatter.formatPlural(context, R.plurals.Ntracks, artist.trackCount);
                String albumcount = TimeFormatter.formatPlural(context.getApplicationContext(), R.plurals.Nalbums, artist.albumCount);
                artistViewHolder.subtitle.setText(albumcount + " | " + trackcount);
                break;
            case 4:
                GenreViewHolder genreViewHolder = (GenreViewHolder) holder;
                Genre genre = (Genre) items.get(i);
                // Genres load their own imageUri directly instead of an album-art URI.
                ImageLoader.getInstance().displayImage(genre.imageUri, genreViewHolder.image);
                genreViewHolder.title.setText(genre.name);
                String albumcounts = TimeFormatter.formatPlural(activity.getApplicationContext(), R.plurals.Nalbums, genre.albumCount);
                genreViewHolder.subtitle.setText(albumcounts);
                break;
        }
    }

    /**
     * Keeps the caller's list object itself rather than a copy, then asks the RecyclerView to
     * rebind every row.
     */
    public void setItems(List items) {
        this.items = items;
        notifyDataSetChanged();
    }


    /**
     * Common supertype, so createHolder can return any of the row holders through one type.
     */
    class BaseViewHolder extends RecyclerView.ViewHolder {

        public BaseViewHolder(View itemView) {
            super(itemView);
        }

    }


    class SongViewHolder extends BaseViewHolder implements View.OnClickListener {
        private TextView title;
        private TextView subtitle;
        private ImageView image;
        private ImageView defaultImage;
        private RelativeLayout selectLayout;
        private MusicVisualizer visualizer;

        public SongViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.listViewTitleText);
            subtitle = (TextView) itemView.findViewById(R.id.listViewSubText);
            image = (ImageView) itemView.findViewById(R.id.listViewLeftIcon);
            defaultImage = (ImageView) itemView.findViewById(R.id.image_song_default);
            // The default song image is shown at creation, and nothing in this adapter hides it
            // again.
            defaultImage.setVisibility(View.VISIBLE);
            selectLayout = (RelativeLayout) itemView.findViewById(R.id.select_song);
            visualizer = (MusicVisualizer) itemView.findViewById(R.id.visualizer);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

                // Plays only the tapped song
                ArrayList<Song> songs = new ArrayList<>();
                // getAdapterPosition gives the row's current index in items, and index 0 starts
                // playback at the only song in the new queue.
                songs.add((Song) items.get(getAdapterPosition()));
                common.getPlaybackHandler().playFrom(songs, 0);

        }

    }

    class AlbumViewHolder extends BaseViewHolder implements View.OnClickListener {
        private TextView title;
        private TextView subtitle;
        private ImageView image;
        private CardView cardView;
        private ImageView chooseIcon;
        private ImageView notChooseIcon;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            // Tile width is the full screen width divided by the grid column count, taken from
            // system display metrics rather than the parent's size. For example, 1080 px across 3
            // columns gives 360 px wide, and at density 3 the height becomes 360 minus 60 px, or
            // 300 px.
            int width = Resources.getSystem().getDisplayMetrics().widthPixels / Common.getGridColumns();
            title = (TextView) itemView.findViewById(R.id.gridViewTitleText);
            subtitle = (TextView) itemView.findViewById(R.id.gridViewSubText);
            image = (ImageView) itemView.findViewById(R.id.gridViewImage);
            cardView = (CardView) itemView.findViewById(R.id.gridViewImage1);
            chooseIcon = (ImageView) itemView.findViewById(R.id.has_choose);
            notChooseIcon = (ImageView) itemView.findViewById(R.id.has_not_choose);
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) cardView.getLayoutParams();
            rl.width = width;
            rl.height = width - DisplayUtils.dpToPx(context, 20.0F);
            cardView.setLayoutParams(rl);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Album album = (Album) items.get(getAdapterPosition());
                // context is the application context, not an activity, so FLAG_ACTIVITY_NEW_TASK
                // is required for startActivity to accept it.
                Intent intentAlbum = new Intent(context, AlbumActivity.class);
                intentAlbum.putExtra("EXTRA_ALBUM_ID", album.id);
                intentAlbum.putExtra("EXTRA_ALBUM_NAME", album.name);
                intentAlbum.putExtra("EXTRA_ALBUM_ARTIST", album.artist);
                // The art URI is built the same way as in bindHolder, so the album screen can show
                // the same image.
                intentAlbum.putExtra("EXTRA_IMAGE_URI", TimeFormatter.getAlbumArtUri(album.id).toString());
                intentAlbum.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentAlbum);
        }

    }

    class ArtistViewHolder extends BaseViewHolder implements View.OnClickListener {
        private TextView title;
        private TextView subtitle;
        private ImageView image;
        private ImageView chooseIcon;
        private ImageView notChooseIcon;
        private RelativeLayout selectLayout;

        public ArtistViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.listViewTitleText);
            subtitle = (TextView) itemView.findViewById(R.id.listViewSubText);
            image = (ImageView) itemView.findViewById(R.id.listViewLeftIcon);
            chooseIcon = (ImageView) itemView.findViewById(R.id.has_choose);
            notChooseIcon = (ImageView) itemView.findViewById(R.id.has_not_choose);
            selectLayout = (RelativeLayout) itemView.findViewById(R.id.select_song);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Artist artist = (Artist) items.get(getAdapterPosition());
                Intent intentTrack = new Intent(context, ActivityCommon.class);
                intentTrack.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentTrack.putExtra("TITLE_FRAGMENT", artist.name);
                // Reuses ArtistAdapter's call-from tag, so ActivityCommon handles this tap as it
                // would one from the artist list. The artist id travels as a String.
                intentTrack.putExtra("CALL_FROM_CLASS", ArtistAdapter.callFromClass);
                intentTrack.putExtra("ADAPTER_VALUE", String.valueOf(artist.id));
                context.startActivity(intentTrack);
        }

    }

    class GenreViewHolder extends BaseViewHolder implements View.OnClickListener {
        private TextView title;
        private TextView subtitle;
        private ImageView image;
        private ImageView chooseIcon;
        private ImageView notChooseIcon;

        public GenreViewHolder(View itemView) {
            super(itemView);
            int width = Resources.getSystem().getDisplayMetrics().widthPixels / Common.getGridColumns();
            title = (TextView) itemView.findViewById(R.id.gridViewTitleText);
            subtitle = (TextView) itemView.findViewById(R.id.gridViewSubText);
            image = (ImageView) itemView.findViewById(R.id.gridViewImage);
            chooseIcon = (ImageView) itemView.findViewById(R.id.has_choose);
            notChooseIcon = (ImageView) itemView.findViewById(R.id.has_not_choose);
            // The card is only resized here and not kept as a field, since binding never touches
            // it.
            CardView cardView = (CardView) itemView.findViewById(R.id.gridViewImage1);
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) cardView.getLayoutParams();
            rl.width = width;
            rl.height = width - DisplayUtils.dpToPx(context, 20.0F);
            cardView.setLayoutParams(rl);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Genre genre = (Genre) items.get(getAdapterPosition());
                Intent intentTrack = new Intent(context, ActivityCommon.class);
                intentTrack.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentTrack.putExtra("TITLE_FRAGMENT", genre.name);
                // A literal tag marks the request as coming from genres, with the genre id sent as
                // a String in ADAPTER_VALUE.
                intentTrack.putExtra("CALL_FROM_CLASS", "AdapterGenres");
                intentTrack.putExtra("ADAPTER_VALUE", String.valueOf(genre.id));
                context.startActivity(intentTrack);
        }

    }

    class HeaderViewHolder extends BaseViewHolder {
        public TextView headerText;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerText = (TextView) itemView.findViewById(R.id.section_header);
            // The header typeface is looked up each time a header holder is created, not on each
            // bind.
            headerText.setTypeface(FontUtils.getTypeface(activity.getApplicationContext(), "Futura-Bold-Font"));

        }

    }

}
