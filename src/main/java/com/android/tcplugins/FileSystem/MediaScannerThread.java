/*
 * Feeds paths to a MediaScannerConnection from a single worker thread. queueScan connects lazily,
 * starts the worker, and puts a path either in the priority queue (removals) or the scan queue
 * (registrations). It then wakes the worker waiting on scanQueue's monitor. run drains removals
 * first, then scans. processPath registers each path via existsInMedia, hands files to the scanner
 * and walks trailing-slash directories with scanDirectory. stop sets the flag, wakes and detaches
 * the worker and disconnects; a later queueScan clears the flag and builds a new connection and
 * thread.
 */
package com.android.tcplugins.FileSystem;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;
import java.util.Vector;

public class MediaScannerThread implements Runnable
{
	/**
	 * scanQueue doubles as the lock whose monitor the worker waits on. Both queues are Vectors, so
	 * each add and remove is synchronized on its own.
	 */
	private final Vector scanQueue = new Vector(256);
	private Vector priorityQueue = new Vector(256);
	private Context context;
	private MediaScannerConnection connection = null;
	private boolean stopped = false;
	/**
	 * The worker thread currently in charge; run exits once this field no longer refers to itself.
	 */
	private volatile Thread thread;
	private int sdkVersion;
	
	public MediaScannerThread(Context context)
	{
		this.thread = null;
		this.context = context;
		this.sdkVersion = Utilities.getSdkVersion();
	}


	/**
	 * Helper functions for performing media scanning
	 */
	private void processPath(String path, boolean bRemove)
	{
		// Waits at most 10 × 100 ms = 1 s for the connection to come up before using it.
		int nRetry = 10;
		while ((connection != null) && (!connection.isConnected()) && (nRetry > 0))
        {
            try { Thread.sleep(100); } catch (Exception e) { };
            nRetry--;
        }
		if (!bRemove)
		{
            // Registering through existsInMedia also inserts a missing row before the scanner
            // runs.
            if (sdkVersion >= 11)
				MediaFileFunctions.existsInMedia(context, path);

            // a path ending with "/" is not passed to the scanner,
            // its contents are scanned entry by entry instead
            if ((connection != null) && (connection.isConnected()))
            {
            	if (path.endsWith("/")==false)
					connection.scanFile(path, null);
            } else if (connection != null) {
                try { connection.disconnect(); } catch (Throwable e) { };
                connection = null;
            }
			if (path.endsWith("/"))
				scanDirectory(path);
        }
        else
        {
            try {
                // Removal only touches the provider when the path is gone from disk.
                if ((sdkVersion >= 11) && (! (new File(Utilities.cleanPath(path))).exists()))
                    MediaFileFunctions.removeStaleMediaEntry(context, path);
            } catch (Throwable e) { }
        }
	}

	// process the media notifications
	public void queueScan(String sPath, boolean bFront)
	{
		try {
			// Clearing stopped lets a new request revive a scanner that was stopped.
			stopped = false;
			if (connection == null) {
				connection = new MediaScannerConnection(context, new ScanConnectionListener(this));
				connection.connect();
			}
			if (this.thread == null) {
				this.thread = new Thread(this); this.thread.start();
			}
			// front queue is for remove
			// bottom queue is for register
			if (bFront)
				priorityQueue.add(new String(sPath));
			else
			{
				// A registration cancels a pending removal of the same path, so the later request
				// wins.
				if (priorityQueue.contains(sPath))
					priorityQueue.remove(sPath);
				scanQueue.add(new String(sPath));
			}
			// notify needs the scanQueue monitor; the worker only waits when both queues are
			// empty.
			synchronized (scanQueue)
			{
				try {
					scanQueue.notify();
				} catch (Exception e) { };
			}
		} catch (Throwable e) {}
	}

    // recursively List all files and folders in a folder
    int scanDirectory(String sPath)
    {
        // Returns 1 only when a nested call throws or itself returned 1, and 0 otherwise. A
        // failure on one child ends this listing with 0. An unreadable folder, for which listFiles
        // gives null, also ends with 0 via the outer catch.
        File dir = null;
        try {
            dir = new File(Utilities.cleanPath(sPath));
        } catch (Throwable e) { }
        String sDir = Utilities.withTrailingSlash(sPath);
        if (dir != null) {
            try {
                File[] fList = dir.listFiles();
                for (File file : fList) {
                    try {
                        String sChild = sDir + file.getName();
                        if (file.isDirectory()) {
                            boolean bSkip = false;
                            try {
                                // Symlinked directories are not descended into, which keeps cycles
                                // out of the recursion; they are still registered below.
                                bSkip = Utilities.isSymlink(new File(sChild));
                            }
                            catch (Throwable e) { }
                            if (!bSkip) {
                                try {
                                    if (scanDirectory(sChild) != 0) return (1);
                                } catch (Throwable e) { return (1); }
                            }
                            // Directories get a trailing slash so that existsInMedia registers
                            // them as directories and the scanner is not handed them.
                            sChild = Utilities.withTrailingSlash(sChild);
                        }
                        if (sdkVersion >= 11)
                            MediaFileFunctions.existsInMedia(context, sChild);
                        if ((connection != null) && (connection.isConnected())) {
                            if (sChild.endsWith("/") == false)
                                connection.scanFile(sChild, null);
                        } else if (connection != null) {
                            try { connection.disconnect(); } catch (Throwable e) { };
                            connection = null;
                        }
                    } catch (Throwable e) { return(0); }
                }
            } catch (Throwable e) {}
        }
        return(0);
    }

	/**
	 * Clearing thread makes a waiting or running worker leave its loop once it wakes; a later
	 * queueScan starts a fresh worker.
	 */
	public void stop()
	{
		stopped = true;
		if (this.scanQueue != null) {
			synchronized (scanQueue)
			{
				try {
					this.scanQueue.notify();
				} catch (Exception e){ };
			}
		}
		this.thread = null;
		if (connection != null) {
			try {
				connection.disconnect();
			}
			catch (Throwable e) { };
			connection = null;
		}
	}

	@Override
	public void run() {
		// Both queues are fully drained per wake-up, removals first, so a rescan sees the removals
		// already applied.
		// A worker replaced by a later queueScan ends after its current batch.
		while ( (this.scanQueue != null) && (stopped == false) && (this.thread == Thread.currentThread())) {
            try {
                synchronized (scanQueue) {
                    if ((scanQueue.isEmpty()) && (priorityQueue.isEmpty())) {
                        try {
                            // The emptiness check and the wait hold the same lock that queueScan
                            // takes for notify, and items are added before that notify, so a
                            // wake-up is not lost.
                            scanQueue.wait();
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
            } catch (Throwable e) {
            }
            // interrupted
            if (stopped) break;
            try {

                while (!priorityQueue.isEmpty()) {
                    String path = (String) priorityQueue.remove(0);
                    if (path == null) break;
                    processPath(path, true);
                }
            } catch (Throwable e) {
            }
            try {

                while (!scanQueue.isEmpty() ) {
                    String path = (String) scanQueue.remove(0);
                    if (path == null) break;
                    processPath(path, false);
                }
            } catch (Throwable e) {
            }
        }
		// Only the worker still registered clears the field, so a newer thread started meanwhile
		// is left in place.
		if (this.thread == Thread.currentThread())
			this.thread = null;
	}
}
