/*
 * Works through one start Intent at a time on the service's looper thread. It chooses a split or a
 * single download by the expected size, then polls it until done, retrying failures and filling
 * free split slots, then checks the MD5 and unpacks archives on the shared pool. Because
 * handleMessage blocks until the file is finished, later Intents wait in the queue. A false result
 * or an exception ends in the failed notification, and then stopSelf is called with the Intent's
 * start id.
 */
package com.dorvotix.downloader;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;

/**
 * Handles the start Intents of AlbionDownloadService. One Intent is one file, with the extras
 * "Url", "LocalPath", "Size" (long, bytes), "Md5" (hex), "Title" and "Details". The file is
 * downloaded, its MD5 checked and a zip archive unpacked into its folder, while the notification
 * shows the progress; it is removed on success and marked failed otherwise.
 */
public class AlbionDownloadServiceHandler extends Handler {
    public static AtomicInteger pRunningDownloads = new AtomicInteger(0);
    public static AtomicInteger pRunningExtracts  = new AtomicInteger(0);
    public static AtomicInteger pRunningChecksums = new AtomicInteger(0);

    static final int  iRetryCount       = 3;
    static final int  iMaxRunningSplits = 3;
    static final long iPollMS           = 100;

    private final AlbionDownloadService   pService;
    /**
     * Four threads with iMaxRunningSplits 3, so one task beyond the three splits the loop lets run
     * can be taken at once.
     */
    private final AlbionThreadPoolManager pThreadPoolManager = new AlbionThreadPoolManager(iMaxRunningSplits + 1);
    private final OkHttpClient            pHttpClient        = new OkHttpClient();

    public AlbionDownloadServiceHandler(Looper pLooper, AlbionDownloadService pService) {
        super(pLooper);
        this.pService = pService;
    }

    @Override
    public void handleMessage(Message pMessage) {
        Intent pIntent = (Intent) pMessage.obj;
        AlbionUpdateNotification pNotification = new AlbionUpdateNotification(pService, pIntent.getStringExtra("Title"), pIntent.getStringExtra("Details"));
        boolean bSuccess = false;
        try {
            bSuccess = DownloadFile(pIntent, pNotification);
        } catch (Exception e) {
            // Any exception from the download, checksum or extract, including the
            // ExecutionException that Future.get throws for a failed task, is logged and counted
            // as failure, so the looper thread goes on serving later Intents.
            Log.e("AlbionDownloadService", "Update of " + pIntent.getStringExtra("Url") + " failed", e);
        }
        if (bSuccess) {
            pNotification.deleteNotification();
        } else {
            pNotification.failUpdateNotification();
        }
        // Called on success and failure alike; the service stops only once the most recent start
        // id has been handled.
        pService.stopSelf(pMessage.arg1);
    }

    private boolean DownloadFile(Intent pIntent, AlbionUpdateNotification pNotification) throws Exception {
        String sRemoteFilePath = pIntent.getStringExtra("Url");
        String sLocalFilePath  = pIntent.getStringExtra("LocalPath");
        // A missing Size gives -1, which takes the single download whenever iSplitSize is
        // positive.
        long   iSize           = pIntent.getLongExtra("Size", -1);
        String sTitle          = pIntent.getStringExtra("Title");
        String sDetails        = pIntent.getStringExtra("Details");

        AlbionFileDownload pDownload;
        // Sizes at or above iSplitSize are fetched in ranges; with it set to 4096, a file of 4096
        // bytes is already split and one of 4095 is not.
        if (iSize >= AlbionMultiFileDownload.iSplitSize) {
            pDownload = new AlbionMultiFileDownload(pThreadPoolManager, sRemoteFilePath, sLocalFilePath, iRetryCount, true, iSize, 0, -1, -1, pHttpClient, "");
        } else {
            pDownload = new AlbionFileDownload(pThreadPoolManager, sRemoteFilePath, sLocalFilePath, iRetryCount, true, iSize, 0, -1, -1, pHttpClient, "");
        }

        pDownload.StartDownload(iMaxRunningSplits);
        do {
            Thread.sleep(iPollMS);
            if (pDownload.HasError()) {
                Log.w("AlbionDownloadService", sRemoteFilePath + ": " + pDownload.GetErrorMessage() + ", node " + pDownload.GetCDNNodeIds());
                // Retry() starts nothing while the retry delay runs, so it is asked again until a
                // download runs.
                do {
                    if (!pDownload.Retry()) {
                        return false;
                    }
                    Thread.sleep(iPollMS);
                } while (pDownload.GetCurrentDownloadCount() == 0);
            } else {
                // Only the free split slots are offered: with two splits running, CheckDownloads
                // is given 1.
                pDownload.CheckDownloads(iMaxRunningSplits - pDownload.GetCurrentDownloadCount());
            }
            pNotification.updateNotification(pDownload.GetProgress(), sTitle, sDetails, android.R.drawable.stat_sys_download);
        } while (!pDownload.IsDone() || pDownload.HasError());

        File pFile = new File(sLocalFilePath);
        // The pool's raw Future yields Object, hence the cast; a wrong MD5 gives false and so the
        // failed notification.
        if (!(Boolean) pThreadPoolManager.addCallable(new AlbionMd5Check(pFile, pIntent.getStringExtra("Md5"))).get()) {
            return false;
        }
        // The suffix test is case-sensitive, so a name ending in ".ZIP" is kept as downloaded.
        if (sLocalFilePath.endsWith(".zip")) {
            AlbionExtractZip pExtract = new AlbionExtractZip(pFile);
            pThreadPoolManager.addCallable(pExtract).get();
            return !pExtract.hasError();
        }
        return true;
    }
}
