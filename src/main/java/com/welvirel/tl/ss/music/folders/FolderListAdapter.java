/*
 * Shows a folder browser's rows in a RecyclerView, fed by FolderFragment through setData with four
 * parallel lists indexed by row. setData inserts a row of type 5 at index 0. getItemViewType maps
 * that row to view type 1, which shows the current folder's name and calls navigateUp when tapped.
 * Every other type maps to view type 0; there, type 0 shows a folder icon, type 3 a song icon and
 * anything else a default icon. Taps on normal rows go to onItemClick, and overflow taps go to
 * showSongMenu or showFolderMenu.
 */
package com.welvirel.tl.ss.music.folders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvirel.tl.ss.main.folder.FolderFragment;
import com.welvirel.tl.ss.music.Common;
import com.ssms.slc.oneui3.R;

import java.io.File;
import java.util.List;

public class FolderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>

{

    private Context context;
    private Common app;
    private FolderFragment listener;

    /**
     * All four lists must have the same size, since a row index is used in each; getItemCount
     * counts only paths.
     */
    private List<String> titles;
    private List<String> subtitles;
    private List<String> paths;
    private List<Integer> types;

    public FolderListAdapter(FolderFragment listener) {
        this.listener = listener;
        this.context = listener.getContext();
        this.app = (Common) context.getApplicationContext();
    }

    @Override
    public int getItemCount() {
        // Before setData runs, paths is null, so there are no rows and binding never touches the
        // other null lists.
        if(paths==null){return 0;}

        return paths.size();

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        switch (viewHolder.getItemViewType()) {

            case 0:

                FolderViewHolder folderHolder = (FolderViewHolder) viewHolder;
                folderHolder.title.setText(titles.get(position));
                folderHolder.subtitle.setText(subtitles.get(position));
                if (types.get(position)==0) {
                    folderHolder.icon.setImageResource(R.drawable.icon_folderblue);
                } else if (types.get(position)==3){
                    folderHolder.icon.setImageResource(R.drawable.icon_mp3);
                }
                else folderHolder.icon.setImageResource(R.drawable.icon_default);

                break;

            case 1:

                UpFolderViewHolder upHolder = (UpFolderViewHolder) viewHolder;
                // For a current path of /storage/Music the title becomes "....Music", taken from
                // the last name element of the path.
                upHolder.title.setText("...." + new File(listener.getCurrentPath()).getName());
                upHolder.icon.setImageResource(R.drawable.drawable_up_folder);
                break;

        }

    }

    public class FolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView icon;
        private TextView title;
        private TextView subtitle, rightSubtitle;
        private ImageView overflowButton;

        public FolderViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.listViewLeftIcon);
            title = itemView.findViewById(R.id.listViewTitleText);
            subtitle = itemView.findViewById(R.id.listViewSubText);
            rightSubtitle = itemView.findViewById(R.id.listViewRightSubText);
            // INVISIBLE keeps the right subtitle's space in the layout, unlike GONE, which the
            // overflow button uses below.
            rightSubtitle.setVisibility(View.INVISIBLE);
            overflowButton=itemView.findViewById(R.id.listViewOverflow);
            overflowButton.setOnClickListener(this);
            overflowButton.setVisibility(View.GONE);

            overflowButton.setOnClickListener(this);
            itemView.setOnClickListener(this);
            // The view was inflated with its RecyclerView parent, so its layout params are
            // RecyclerView.LayoutParams; the row height is fixed at 72 dp, converted to pixels by
            // app.dpToPx.
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            params.height= (int)app.dpToPx(72,context);
            itemView.setLayoutParams(params);
            icon.setScaleX(.55f);
            icon.setScaleY(.55f);

        }

        @Override
        public void onClick(View view) {
            // A holder without an adapter position (-1) ignores the tap.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            if (view.getId()==R.id.listViewOverflow && listener!=null) {
                // With types [5, 0, 3, 0, 3] and a tap at position 4, one type-3 row comes before
                // it, so pos is 1; the up row and folders are not counted.
                if (types.get(getAdapterPosition())==3){
                    // index of this song among the song entries only
                    int pos=0;
                    for(int i=0;i<getAdapterPosition();i++){
                        if(types.get(i)==3) pos++;
                    }
                listener.showSongMenu(view, pos);
            }else listener.showFolderMenu(view, getAdapterPosition());
            }else {
                // The position passed on counts the up row, so the first real entry arrives as 1.
                listener.onItemClick(getAdapterPosition());
            }
        }


    }

    /**
     * The given lists are stored by reference and then changed in place, so the caller sees the
     * inserted first row, and each list must support add.
     */
    public void setData(List<String> titles, List<Integer> types,
                        List<String> subtitles, List<String> paths) {

        this.titles = titles;

        this.types = types;
        this.subtitles = subtitles;
        this.paths = paths;
        // first row is the "up one folder" entry, marked by type 5
        this.titles.add(0, "ad");
        this.types.add(0, 5);
        this.subtitles.add(0, "ad");
        this.paths.add(0, "aa");

        // Every row is rebound, because the lists were replaced as a whole and also shifted by
        // one.
        notifyDataSetChanged();

    }

    public class UpFolderViewHolder extends RecyclerView.ViewHolder {

        private ImageView icon;
        private TextView title;


        public UpFolderViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.listViewLeftIcon);
            title = itemView.findViewById(R.id.listViewTitleText);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                listener.navigateUp();
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only type 5 selects the up-row layout; types 0, 3 and any other value share the normal
        // layout.
        return types.get(position)==5 ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        switch (i) {
            case 0:
                View v1 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.folder_view_layout_pro, viewGroup, false);
                return new FolderViewHolder(v1);
            case 1:
                return new UpFolderViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.folder_view_up_pro, viewGroup, false));
        }
        // Null is returned only for view types other than 0 and 1, which getItemViewType never
        // produces.
        return null;
    }




}
