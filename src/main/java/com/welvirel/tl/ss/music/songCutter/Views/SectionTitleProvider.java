/*
 * Supplies the short label the fast-scroller bubble shows for an adapter position.
 */
package com.welvirel.tl.ss.music.songCutter.Views;

public interface SectionTitleProvider
{
    public String getSectionTitle(int position);
}
