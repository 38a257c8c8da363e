package com.welvirel.tl.ss.music.library;

import android.support.v7.widget.RecyclerView;

/**
 * A scroll listener whose callbacks subclasses override as they need.
 */
public abstract class RecyclerScrollListener extends RecyclerView.OnScrollListener {
}
