// Stand-in for the billing client (no store here): every purchase ends unpaid. It records no
// purchase and tells the user the store is not available.
package com.welvirel.tl.ss.music.edge.billing;

import android.content.Context;
import android.widget.Toast;

import com.ssms.slc.oneui3.R;

public class ProVersionManager {
    private final Context context;

    public ProVersionManager(Context context) {
        this.context = context;
    }

    /** Starts the purchase of sku: it ends unpaid, so nothing is unlocked. */
    public void donate(String sku) {
        Toast.makeText(context, R.string.purchase_unavailable, Toast.LENGTH_SHORT).show();
    }
}
