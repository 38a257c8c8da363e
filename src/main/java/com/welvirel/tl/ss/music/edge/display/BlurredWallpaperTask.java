/*
 * Loads the current wallpaper on a background thread, blurs it through BitmapBlur, and then sets
 * the result into the given ImageView on the main thread. A null result from the background step
 * makes onPostExecute show the bundled def4 drawable instead.
 */
package com.welvirel.tl.ss.music.edge.display;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.welvirel.tl.ss.music.edge.model.BitmapBlur;
import com.ssms.slc.oneui3.R;

public class BlurredWallpaperTask extends AsyncTask<Void, Void, Drawable>
{
    ImageView imageView;
    Context context;
    Resources resources;

    public BlurredWallpaperTask(Context context, ImageView imageView){
        this.imageView = imageView;
        this.context   = context;
    }







    private int blurRadius=20;
    /**
     * Passed to BitmapBlur.blur as its scale and radius arguments, in that order.
     */
    private float blurScale=0.1f;

    private Drawable buildBlurredWallpaper() {
        // Catching Throwable also covers OutOfMemoryError while reading or blurring a large
        // wallpaper; any such failure returns null.
        try {
            Drawable _wallpaperDrawable = WallpaperManager.getInstance(context).getDrawable();
            if (_wallpaperDrawable == null) {
                return _wallpaperDrawable;
            }

            // The cast assumes a BitmapDrawable. Any other drawable type throws
            // ClassCastException, which the catch turns into a null result.
            Bitmap _sourceBitmap = ((BitmapDrawable) _wallpaperDrawable).getBitmap();
            if (_sourceBitmap == null) {
                return _wallpaperDrawable;
            }

            // If blurring returns null, the unblurred wallpaper is shown rather than the fallback
            // resource.
            Bitmap _destinationBitmap = BitmapBlur.blur(_sourceBitmap, blurScale, blurRadius);
            if (_destinationBitmap != null) {
                return new BitmapDrawable(resources, _destinationBitmap);
            } else {
                return _wallpaperDrawable;
            }
        } catch (Throwable oom) {

            // blurring failed, e.g. not enough memory
            return null;
        }
    }


    @Override
    protected Drawable doInBackground(Void... params) {
        return buildBlurredWallpaper();
    }

    @Override
    protected void onPostExecute(Drawable drawable) {
        super.onPostExecute(drawable);
        try{
            // Null means either the wallpaper had no drawable or building failed; both cases show
            // the def4 resource.
            if(drawable!=null)
                imageView.setImageDrawable(drawable);
            else
                imageView.setImageResource(R.drawable.def4);

        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
