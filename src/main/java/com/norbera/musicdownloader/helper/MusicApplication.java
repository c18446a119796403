/*
 * Keeps one static, process-wide reference to the music service, which callers null-check before
 * use.
 */
package com.norbera.musicdownloader.helper;

import android.app.Application;

import com.norbera.musicdownloader.services.MusicService;

public class MusicApplication extends Application {
    public static MusicService musicService;
}
