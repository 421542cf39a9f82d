/*
 * Wraps the Android system download service for a Unity game: callers start, stop or cancel
 * downloads by URL and poll their status and progress, and each successful completion is pushed to
 * Unity as a message. Every step that changes the maps or calls the download service runs on one
 * single-thread scheduler, so starts, stops, cancels, completion handling and the progress poll
 * run one after another, never together. Each download is one DownloadObject held in two maps, one
 * keyed by URL for the game's queries and one keyed by system id for polling and the completion
 * broadcast. An entry leaves the id map when it finishes but stays in the URL map, so its last
 * status and progress remain readable.
 */
package com.ralbelia.androidwrapperlib;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DownloadManagerWrapper {

	private DownloadManager dm;
    /**
     * Keyed by request URL; a second startDL with the same URL replaces the earlier object here,
     * while the id map keeps both.
     */
    private Map<String, DownloadObject> urlMap;
    
    /**
     * Holds only downloads still in flight; polling, isDownloading and cancelAllDownloads all
     * iterate this map.
     */
    private Map<Long, DownloadObject> idMap;
    /**
     * Used both as the first delay and as the gap between the end of one poll and the start of the
     * next.
     */
    private static final int PROGRESS_UPDATE_DELAY = 1 ;  //seconds
    
    /**
     * The single worker thread is what orders the tasks against each other and against the
     * completion broadcast.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Null means no poll is scheduled; guarded by the synchronized start and stop methods so
     * repeated starts never stack a second poll.
     */
    private ScheduledFuture<?> progressUpdateTaskHandle = null;

	public DownloadManagerWrapper(Context ctx) {
		dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
		urlMap = Collections.synchronizedMap(new HashMap<String, DownloadObject>());

        idMap = Collections.synchronizedMap(new HashMap<Long, DownloadObject>());
        // Every system download completion, including downloads not made here, reaches this
        // receiver; unknown ids are dropped later by the id lookup.
        ctx.registerReceiver(new DownloadCompleteReceiver(), new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));        

	}
	
	public void init()
	{
		Log.d("DownloadManagerWrapper", "init");
	}

    public class DownloadCompleteReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            final long downloadId = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID);

            // Handling is queued on the scheduler, so a completion arrives only after the startDL
            // task that enqueued the download has put its id in the map.
            scheduler.schedule(new Runnable() {
                @Override
                public void run() {

                    if (idMap != null)
                    {
                        DownloadObject request = idMap.get(downloadId);
                        if (request == null)
                        {
                            Log.e("DownloadManagerWrapper", "DownloadCompleteReceiver no DownloadManager reference!");
                            return;
                        }

                        // The system also announces failed downloads as complete. A failure keeps
                        // its failed status for getStatus and is not sent to the game as done.
                        DownloadManager.Query q = new DownloadManager.Query();
                        q.setFilterById(downloadId);
                        Cursor c = dm.query(q);
                        try {
                            // A failed entry leaves the id map but stays in the URL map, so
                            // getStatus then reports 40 for that URL.
                            if (c.moveToFirst() && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED)
                            {
                                request.status = DownloadManager.STATUS_FAILED;
                                idMap.remove(downloadId);
                                return;
                            }
                        }
                        finally {
                            c.close();
                        }

                        String response = request.source + "," + request.destination;
                        Log.i("DownloadManagerWrapper", "DownloadCompleteReceiver onReceive id: " + downloadId + " callback: " + response);

                        request.progress = 1.0f;
                        // -100 is not a DownloadManager status, so getStatus falls to its default
                        // and reports -100 for a finished download.
                        request.status = -100;
                        
                        UnityPlayer.UnitySendMessage("DownloadManager", "onCompleteDL", response);

                        idMap.remove(downloadId);
                    }
                }
            }, 0, TimeUnit.SECONDS);
        }
    }

    private synchronized void startProgressUpdate()
    {
    	Log.v("DownloadManagerWrapper", "startProgressUpdate");
        if (progressUpdateTaskHandle == null)
        {
            progressUpdateTaskHandle =
                scheduler.scheduleWithFixedDelay(
                        new Runnable() {
                                public void run() {

                                    // The poll cancels itself once nothing is in flight; the next
                                    // startDL or resumeEBD schedules a new one.
                                    if (idMap.size() == 0)
                                    {
                                            Log.v("DownloadManagerWrapper", "ProgressUpdate no more downloads - stopping updates");
                                            stopProgressUpdate();
                                    }
                                    else
                                    {
                                            for (DownloadObject dlObj : idMap.values())
                                            {
                                                    DownloadManager.Query q = new DownloadManager.Query();
                                                    q.setFilterById(dlObj.downloadId);
                                                    Cursor c = dm.query(q);
                                                    try {
                                                            if (c.moveToFirst())
                                                            {
                                                                    dlObj.status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                                                    long total = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                                                    long cur = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                                                    // For example 512 of 2048 bytes gives 0.25; while
                                                                    // the total is 0 the float division gives NaN or
                                                                    // infinity instead of throwing.
                                                                    dlObj.progress = (float)cur / total;
                                                            }
                                                    }
                                                    finally {
                                                            c.close();
                                                    }

                                            }
                                    }
                                }
                        },
                        PROGRESS_UPDATE_DELAY,
                        PROGRESS_UPDATE_DELAY,
                        TimeUnit.SECONDS
                );
        }
    }

    private synchronized void stopProgressUpdate()
    {
            Log.v("DownloadManagerWrapper", "stopProgressUpdate");
            if (progressUpdateTaskHandle != null)
            {
                    // cancel(false) lets a poll that is already running finish its pass over the
                    // map.
                    progressUpdateTaskHandle.cancel(false);
                    progressUpdateTaskHandle = null;
            }
    }

    /**
     * Only halts polling; the system download itself keeps running.
     */
    public void pauseEBD()
    {
        Log.d("DownloadManagerWrapper", "pauseEBD");
        stopProgressUpdate();
    }

    /**
     * Restarts polling; does nothing new if a poll is already scheduled.
     */
    public void resumeEBD()
    {
        Log.d("DownloadManagerWrapper", "resumeEBD");
        startProgressUpdate();
    }

    public void terminateEBD()
    {
        Log.d("DownloadManagerWrapper", "terminateEBD");
        stopProgressUpdate();
    }



    
	/**
	 * The request is only built and enqueued on the scheduler, so until that task runs the URL is
	 * unknown to getStatus, getProgress and isDownloading.
	 */
	public void startDL(final String requestURL , final String destPath , final String naviTitle) {
		final Uri source = Uri.parse(requestURL);
		final Uri dest = Uri.parse(destPath); 
                
		Log.i("DownloadManagerWrapper", "startDL request: " + requestURL);
		
		final DownloadObject downloadObject = new DownloadObject(requestURL, destPath);
		
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {

                DownloadManager.Request dl = new DownloadManager.Request(source);
		dl.setDestinationUri(dest);
		// Downloads are limited to Wi-Fi, so on mobile data they wait in the pending or paused
		// states.
		dl.setAllowedOverMetered(false);
		dl.setAllowedOverRoaming(false);
		dl.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
		dl.setTitle(naviTitle);
                dl.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                
                long id = dm.enqueue(dl);
                downloadObject.setDownloadId(id);
                Log.i("DownloadManagerWrapper", "startDL run: " + downloadObject.source + " dest: " + downloadObject.destination + " id: " + id);
                
                if (urlMap != null) urlMap.put(downloadObject.source, downloadObject);
                if (idMap != null) idMap.put(downloadObject.downloadId, downloadObject);
                
                // Called after the maps are filled so the first poll already sees the new
                // download.
                startProgressUpdate();
            }
        },0, TimeUnit.SECONDS);
    }
	
	public void stopDL(final String requestURL, final boolean delete) {
		Log.i("DownloadManagerWrapper", "stopDL request: " + requestURL + " delete: " + delete);
		
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
		
		Log.i("DownloadManagerWrapper", "stopDL run: " + requestURL + " delete: " + delete);
		
		// Polling stops for all downloads, not only this one, and restarts only on the next
		// startDL or resumeEBD.
		stopProgressUpdate();
		
		DownloadObject request = urlMap.get(requestURL);	
		if (request == null) {
			Log.e("DownloadManagerWrapper", "stopDL: requestURL not in queue");
			return;
		}
			
		dm.remove(request.downloadId);
        if (urlMap != null) urlMap.remove(request.source);
        if (idMap != null) idMap.remove(request.downloadId);
		
		if (delete) {
			File tmp = new File(Uri.parse(request.destination).getPath());
			if (tmp.exists()) tmp.delete();
		}
            }
        },0, TimeUnit.SECONDS);
	}
	
	/**
	 * Returns -100 for an unknown URL, a finished download or any unmapped status, so -100 alone
	 * cannot tell these apart.
	 */
	public int getStatus(String requestURL) {	
		int result = -100;
		
		Log.v("DownloadManagerWrapper", "getStatus request: " + requestURL);
		
		if (urlMap == null) {
			Log.e("DownloadManagerWrapper", "getStatus: not initialized");
			return result;
			
		}
				
		DownloadObject request = urlMap.get(requestURL);
		if (request == null) {
                    Log.v("DownloadManagerWrapper", "getStatus: requestURL not in queue: " + requestURL);
                    return result;
		}

		// map DownloadManager status values to the codes used by the Unity side
		switch(request.status) {
		case DownloadManager.STATUS_FAILED:
			result = 40;
			break;
		// A download held back by the Wi-Fi rule is reported here once the system marks it paused;
		// for example STATUS_PENDING gives 10 and STATUS_RUNNING gives 20.
		case DownloadManager.STATUS_PAUSED:
			result = 30;
			break;
		case DownloadManager.STATUS_PENDING:
			result = 10;
			break;
		case DownloadManager.STATUS_RUNNING:
			result = 20;
			break;
		case DownloadManager.STATUS_SUCCESSFUL:
			result = -100;
			break;
		default:
			result = -100;
		}
                
                Log.d("DownloadManagerWrapper", "getStatus request: " + requestURL + " status: " + result);
		return result;
	}
	
	/**
	 * Returns the fraction stored by the last poll, from 0 before the first poll up to 1.0 after
	 * completion; an unknown URL gives 0.
	 */
	public float getProgress(String requestURL) {	
		float result = 0;
		
		Log.v("DownloadManagerWrapper", "getProgress request: " + requestURL);
		
		if (urlMap == null) {
			Log.e("DownloadManagerWrapper", "getProgress: not initialized");
			return result;
			
		}
		
		DownloadObject request = urlMap.get(requestURL);
		if (request == null) {
			Log.e("DownloadManagerWrapper", "getStatus: requestURL not in queue: " + requestURL);
			return result;
		}

		result = request.progress;
		
		Log.d("DownloadManagerWrapper", "getProgress request: " + requestURL + " progress: " + result);
		return result;
	}
    	
	public boolean isDownloading() {

		// True only for enqueued downloads not yet finished, failed, stopped or cancelled; a call
		// just after startDL may still see false.
		boolean result = (idMap.size() > 0);

		Log.i("DownloadManagerWrapper", "isDownloading: " + result);
		return result;
	}

	public void cancelAllDownloads(final boolean delete) {
		Log.i("DownloadManagerWrapper", "cancelAllDownloads request delete: " + delete);

		scheduler.schedule(new Runnable() {
			public void run() {
		
		stopProgressUpdate();

                Log.i("DownloadManagerWrapper", "cancelAllDownloads run nbr downloads: " + idMap.values().size());
	  
		int i = 0;
		// The array is sized from the map on the scheduler thread, where no other task can change
		// the map meanwhile.
		long[] tmpIds = new long[idMap.size()];
                for (Long tmp : idMap.keySet()) {
                	if (tmp != null) {
                		tmpIds[i++] = tmp;
                	}
                }
                
                // One call removes every in-flight download from the system service at once.
                dm.remove(tmpIds);

                for (DownloadObject request : idMap.values()) {
                    try {		
                        if (urlMap != null) urlMap.remove(request.source);

                        if (delete) {
                            File tmp = new File(Uri.parse(request.destination).getPath());
                            if (tmp.exists()) tmp.delete();
                        }
                    } 
                    catch(Exception e) {
                            Log.i("DownloadManagerWrapper", "cancelAllDownloads failed to cancel: " + request.source + " e: " + e);
                    }
                }

                // URL entries of downloads that already finished stay in the URL map, since only
                // in-flight ones are iterated above.
                idMap.clear();
            }
        },0, TimeUnit.SECONDS);
                
	}

	
	
	public class DownloadObject {
		
		public DownloadObject(String source, String destination) {
			this.source = source;
			this.destination = destination;
			this.downloadId = 0;
			this.progress = 0.0f;
			// Starting as pending makes getStatus return 10 before the first poll has read the
			// real status.
			this.status = DownloadManager.STATUS_PENDING;
		}
		
		public void setDownloadId(long downloadId) {
			this.downloadId = downloadId;
		}
		
		String source;
		String destination;
		/**
		 * Stays 0 until the scheduler task has enqueued the request.
		 */
		long downloadId;
		float progress;
		int status;
	}
	
}
