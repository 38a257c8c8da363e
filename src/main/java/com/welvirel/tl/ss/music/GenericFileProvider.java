/*
 * Adds nothing to FileProvider; the annotation mutes lint's component-registration warning.
 */
package com.welvirel.tl.ss.music;

import android.annotation.SuppressLint;
import android.support.v4.content.FileProvider;

@SuppressLint("Registered")
public class GenericFileProvider extends FileProvider {
}
