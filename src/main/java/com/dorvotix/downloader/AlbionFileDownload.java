package com.dorvotix.downloader;

import android.util.Log;

import java.io.File;
import java.net.MalformedURLException;
import java.util.concurrent.Future;

import okhttp3.OkHttpClient;

/**
 * Klasse fuer den Download einer Datei
 *
 * Diese Klasse FileDownload enthaelt selber keine Threads
 * Der Download soll mit StartDownload gestartet werden
 * Danach wird mit GetProgress der Status abgefragt und mit IsDone und ggfs. GetErrorCode ob ein Fehler aufgetreten ist
 */
public class AlbionFileDownload extends AlbionBaseDownload {
    Future                          pFuture;
    AlbionFileReceiver              pFileReceiver;

    long iLastStartDownloadTimestamp        = 0;
    long iRetryDelayMS                      = 3000;
    protected int UserIndex             = 0;
    protected final String sLocalFilePath;
    private final boolean bAllowAppend;
    protected final long iSize;
    int iTimeout;
    
    /**
     * The receiver is built immediately, so GetActualBytesToDownload works before StartDownload.
     */
    public AlbionFileDownload(AlbionThreadPoolManager pThreadPoolManager, String sRemoteFilePath, String sLocalFilePath, int iRetryCount, boolean bAllowAppend, long iSize, int iRetries, long iRangeStart, long iRangeEnd, OkHttpClient pHttpClient, String sUserAgent) {
        super(pThreadPoolManager, sRemoteFilePath, iRetryCount, iRetries, iRangeStart, iRangeEnd, pHttpClient, sUserAgent);

        this.iTimeout       = 30 * 1000;   // inactivity timeout in ms
        this.sLocalFilePath = sLocalFilePath;
        this.bAllowAppend   = bAllowAppend;
        this.iSize          = iSize;

        pFileReceiver = new AlbionFileReceiver(sLocalFilePath, bAllowAppend, iSize);
    }


    /**
     * method to start the download
     * with the following parameters
     * @param count - not used: a single file starts one download
     * @return 1
     * @throws MalformedURLException
     */
    @Override
    public int StartDownload(int count) throws MalformedURLException {
        // Cancelling first keeps at most one running callable per instance.
        Cancel();
        pNewDownload = new AlbionHttpGetFileCallable(sRemoteFilePath, RangeStart, RangeEnd, pFileReceiver, iSize, iTimeout, pHttpClient, sUserAgent);
        pFuture = pThreadPoolManager.addCallable(pNewDownload);
        iLastStartDownloadTimestamp = System.currentTimeMillis();
        return 1;
    }

    /**
     *
     * @return - returns true if the finished file is missing, has a size mismatch (the file is then deleted) or the download reported an error. Otherwise returns false.
     */
    @Override
    public boolean HasError() {
        // The size check applies only when iSize > 0. A mismatching file is deleted here, so later
        // calls report the error through the missing-file branch.
        if(IsDone()) {
            File pFile = new File(sLocalFilePath);

            if(!pFile.exists()) {
                return true;
            }
            else if(pFile.length() != iSize && iSize > 0) {
                pFile.delete();
                return true;
            }
        }

        // Before StartDownload or after Cancel this returns false.
        return  pNewDownload != null &&
                pNewDownload.HasError();
    }

    @Override
    public int GetErrorCode() {
        if(pNewDownload != null) {
            return pNewDownload.getErrorCode();

        }
         // 200 is returned when no download has been started or after Cancel.
         return 200;
    }

    @Override
    public boolean IsDone() {
        return pFuture != null && pFuture.isDone();
    }

    @Override
    public boolean IsCancelled() {
        return pFuture != null && pFuture.isCancelled();
    }

    @Override
    public int CheckDownloads(int count) throws MalformedURLException, AlbionDownloadException {
        return 0;
    }

    // Bytes still to download: expected filesize minus bytes already present in the temp file
    public long GetActualBytesToDownload() throws Exception {
        if(pFileReceiver == null) {
            throw new Exception("Not started yet, don't know actual size to download");
        }
        return pFileReceiver.GetByteCount();
    }

    @Override
    public int GetProgress() {
        if(pNewDownload != null) {
            return pNewDownload.getProgress();
        }
        return 0;
    }

    @Override
    public String GetErrorMessage() {
        if(pNewDownload != null) {
            return pNewDownload.getErrorMessage();
        }
        return "";
    }

    public String GetCDNNodeIds() {
        if(pNewDownload != null) {
            return pNewDownload.getCDNNodeId();
        }
        return null;
    }

    public long GetAvgDownloadSpeed() {
        if(pNewDownload != null) {
            return pNewDownload.GetAvgDownloadSpeed();
        }
        return 0;
    }

    public void Cancel() {
        if(pFuture == null) {
            return;
        }
        // cancel(true) interrupts a running task. The loop ends once a started task has let go of
        // the receiver, or after 3000 ms, and the references are dropped either way.
        pFuture.cancel(true);
        long iCancelStarted = System.currentTimeMillis();
        while(pNewDownload.iLastChangeTime.get() > 0) {
            // Wait for old Task to be canceled or done
            if(System.currentTimeMillis() - iCancelStarted > 3000) {
                Log.e("StartDownload", "Timeout on canceling old download task " + sRemoteFilePath);
                break;
            }
        }
        // From here IsDone and IsCancelled return false and the getters return their defaults: 0,
        // "", null and 200.
        pFuture = null;
        pNewDownload = null;
    }

    public int GetCurrentDownloadCount() {
        return 1;
    }
}
