/*
 * Turns each start Intent into a message for a handler on its own HandlerThread, so files are
 * handled strictly one after another and off the main thread; the handler calls stopSelf with each
 * message's start id when that file is finished.
 */
package com.dorvotix.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import java.io.File;
import java.io.IOException;

/**
 * Started by the game with one Intent a file (see AlbionDownloadServiceHandler for its extras).
 * The Intents are worked through one by one on a worker thread; the service stops itself when
 * the last one is done.
 */
public class AlbionDownloadService extends Service {
    private AlbionDownloadServiceHandler pServiceHandler;

    @Override
    public void onCreate() {
        HandlerThread pThread = new HandlerThread("AlbionDownloadService");
        pThread.start();
        pServiceHandler = new AlbionDownloadServiceHandler(pThread.getLooper(), this);
    }

    @Override
    public int onStartCommand(Intent pIntent, int iFlags, int iStartId) {
        // arg1 carries the start id that the handler later passes to stopSelf.
        Message pMessage = pServiceHandler.obtainMessage(0, iStartId, 0, pIntent);
        pServiceHandler.sendMessage(pMessage);
        // If the process is killed, the service is not restarted for these Intents.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        pServiceHandler.getLooper().quitSafely();
    }

    @Override
    public IBinder onBind(Intent pIntent) {
        return null;
    }

    /**
     * @return the canonical path of the folder that holds the file
     */
    public static String GetFolderPath(String sFilePath) throws IOException {
        return new File(sFilePath).getCanonicalFile().getParent();
    }
}
