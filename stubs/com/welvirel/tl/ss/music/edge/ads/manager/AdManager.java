// Stand-in for the ad helper (no ad network here): it shows no ad. Where the code opens a screen
// through it, the screen is opened at once, from the Context it was given in init.
package com.welvirel.tl.ss.music.edge.ads.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class AdManager {
    private Context context;

    /** Keeps the Context that later screens are opened from; loads no ad. */
    public void init(Context context) {
        this.context = context;
    }

    /** Would show a loaded ad: there is none. */
    public void show() {
    }

    public void openActivity(Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public void openActivity(Class<?> activityClass) {
        openActivity(new Intent(context, activityClass));
    }
}
