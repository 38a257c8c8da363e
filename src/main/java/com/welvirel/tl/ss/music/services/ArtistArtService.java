package com.welvirel.tl.ss.music.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.model.Artist;
import com.welvirel.tl.ss.music.network.ApiClient;
import com.welvirel.tl.ss.music.network.LastFmService;
import com.welvirel.tl.ss.music.network.response.ArtistInfo;
import com.welvirel.tl.ss.music.library.Logger;
import com.welvirel.tl.ss.music.setting.SettingActivity;
import com.ssms.slc.oneui3.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class ArtistArtService extends Service {

    private NotificationManager notificationManager;
    private Notification.Builder notificationBuilder;
    /**
     * One id is shared by the foreground notification and every progress update, so each notify
     * replaces the same entry instead of adding new ones.
     */
    private int notificationId = 58;
    static final String CHANNEL_ID = "art_download";
    private ArrayList<Artist> artists;
    private LastFmService artistApi;
    private Common appContext;
    private CompositeDisposable disposables;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the work runs only because the service is started, and it begins in
        // onCreate.
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        disposables = new CompositeDisposable();
        // prepare the API
        artistApi = ApiClient.getRetrofit().create(LastFmService.class);
        appContext = (Common) getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8 a notification needs a channel, and startForeground fails without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.downloading_artist_arts), NotificationManager.IMPORTANCE_LOW));
            notificationBuilder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            notificationBuilder = new Notification.Builder(this);
        }
        notificationBuilder.setContentTitle(getResources().getString(R.string.downloading_artist_arts))
                .setContentText(getResources().getString(R.string.downloading_art_for))
                .setSmallIcon(R.mipmap.ic_music_file);
        // The service must enter the foreground before the long background pass begins.
        startForeground(notificationId, notificationBuilder.build());

        // start the process
        disposables.add(
                Observable.fromCallable(this::startDownloads)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(downloadObserver));

    }

    // observer of the async download of all artist arts.
    DisposableObserver<Boolean> downloadObserver = new DisposableObserver<Boolean>() {
        @Override
        public void onNext(Boolean aBoolean) {
            onDownloadsDone(aBoolean);
        }

        // startDownloads always returns true, so the value is never inspected.
        // stopForeground(false) keeps the final "complete" notification on screen after the
        // service stops.
        public void onDownloadsDone(Boolean aBoolean) {
            notificationBuilder.setContentText(getString(R.string.download_complete))
                    .setProgress(0, 0, false);
            notificationManager.notify(notificationId, notificationBuilder.build());
            Toast.makeText(getApplicationContext(), R.string.artist_art_downloaded, Toast.LENGTH_SHORT).show();
            stopSelf();
            stopForeground(false);
        }

        @Override
        public void onError(Throwable e) {
            // An error only gets logged; the service is not stopped here and stays in the
            // foreground.
            Logger.logError(e.getMessage());
        }

        @Override
        public void onComplete() {

        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The work is started in onCreate, not here, so repeated start commands do not begin a
        // second pass, and a killed service is not recreated.
        return START_NOT_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing disposes the observer, so onDownloadsDone cannot run after the service is gone.
        disposables.clear();
        disposables.dispose();

        // The text reads "complete" even if the service was destroyed partway through the list.
        notificationBuilder.setContentText(getString(R.string.download_complete))
                .setProgress(0, 0, false);
        notificationManager.notify(notificationId, notificationBuilder.build());
        stopForeground(false);
    }

    // download all the artist arts.
    private Boolean startDownloads() {
        // downloads the arts of all artists in the db
        return downloadAllArtistArts();
    }

    /**
     * This runs on the IO scheduler, so the shared notificationBuilder is changed off the main
     * thread while the observer may use it later.
     */
    private Boolean downloadAllArtistArts() {
        artists = appContext.getMusicDatabase().getArtists();

        int count = 0;
        String artistName;
        long artistId;
        Artist artist;
        for (Iterator<Artist> it = artists.iterator(); it.hasNext(); ) {
            artist = it.next();
            // count is 1-based. With 10 artists, the first pass shows progress 1/10 and the last
            // shows 10/10.
            count++;
            artistId = artist.id;
            artistName = artist.name;
            notificationBuilder.setContentTitle(getResources().getString(R.string.downloading_artist_arts))
                    .setContentText(getResources().getString(R.string.downloading_art_for) + " '" + artistName + "'")
                    .setSmallIcon(R.mipmap.ic_music_file);

            // Tapping the notification opens SettingActivity with extras that mark a launch from
            // the artist notification rather than the albums one.
            Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
            intent.putExtra("LAUNCHED_FROM_NOTIFICATION", true);
            intent.putExtra("LAUNCHED_FROM_ALBUMS_NOTIFICATION", false);

            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);

            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setProgress(artists.size(), count, false); // the artist count is the max value
            notificationManager.notify(notificationId, notificationBuilder.build());

            // Any exception from one artist is swallowed here, so the loop moves on to the next
            // artist.
            try {
                String finalResult = fetchArtistArt(artistId, artistName);
                Logger.log(finalResult);
            } catch (Exception ex) {
                // skip this artist
            }
        }
        return true;
    }

    private String fetchArtistArt(long id, String name) {
        String path = downloadArtistThumbnail(id, name, artistApi);
        // Only a returned path is written to the database. A null result means the download
        // failed, and the existing art is left alone.
        if (path != null && !path.equals("") && path.length() > 1) {
            appContext.getMusicDatabase().setArtistArt(id, path);
        }
        return path;
    }


    public String downloadArtistThumbnail(long id, final String artistName, final LastFmService artistApi) {
        Bitmap bm;
        File dir = new File(Common.getAppContext().getCacheDir(), "artistThumbnails");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        final File artThumbnail = new File(dir, "" + id);
        try {
            if (artThumbnail.exists()) {
                return "file://" + artThumbnail.getPath();
            } else {
                // An empty placeholder is created before the network call, so every failure path
                // below has to delete it.
                artThumbnail.createNewFile();
                Response<ArtistInfo> response = artistApi.getArtistInfo(artistName).execute();
                if (response.isSuccessful()) {
                    // The code takes the fifth image entry. A shorter list or a null body throws,
                    // which is caught below, and the method returns null.
                    bm = ImageLoader.getInstance().loadImageSync(response.body().artist.images.get(4).text);
                } else {
                    bm = null;
                }
                if (bm != null) {

                    FileOutputStream fos = new FileOutputStream(artThumbnail);
                    // PNG is lossless, so the quality argument of 100 has no effect on the output.
                    bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();
                    return "file://" + artThumbnail.getPath();

                } else {
                    // With no bitmap, the placeholder is removed so the next run retries this
                    // artist.
                    artThumbnail.delete();
                    return null;
                }
            }
        } catch (Exception e) {
            // an empty placeholder file would otherwise be taken as a cached thumbnail
            artThumbnail.delete();
            // Only the cause is logged, which can be "null" when the exception has no cause.
            Logger.log("" + e.getCause());
        }
        return null;
    }


}
