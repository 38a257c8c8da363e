/*
 * Forwards wired headset plug and unplug broadcasts to the application's music service.
 */
package com.welvirel.tl.ss.music.broadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welvirel.tl.ss.music.Common;

public class HeadsetPlugReceiver extends BroadcastReceiver {

    private Common app;

    @Override
    public void onReceive(Context context, Intent intent) {
        app = (Common) context.getApplicationContext();
        String action = intent.getAction();
        // action.equals throws NullPointerException for a broadcast without an action.
        if(action.equals(Intent.ACTION_HEADSET_PLUG)){
            // The state extra is 0 for unplugged and 1 for plugged; a missing extra gives -1,
            // which matches no case and does nothing.
            int state = intent.getIntExtra("state", -1);
            Log.d("state", ""+state);
            switch (state){
                case 0:
                    app.getMusicService().onHeadsetUnplugged();
                    break;
                case 1:
                    app.getMusicService().onHeadsetPlugged();
                    break;
            }
        }
    }
}
