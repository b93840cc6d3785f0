/*
 * Handles the files strictly one at a time, each with the next start id from 1, waiting until
 * stopSelf has seen that id before reporting. Success is read from whether any notification is
 * left, since the handler removes it only on success. A zip's extracted names come from comparing
 * the folder listing before and after.
 */
package com.dorvotix.downloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: does the game's part (Robolectric hosts the Android side) and no more. It starts
 * AlbionDownloadService with one Intent for each file in -Dfiles="URL,LOCALPATH,SIZE,MD5 ...",
 * waits until the service has stopped itself, and prints what became of the file and the
 * notification. Not in the plain test run; the README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbionDownloadStart {
    @Test
    public void start() throws Exception {
        Context pContext = RuntimeEnvironment.getApplication();
        NotificationManager pNotificationManager = (NotificationManager) pContext.getSystemService(Context.NOTIFICATION_SERVICE);
        ServiceController<AlbionDownloadService> pController = Robolectric.buildService(AlbionDownloadService.class).create();
        // An unset or blank property still gives one empty entry, whose missing fields end the run
        // with an exception.
        String[] aFiles = System.getProperty("files", "").trim().split("\\s+");
        for (int iStartId = 1; iStartId <= aFiles.length; iStartId++) {
            // Limit -1 keeps trailing empty fields, so "URL,PATH,10," yields four fields with an
            // empty MD5.
            String[] aFields = aFiles[iStartId - 1].split(",", -1);
            File pFile = new File(aFields[1]);
            File pFolder = pFile.getAbsoluteFile().getParentFile();
            // list() is null for a folder that does not exist yet, which is taken as empty.
            List<String> pBefore = Arrays.asList(pFolder.list() == null ? new String[0] : pFolder.list());

            Intent pIntent = new Intent(pContext, AlbionDownloadService.class)
                    .putExtra("Url", aFields[0])
                    .putExtra("LocalPath", aFields[1])
                    .putExtra("Size", Long.parseLong(aFields[2]))
                    .putExtra("Md5", aFields[3])
                    .putExtra("Title", "Update")
                    .putExtra("Details", pFile.getName());
            pController.get().onStartCommand(pIntent, 0, iStartId);
            // No time limit: the run waits as long as the service has not stopped this id.
            while (shadowOf(pController.get()).getStopSelfId() != iStartId) {
                Thread.sleep(100);
            }

            List<Notification> pNotifications = shadowOf(pNotificationManager).getAllNotifications();
            System.out.println(aFields[0] + " -> '" + aFields[1] + "': " + (pNotifications.isEmpty() ? "done" : "FAILED")
                    + ", file " + (pFile.isFile() ? "arrived (" + pFile.length() + " bytes)" : "not there"));
            if (aFields[1].endsWith(".zip")) {
                // Only top-level names are compared, so files unpacked into a subfolder show as
                // that folder, and only if the folder is new.
                List<String> pExtracted = new ArrayList<>(Arrays.asList(pFolder.list()));
                pExtracted.removeAll(pBefore);
                System.out.println("  extracted: " + pExtracted);
            }
            for (Notification pNotification : pNotifications) {
                System.out.println("  notification: " + pNotification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " / " + pNotification.extras.getCharSequence(Notification.EXTRA_TEXT)
                        + " / " + pNotification.extras.getInt(Notification.EXTRA_PROGRESS) + "%");
            }
            if (pNotifications.isEmpty()) {
                System.out.println("  notification: removed");
            }
        }
        // destroy runs onDestroy, which quits the handler's looper.
        pController.destroy();
    }
}
