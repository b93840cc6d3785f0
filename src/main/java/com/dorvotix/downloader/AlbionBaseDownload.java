/*
 * Common state of a download: where to fetch from, an optional byte range, the pool and OkHttp
 * client that run the transfer, a user agent, and the retry bookkeeping. Subclasses start
 * transfers through StartDownload and are polled through CheckDownloads and the status getters.
 * Retry is built on StartDownload, so a failed download is restarted only a bounded number of
 * times.
 */
package com.dorvotix.downloader;

import java.net.MalformedURLException;

import okhttp3.OkHttpClient;

/**
 * Base of the downloads: what to fetch, through which pool and client, and how often a failed
 * download is started again.
 */
public abstract class AlbionBaseDownload {
    protected final AlbionThreadPoolManager pThreadPoolManager;
    protected final String                  sRemoteFilePath;
    protected final long                    RangeStart;
    protected final long                    RangeEnd;
    protected final OkHttpClient            pHttpClient;
    protected final String                  sUserAgent;
    protected AlbionHttpGetFileCallable     pNewDownload;
    /**
     * Retries made so far; it starts at the constructor's value and only Retry raises it.
     */
    protected int                           iRetries;
    protected final int                     iRetryCount;

    public AlbionBaseDownload(AlbionThreadPoolManager pThreadPoolManager, String sRemoteFilePath, int iRetryCount, int iRetries, long RangeStart, long RangeEnd, OkHttpClient pHttpClient, String sUserAgent) {
        this.pThreadPoolManager = pThreadPoolManager;
        this.sRemoteFilePath    = sRemoteFilePath;
        this.iRetryCount        = iRetryCount;
        this.iRetries           = iRetries;
        this.RangeStart         = RangeStart;
        this.RangeEnd           = RangeEnd;
        this.pHttpClient        = pHttpClient;
        this.sUserAgent         = sUserAgent;
    }

    public abstract int StartDownload(int count) throws MalformedURLException;

    public abstract int CheckDownloads(int count) throws MalformedURLException, AlbionDownloadException;

    public abstract boolean HasError();

    public abstract int GetErrorCode();

    public abstract boolean IsDone();

    public abstract boolean IsCancelled();

    public abstract int GetProgress();

    public abstract String GetErrorMessage();

    /**
     * Starts the failed download again while retries remain.
     * @return false once all retries are used up
     */
    public boolean Retry() throws MalformedURLException {
        // With iRetryCount 3 and iRetries starting at 0, calls one to three restart and return
        // true and the fourth returns false, so the download is tried at most four times.
        if (iRetries >= iRetryCount) {
            return false;
        }
        iRetries++;
        StartDownload(-1);
        return true;
    }
}
