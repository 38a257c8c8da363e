/*
 * Hosts the header-based settings screens and gets AppCompat behaviour from an AppCompatDelegate
 * that is created lazily; content-view, menu, title and lifecycle calls are forwarded to it. The
 * headers come from one XML resource, and that same list decides which fragment class names may be
 * loaded. After creation, a toolbar and an extra view are placed above the preference list, and
 * the toolbar's back arrow acts like Back. When opened with a notification extra, the screen
 * offers a dialog to stop the artist-art or album-art download service, and Back then brings the
 * main activity forward.
 */
package com.welvirel.tl.ss.music.setting;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.welvirel.tl.ss.main.SSmusicActivity;
import com.welvirel.tl.ss.music.services.AlbumsArtDownloadService;
import com.welvirel.tl.ss.music.services.ArtistArtService;
import com.ssms.slc.oneui3.R;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends PreferenceActivity {
    Fragment attachedFragment;
    Toolbar toolbar;
    private AppCompatDelegate delegate;
    private Context context;

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams layoutParams) {
        // Routed through the delegate like the setContentView overloads, so AppCompat handles the
        // added content.
        getDelegate().addContentView(view, layoutParams);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Rebuilds the header list on each check, so the allowed names always match pref_settings.
        // A name is accepted only if some header declares exactly that fragment class; headers
        // without a fragment are skipped.
        List<Header> headers = new ArrayList<>();
        onBuildHeaders(headers);
        for (Header header : headers) {
            if (header.fragment != null && header.fragment.equals(fragmentName)) {
                return true;
            }
        }
        return false;
    }


    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        attachedFragment = fragment;

    }

    @Override
    public void onBackPressed() {
        // The activity started from the notification has no main screen under it, so the main
        // screen is brought forward. REORDER_TO_FRONT reuses an existing instance rather than
        // stacking a new one.
        super.onBackPressed();
        if (getIntent() != null && getIntent().getBooleanExtra("LAUNCHED_FROM_NOTIFICATION", false)) {
            Intent intent = new Intent(this, SSmusicActivity.class);
            //noinspection ResourceType
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
        // Runs in both branches, so this activity always finishes after Back.
        finish();
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        // The only source of headers, and isValidFragment reads it too.
        loadHeadersFromResource(R.xml.pref_settings, target);
    }

    /**
     * The arrange-tabs header opens its dialog; the other headers start their screens.
     */
    @Override
    public void onHeaderClick(Header header, int position) {
        if (header.id == R.id.header_arrange_tabs) {
            // Shown as a dialog over the settings list. The tag names it in the fragment manager.
            new ArrangeTabsDialogFragment().show(getFragmentManager(), "ARRANGE_TABS");
        } else {
            super.onHeaderClick(header, position);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passed on so the delegate tracks the configuration change as well.
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // The two extras are checked in order; if both were set, only the artist-art dialog would
        // show.
        if (getIntent() != null && getIntent().getBooleanExtra("LAUNCHED_FROM_NOTIFICATION", false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.downloading_artist_arts);
            builder.setMessage(R.string.artist_art_dialog_desc);
            // Stop halts that download service and closes the dialog. Cancel only closes the
            // dialog and does not stop the service.
            builder.setPositiveButton(R.string.stop, (dialog, which) -> stopArtistArtService(dialog, which));
            builder.setNegativeButton(R.string.cancel, (dialog,which) -> dismissDialog(dialog,which));
            builder.create().show();
        } else if (getIntent() != null && getIntent().getBooleanExtra("LAUNCHED_FROM_ALBUMS_NOTIFICATION", false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.downloading_album_arts);
            builder.setMessage(R.string.album_art_dialog_desc);
            builder.setPositiveButton(R.string.stop, (dialog, which) -> stopAlbumArtService(dialog, which));
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> dismissDialog(dialog, which));
            builder.create().show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The delegate gets onPostCreate before the views are rearranged below.
        getDelegate().onPostCreate(savedInstanceState);
        // Climbs three parents up from the framework's list view to reach the layout that holds
        // it. This relies on how PreferenceActivity nests its views and on that layout being a
        // LinearLayout.
        final LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent()
                .getParent().getParent();
        // Inflated with root so it gets layout params, but left unattached so it can be inserted
        // at a chosen index.
        toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar, root, false);
        final View view = LayoutInflater.from(this).
                inflate(R.layout.view, root, false);

        // Indexes 0 and 1 put the toolbar first and the extra view right under it, ahead of
        // everything else already in root.
        root.addView(toolbar, 0);
        root.addView(view, 1);
        // The navigation icon runs the same path as the system Back button, including the
        // notification handling.
        toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));

    }

    private void onNavigationClick(View view) {
        onBackPressed();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Keeps the delegate's title in step with the activity title.
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        getDelegate().setContentView(view, layoutParams);
    }

    private AppCompatDelegate getDelegate() {
        // Created on first use and reused after that; every forwarding method goes through here,
        // so they all share one delegate.
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    //UI handling
    private void stopAlbumArtService(DialogInterface dialog, int which) {
        stopService(new Intent(getApplicationContext(), AlbumsArtDownloadService.class));
        dialog.dismiss();
    }

    private void stopArtistArtService(DialogInterface dialog, int which) {
        stopService(new Intent(getApplicationContext(), ArtistArtService.class));
        dialog.dismiss();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
