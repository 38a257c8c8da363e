package com.welvirel.tl.ss.music.search;

import android.support.v7.app.AppCompatActivity;

/**
 * The search screen (its list comes with the search issue). Here it is the screen the main
 * screen's search button opens.
 */
public class SearchActivity extends AppCompatActivity {
}
