/*
 * Contract for changing an item view's look according to its scroll position.
 */
package com.welvirel.tl.ss.discretescrollview.transform;

import android.view.View;

public interface ItemTransformer {

    void transformItem(View item, float position);
}
