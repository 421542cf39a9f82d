/*
 * Runs the plug-in once from start to end, with its log printed to the console. The test plays the
 * game by calling startDL, stopDL and the getters. It also plays the download system, setting
 * progress on the shadow requests and sending the completion broadcast. Sleeps give the plug-in's
 * polling time to read each change before the game reads it.
 */
package com.ralbelia.androidwrapperlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the game's part as its C# side would, and the download system's part, since
 * Robolectric's DownloadManager moves nothing by itself. It prints the plug-in's log.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        // Sends all log output to the console, the UnityPlayer messages included.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.setupActivity(Activity.class);
        DownloadManagerWrapper plugin = new DownloadManagerWrapper(activity);
        plugin.init();

        String song = "https://example.com/song.ogg";
        String video = "https://example.com/video.mp4";
        plugin.startDL(song, "/tmp/song.ogg", "Song");
        plugin.startDL(video, "/tmp/video.mp4", "Video");
        Thread.sleep(500);

        // The download system: ids count from 0 in the order of enqueueing.
        ShadowDownloadManager system = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // Both downloads are set to running with 400 of 1000 bytes, so a poll reads status 20 and
        // progress 0.4 for each.
        for (long id = 0; id < 2; id++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(system.getRequest(id));
            request.setStatus(DownloadManager.STATUS_RUNNING);
            request.setTotalSize(1000);
            request.setBytesSoFar(400);
        }
        Thread.sleep(1500);
        System.out.println("game reads: status " + plugin.getStatus(song) + ", progress " + plugin.getProgress(song)
                + ", downloading " + plugin.isDownloading());

        // Completes the song, id 0, and idles the main looper so the plug-in's receiver runs
        // before the video is stopped.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();
        // Stops the video with file deletion requested, which leaves nothing downloading for the
        // final read.
        plugin.stopDL(video, true);
        Thread.sleep(500);
        System.out.println("game reads: status " + plugin.getStatus(song) + ", progress " + plugin.getProgress(song)
                + ", downloading " + plugin.isDownloading());
    }
}
