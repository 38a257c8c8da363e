/*
 * Attaches touch listeners that give views a springy press effect and, on release, turn a string
 * action key into a broadcast or a MusicService or MainService start command. The edit listener
 * only broadcasts; the control listener also reads and writes the shuffle and repeat modes in the
 * shared Preferences singleton and updates the touched icon to match. The repeat icon mapping in
 * updateRepeatIcon is reused after each repeat press, so the stored mode must be written before
 * the icon is refreshed.
 */
package com.welvirel.tl.ss.music.edge.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.edge.service.MainService;
import com.welvirel.tl.ss.music.library.Preferences;
import com.welvirel.tl.ss.music.services.MusicService;
import com.ssms.slc.oneui3.R;

public class PlayerButtons {

    /**
     * Makes mView scale up on press and, on release, broadcast the edit-mode action matching the
     * action key; an unknown key only animates.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void bindEditTouch(final View mView, final Context mContext, final String action){

        //Injecting custom oscillator interpolator
        final Interpolator mInterpolator = new DampedOscillatorInterpolator();

        mView.setOnTouchListener(new View.OnTouchListener() {
            // Press position and time are recorded per listener and used only in the debug log.
            private float x1;
            long t1;
            private float y1;

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                switch (arg1.getAction())
                {
                    // Grows the view to 1.3x over 100 ms; a later animate() call on the same
                    // properties replaces this one, so an early release takes over cleanly.
                    case MotionEvent.ACTION_DOWN:
                        t1 = System.currentTimeMillis();
                        x1 = arg1.getX();
                        y1 = arg1.getY();
                        Log.d("LayoutClickAnimation", "t1 " + t1 + "x1 = "+x1+" y1= "+y1);


                        //Animating touch event
                        arg0.animate().scaleX(1.3f).scaleY(1.3f).setDuration(100).setInterpolator(mInterpolator);


                        break;

                    // Shrinks back to 1x over 300 ms, then sends the broadcast.
                    case MotionEvent.ACTION_UP:

                        //Reset Layout scale
                        arg0.animate().scaleX(1f).scaleY(1f).setDuration(300).setInterpolator(mInterpolator);


                        // One Intent is shared by all the checks below; the keys are distinct, so
                        // at most one action is set and sent. Matching ignores case, so "BOT_PLAY"
                        // also works.
                        Intent i = new Intent();
                        if (action.equalsIgnoreCase("bot_play")){
                            i.setAction("EDIT_MODE_PLAY");
                            mContext.sendBroadcast(i);
                        }

                        if (action.equalsIgnoreCase("bot_add")){
                            i.setAction("EDIT_MODE_ADD");
                            mContext.sendBroadcast(i);
                        }

                        if (action.equalsIgnoreCase("bot_share")){
                            i.setAction("EDIT_MODE_SHARE");
                            mContext.sendBroadcast(i);
                        }

                        if (action.equalsIgnoreCase("bot_delete")){
                            i.setAction("EDIT_MODE_DELETE");
                            mContext.sendBroadcast(i);
                        }
                        if (action.equalsIgnoreCase("bot_remove")){
                            i.setAction("EDIT_MODE_REMOVE");
                            mContext.sendBroadcast(i);
                        }
                        if (action.equalsIgnoreCase("bot_rename")){
                            i.setAction("EDIT_MODE_RENAME");
                            mContext.sendBroadcast(i);
                        }
                        if (action.equalsIgnoreCase("bot_edit_tag")){
                            i.setAction("EDIT_MODE_TAG");
                            mContext.sendBroadcast(i);
                        }

                        break;
                }
                // Every event is consumed, so this view's click listeners never fire; other
                // actions, such as moves, fall through without changing the scale.
                return true;
            }
        });
    }

    /**
     * Maps REPEAT_MODE to an icon: 0 off, 1 repeat, 2 and 3 both repeat_once; any other stored
     * value leaves the current image in place.
     */
    public static void updateRepeatIcon(final ImageView imageButton) {
        if(Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 0) {
            imageButton.setImageResource(R.drawable.repeat_off);
        }else if(Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 2) {
            imageButton.setImageResource(R.drawable.repeat_once);
        }else if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE,0) == 1) {
            imageButton.setImageResource(R.drawable.repeat);
        }else if(Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) ==  3){
            imageButton.setImageResource(R.drawable.repeat_once);
        }
    }

    /**
     * Same press animation as bindEditTouch, but on release it drives playback through
     * MusicService or MainService, or toggles shuffle, repeat or favorite state and redraws mView.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void bindControlTouch(final ImageView mView, final Context mContext, final String action){

        //Injecting custom oscillator interpolator
        final Interpolator mInterpolator = new DampedOscillatorInterpolator();

        mView.setOnTouchListener(new View.OnTouchListener() {
            private float x1;
            long t1;
            private float y1;

              @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                switch (arg1.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        t1 = System.currentTimeMillis();
                        x1 = arg1.getX();
                        y1 = arg1.getY();
                        Log.d("LayoutClickAnimation", "t1 " + t1 + "x1 = "+x1+" y1= "+y1);


                        //Animating touch event
                        arg0.animate().scaleX(1.3f).scaleY(1.3f).setDuration(100).setInterpolator(mInterpolator);

                        break;
                    case MotionEvent.ACTION_UP:

                        //Reset Layout scale
                        arg0.animate().scaleX(1f).scaleY(1f).setDuration(300).setInterpolator(mInterpolator);


                        // An else-if chain, so each release runs at most one action; next,
                        // previous and play/pause only forward a fixed action string to
                        // MusicService.
                        if (action.equalsIgnoreCase("next")){
                            Intent i = new Intent(mContext, MusicService.class);
                            i.setAction("com.welvirel.tl.audioplayer.edgemusic.action.NEXT");
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startService(i);
                        } else if (action.equalsIgnoreCase("previous")){
                            Intent i = new Intent(mContext, MusicService.class);
                            i.setAction("com.welvirel.tl.audioplayer.edgemusic.action.PREVIOUS");
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startService(i);
                        } else if (action.equalsIgnoreCase("playpause")){
                            Intent i = new Intent(mContext, MusicService.class);
                            i.setAction("com.welvirel.tl.audioplayer.edgemusic.action.PAUSE");
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startService(i);
                        } else if (action.equalsIgnoreCase("shuff")){
                            // Toggles shuffle: with the stored mode 0, the service gets
                            // ACTION_SHUFF, the icon turns on and 1 is stored; any other value
                            // turns it off and stores 0.
                            if (Preferences.getInstance().getInt(Preferences.PrefKey.SHUFFLE_MODE, 0) == 0){
                                Intent i = new Intent(mContext, MusicService.class);
                                i.setAction("ACTION_SHUFF");
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startService(i);

                                setShuffleIcon(mView, true, mContext);

                                Preferences.getInstance().putInt(Preferences.PrefKey.SHUFFLE_MODE, 1);

                            } else {
                                Intent i = new Intent(mContext, MusicService.class);
                                i.setAction("ACTION_SHUFF_OFF");
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startService(i);

                                PlayerButtons.setShuffleIcon(mView, false, mContext);

                                Preferences.getInstance().putInt(Preferences.PrefKey.SHUFFLE_MODE, 0);
                            }
                        } else if (action.equalsIgnoreCase("repeat")){
                            // Cycles the stored repeat mode 0 → 1 → 2 → 0. Mode 3 asks the music
                            // service to reset repeat and returns to 0; this cast needs mContext
                            // to be a Common.
                            if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 0){
                                Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE, 1);
                            } else if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 1){
                                Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE, 2);
                            } else if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 2){
                                Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE, 0);
                            } else if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE,0) == 3) {
                                ((Common) mContext).getMusicService().resetRepeat();
                                Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE, 0);
                            }

                            // The command is sent only after the new mode is stored, and the icon
                            // is then redrawn from that stored value; a mode outside 0–3 is left
                            // unchanged and its icon is kept.
                            Intent i = new Intent(mContext, MusicService.class);
                            i.setAction("ACTION_REPEAT");
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startService(i);

                            updateRepeatIcon((ImageView) mView);
                        }else if (action.equalsIgnoreCase("openactivity")){
                            // Unlike the MusicService commands, this intent carries no
                            // FLAG_ACTIVITY_NEW_TASK.
                            Intent i = new Intent(mContext, MainService.class);
                            i.setAction("OPEN_ACTIVITY");
                            mContext.startService(i);
                        } else if (action.equalsIgnoreCase("addfavorite")){
                            // Toggles the current song's favorite state, then reads it back. If it
                            // is now a favorite, the view gets no_love_edge and isLove becomes
                            // true; otherwise it gets love_edge.
                            boolean isLove = false;
                            try {
                                Common common = (Common) mContext;
                                common.getMusicDatabase().toggleFavorite(common.getMusicService().getCurrentSong());
                                if(common.getMusicDatabase().isFavorite(common.getMusicService().getCurrentSong().id)) {
                                    mView.setImageResource(R.drawable.no_love_edge);

                                    isLove = true;
                                }else {
                                    mView
                                            .setImageResource(R.drawable.love_edge);

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The same explicit intent is both started on MainService and sent as
                            // a broadcast, each carrying the is_love extra.
                            Intent i = new Intent(mContext, MainService.class);
                            i.setAction("UPDATE_FAVORITE_UI");
                            i.putExtra("is_love", isLove);
                            mContext.startService(i);
                            mContext.sendBroadcast(i);

                        }
                        break;
                }
                return true;
            }
        });
    }


    /**
     * Picks shuff_on or shuff_off through Resources.getDrawable(int), which loads without a theme.
     */
    private static void setShuffleIcon(ImageView imageView, boolean isShuffleEnabled, Context context){
        if (isShuffleEnabled)
            imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.shuff_on));
        else
            imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.shuff_off));
    }
}
