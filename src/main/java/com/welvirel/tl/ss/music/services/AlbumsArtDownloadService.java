/*
 * All the work starts in onCreate: a foreground notification is posted, then one pass runs on an
 * RxJava io thread. That pass gathers the albums without art, fetches and saves art for each, and
 * hands the count back on the main thread, where a toast is shown and the service stops itself.
 * While it runs, the pass updates the shared notification builder with the current album and a
 * progress bar. Disposing the subscription in onDestroy drops the result if the service ends
 * first.
 */
package com.welvirel.tl.ss.music.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ssms.slc.oneui3.R;
import com.welvirel.tl.ss.music.library.Logger;
import com.welvirel.tl.ss.music.network.ApiClient;
import com.welvirel.tl.ss.music.network.LastFmService;
import com.welvirel.tl.ss.music.network.response.AlbumInfo;
import com.welvirel.tl.ss.music.setting.SettingActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Response;

/**
 * The album counterpart of ArtistArtService: for each MediaStore album without art, asks Last.fm's
 * album.getinfo, saves the largest image as a PNG under cacheDir/albumThumbnails/<albumId> and
 * records it in the MediaStore's album art table. Runs in the foreground under notification 59,
 * which opens SettingActivity's stop dialog.
 */
public class AlbumsArtDownloadService extends Service {

    private static final int NOTIFICATION_ID = 59;
    /**
     * Insert target for the rows that tie an album id to a saved image file.
     */
    private static final Uri ALBUM_ART = Uri.parse("content://media/external/audio/albumart");
    private NotificationManager notificationManager;
    private Notification.Builder notificationBuilder;
    private LastFmService albumApi;
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        albumApi = ApiClient.getRetrofit().create(LastFmService.class);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Reuses ArtistArtService's channel id; from API 26 a notification needs a channel, so
            // it is created before the first notification is posted on it.
            notificationManager.createNotificationChannel(new NotificationChannel(ArtistArtService.CHANNEL_ID,
                    getString(R.string.downloading_album_arts), NotificationManager.IMPORTANCE_LOW));
            notificationBuilder = new Notification.Builder(this, ArtistArtService.CHANNEL_ID);
        } else {
            notificationBuilder = new Notification.Builder(this);
        }
        Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
        intent.putExtra("LAUNCHED_FROM_ALBUMS_NOTIFICATION", true);
        notificationBuilder.setContentTitle(getString(R.string.downloading_album_arts))
                .setSmallIcon(R.mipmap.ic_music_file)
                .setContentIntent(PendingIntent.getActivity(getApplicationContext(), 1, intent, 0));
        // Posted before the work starts, because the pass below keeps updating this same
        // notification id.
        startForeground(NOTIFICATION_ID, notificationBuilder.build());

        // fromCallable emits the returned count once, so onNext runs at most once and onComplete
        // has nothing left to do; an exception thrown out of the pass reaches onError, which logs
        // it and stops the service the same way.
        disposables.add(Observable.fromCallable(this::downloadAlbumArts)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<Integer>() {
                    @Override
                    public void onNext(Integer downloaded) {
                        Toast.makeText(getApplicationContext(), R.string.download_complete, Toast.LENGTH_SHORT).show();
                        stopSelf();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.logError(e.getMessage());
                        stopSelf();
                    }

                    @Override
                    public void onComplete() {
                    }
                }));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second start while running begins no second pass, since the work starts only in
        // onCreate; not sticky, so a killed service is not recreated to finish.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing keeps the observer from running after the service is gone;
        // stopForeground(true) also removes the progress notification.
        disposables.dispose();
        stopForeground(true);
    }

    /** Returns how many albums got art. */
    private Integer downloadAlbumArts() {
        ArrayList<String[]> albums = new ArrayList<>();
        // Only albums whose album_art column is null are kept, as id, name and artist; collecting
        // them first closes the cursor before any network call.
        try (Cursor cursor = getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "album", "artist", "album_art"}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                if (cursor.getString(3) == null) {
                    albums.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)});
                }
            }
        }
        File dir = new File(getCacheDir(), "albumThumbnails");
        // Files are named by album id, with no extension.
        dir.mkdirs();
        int downloaded = 0;
        for (int i = 0; i < albums.size(); i++) {
            String[] album = albums.get(i);
            // Progress counts from 1: with 3 albums, the second shows 2 of 3.
            notificationBuilder.setContentText(getString(R.string.downloading_art_for) + " '" + album[1] + "'")
                    .setProgress(albums.size(), i + 1, false);
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
            File art = new File(dir, album[0]);
            // Each album stands alone: an exception skips only that album, deletes whatever file
            // was written for it, is logged, and the loop goes on.
            try {
                // Synchronous Last.fm call with album name and artist; a null body, a missing
                // album or an empty image list throws here or on the next line and lands in the
                // catch. The last entry of the image list is the one loaded.
                Response<AlbumInfo> response = albumApi.getAlbumInfo(album[1], album[2]).execute();
                ArrayList<AlbumInfo.AlbumImage> images = response.body().album.images;
                Bitmap bm = ImageLoader.getInstance().loadImageSync(images.get(images.size() - 1).text);
                // A failed image load skips the album without writing a file or counting it.
                if (bm == null) {
                    continue;
                }
                try (FileOutputStream fos = new FileOutputStream(art)) {
                    bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
                }
                ContentValues values = new ContentValues();
                values.put("album_id", Long.parseLong(album[0]));
                values.put("_data", art.getPath());
                // The row links the album id to the PNG path, and is inserted only after the file
                // is fully written and closed.
                getContentResolver().insert(ALBUM_ART, values);
                downloaded++;
            } catch (Exception e) {
                // skip this album
                art.delete();
                Logger.log("" + e);
            }
        }
        return downloaded;
    }
}
