/*
 * Drives DownloadManagerWrapper under Robolectric against the shadow DownloadManager, which never
 * moves a download by itself, so each test moves requests by hand. A test either sets a status or
 * byte counts on a shadow request, or sends the ACTION_DOWNLOAD_COMPLETE broadcast and drains the
 * main looper. It then reads the wrapper back through getStatus, getProgress and isDownloading.
 * What the wrapper sends to the game is read from log lines tagged UnityPlayer. The wrapper picks
 * changes up on its own schedule, so most checks wait through waitFor rather than reading once.
 */
package com.ralbelia.androidwrapperlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerWrapperTest {

    private static final String URL = "https://example.com/a.zip";
    private static final String URL2 = "https://example.com/b.zip";

    /**
     * Gives each test real files, so stop and cancel can be checked to delete them from disk.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private DownloadManagerWrapper wrapper;
    private ShadowDownloadManager downloads;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        wrapper = new DownloadManagerWrapper(context);
        // Each test gets a fresh wrapper, initialised before any download is started.
        wrapper.init();
        // The shadow comes from the same application the wrapper was given, so it holds the
        // requests the wrapper enqueues.
        downloads = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * Calls the condition every 20 ms and fails the test once 5000 ms pass without it holding; if
     * the condition throws, the wait ends with that exception.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) fail("condition not met in time");
            Thread.sleep(20);
        }
    }

    private long start(String url, String path) throws Exception {
        wrapper.startDL(url, path, "title");
        // Waiting for status 10 makes sure the enqueue has happened before the id is derived from
        // the request count.
        waitFor(() -> wrapper.getStatus(url) == 10);
        // DownloadManager's ids here count from 0 in the order of enqueueing.
        return downloads.getRequestCount() - 1;
    }

    /**
     * Returns the shadow of the request under that id, so tests can set its status and sizes.
     */
    private ShadowDownloadManager.ShadowRequest request(long id) {
        return shadowOf(downloads.getRequest(id));
    }

    /**
     * Fakes the system's completion broadcast for one id.
     */
    private void complete(long id) {
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idling the main looper runs the wrapper's receiver now; without it the broadcast would
        // not be handled before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String sentToGame() {
        StringBuilder sent = new StringBuilder();
        // Every message the game would receive is joined in log order, so no message at all gives
        // an empty string.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) sent.append(item.msg);
        return sent.toString();
    }

    @Test
    public void startQueuesWifiOnlyRequest() throws Exception {
        long id = start(URL, "/tmp/a.zip");
        ShadowDownloadManager.ShadowRequest request = request(id);
        assertEquals(Uri.parse(URL), request.getUri());
        // The path is passed through unchanged as the destination URI.
        assertEquals(Uri.parse("/tmp/a.zip"), request.getDestination());
        assertEquals("title", request.getTitle().toString());
        assertEquals(DownloadManager.Request.NETWORK_WIFI, request.getAllowedNetworkTypes());
        assertFalse(request.getAllowedOverMetered());
        assertFalse(request.getAllowedOverRoaming());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE, request.getNotificationVisibility());
        assertEquals(1, downloads.getRequestCount());
        assertTrue(wrapper.isDownloading());
    }

    @Test
    public void completionReachesGame() throws Exception {
        complete(start(URL, "/tmp/a.zip"));
        waitFor(() -> !wrapper.isDownloading());
        // Success sends one onCompleteDL message with URL and path joined by a comma, then reads
        // as status -100 and progress 1.0.
        assertEquals("UnitySendMessage DownloadManager onCompleteDL " + URL + ",/tmp/a.zip", sentToGame());
        assertEquals(-100, wrapper.getStatus(URL));
        assertEquals(1.0f, wrapper.getProgress(URL), 0f);

        long failedId = start(URL2, "/tmp/b.zip");
        // Setting STATUS_FAILED before the broadcast turns the completion into a failure, which
        // adds no message and leaves status 40.
        request(failedId).setStatus(DownloadManager.STATUS_FAILED);
        complete(failedId);
        waitFor(() -> !wrapper.isDownloading());
        assertEquals("UnitySendMessage DownloadManager onCompleteDL " + URL + ",/tmp/a.zip", sentToGame());
        assertEquals(40, wrapper.getStatus(URL2));
    }

    @Test
    public void stopRemovesRequestAndDeletesFile() throws Exception {
        File file = folder.newFile("a.zip");
        start(URL, file.getPath());
        // With true, stopDL both removes the request and deletes the file at its path; the URL
        // then reads -100.
        wrapper.stopDL(URL, true);
        // The file may be deleted off the calling thread, hence the wait.
        waitFor(() -> !file.exists());
        assertEquals(0, downloads.getRequestCount());
        assertEquals(-100, wrapper.getStatus(URL));
    }

    @Test
    public void cancelAllKeepsCompletedDownloads() throws Exception {
        complete(start("https://example.com/done.zip", "/tmp/done.zip"));
        File first = folder.newFile("a.zip");
        File second = folder.newFile("b.zip");
        long firstId = start(URL, first.getPath());
        long secondId = start(URL2, second.getPath());
        // Both running requests and their files go away, while the finished download keeps status
        // -100 and progress 1.0.
        wrapper.cancelAllDownloads(true);
        waitFor(() -> !wrapper.isDownloading());
        assertNull(downloads.getRequest(firstId));
        assertNull(downloads.getRequest(secondId));
        assertFalse(first.exists());
        assertFalse(second.exists());
        assertEquals(-100, wrapper.getStatus("https://example.com/done.zip"));
        assertEquals(1.0f, wrapper.getProgress("https://example.com/done.zip"), 0f);
    }

    @Test
    public void pollingReadsProgressAndStatusCodes() throws Exception {
        ShadowDownloadManager.ShadowRequest request = request(start(URL, "/tmp/a.zip"));
        request.setTotalSize(1000);
        // Progress is bytes so far over total size: 250 of 1000 gives 0.25.
        request.setBytesSoFar(250);
        request.setStatus(DownloadManager.STATUS_RUNNING);
        // Status codes follow the system status: running 20, paused 30, failed 40, successful
        // -100.
        waitFor(() -> wrapper.getStatus(URL) == 20);
        assertEquals(0.25f, wrapper.getProgress(URL), 0f);
        request.setStatus(DownloadManager.STATUS_PAUSED);
        waitFor(() -> wrapper.getStatus(URL) == 30);
        request.setStatus(DownloadManager.STATUS_FAILED);
        waitFor(() -> wrapper.getStatus(URL) == 40);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        waitFor(() -> wrapper.getStatus(URL) == -100);
    }

    /** Lets a poll pick up "running", stops the polling, then checks that "paused" is not picked up. */
    private void assertPollingStopsAfter(Runnable stop) throws Exception {
        ShadowDownloadManager.ShadowRequest request = request(start(URL, "/tmp/a.zip"));
        request.setStatus(DownloadManager.STATUS_RUNNING);
        waitFor(() -> wrapper.getStatus(URL) == 20);
        stop.run();
        // The 200 ms lets a poll already under way finish before the status changes.
        Thread.sleep(200);
        request.setStatus(DownloadManager.STATUS_PAUSED);
        // The 2500 ms is the window in which live polling would have picked up paused as 30.
        Thread.sleep(2500);
        assertEquals(20, wrapper.getStatus(URL));
    }

    @Test
    public void pauseStopsPollingUntilResume() throws Exception {
        assertPollingStopsAfter(wrapper::pauseEBD);
        // Resuming restarts polling, so the paused state missed meanwhile is picked up.
        wrapper.resumeEBD();
        waitFor(() -> wrapper.getStatus(URL) == 30);
    }

    @Test
    public void terminateStopsPolling() throws Exception {
        assertPollingStopsAfter(wrapper::terminateEBD);
    }

    @Test
    public void unknownUrlsAndIdsChangeNothing() throws Exception {
        assertEquals(-100, wrapper.getStatus("https://example.com/unknown.zip"));
        assertEquals(0f, wrapper.getProgress("https://example.com/unknown.zip"), 0f);
        start(URL, "/tmp/a.zip");
        // Only ids 0 and 1 are ever enqueued here, so 99 matches nothing.
        complete(99);
        wrapper.stopDL("https://example.com/unknown.zip", true);
        start(URL2, "/tmp/b.zip");
        // A completion for an unknown id and a stop for an unknown URL send nothing, remove
        // nothing and leave the real download at 10.
        assertEquals("", sentToGame());
        assertEquals(2, downloads.getRequestCount());
        assertEquals(10, wrapper.getStatus(URL));
        assertTrue(wrapper.isDownloading());
    }
}
