package com.dorvotix.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dorvotix.AlbionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.ContentServer;

/**
 * Runs AlbionDownloadService, as the game starts it, against the stand-in content server.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbionDownloadServiceTest {
    @Rule
    public TemporaryFolder pTemp = new TemporaryFolder();

    private File pServedFolder;
    private File pLocalFolder;
    private ContentServer pServer;

    @Before
    public void setUp() throws Exception {
        pServedFolder = pTemp.newFolder("served");
        pLocalFolder = pTemp.newFolder("local");
        pServer = new ContentServer(pServedFolder, 0);
        AlbionMultiFileDownload.iSplitSize = 4096;
    }

    @After
    public void tearDown() {
        pServer.Stop();
    }

    @Test
    public void smallFilesArriveWholeOneByOneAndTheNotificationIsRemoved() throws Exception {
        byte[] aFirst = Serve("first.bin", 3000);
        byte[] aSecond = Serve("second.bin", 100);
        // Larger than the file: no use for a resume, so it is started over.
        Files.write(new File(pLocalFolder, "second.bin.part").toPath(), new byte[200]);

        Run(FileIntent("first.bin", aFirst.length, Md5(aFirst)), FileIntent("second.bin", aSecond.length, Md5(aSecond)));

        assertArrayEquals(aFirst, Files.readAllBytes(new File(pLocalFolder, "first.bin").toPath()));
        assertArrayEquals(aSecond, Files.readAllBytes(new File(pLocalFolder, "second.bin").toPath()));
        assertEquals(List.of("/first.bin null", "/second.bin null"), pServer.pRequests);
        assertTrue(Notifications().isEmpty());
    }

    @Test
    public void largeFileArrivesInRangesAndIsJoined() throws Exception {
        byte[] aData = Serve("big.bin", 10000);

        Run(FileIntent("big.bin", aData.length, Md5(aData)));

        assertArrayEquals(aData, Files.readAllBytes(new File(pLocalFolder, "big.bin").toPath()));
        assertTrue(pServer.pRequests.containsAll(List.of("/big.bin bytes=0-4095", "/big.bin bytes=4096-8191", "/big.bin bytes=8192-9999")));
        assertEquals(List.of("big.bin"), List.of(pLocalFolder.list()));
    }

    @Test
    public void leftoverPartIsResumedWhenItsControlBytesMatchAndStartedOverWhenNot() throws Exception {
        byte[] aData = Serve("big.bin", 10000);
        Files.write(new File(pLocalFolder, "big.bin.split0.part").toPath(), Arrays.copyOfRange(aData, 0, 2000));
        Files.write(new File(pLocalFolder, "big.bin.split1.part").toPath(), new byte[2000]);

        Run(FileIntent("big.bin", aData.length, Md5(aData)));

        assertArrayEquals(aData, Files.readAllBytes(new File(pLocalFolder, "big.bin").toPath()));
        // The last 64 stored bytes are asked again and compared with the server's.
        assertTrue(pServer.pRequests.contains("/big.bin bytes=1936-4095"));
        assertTrue(pServer.pRequests.contains("/big.bin bytes=6032-8191"));
        // They differ in split 1: it is retried from its start.
        assertTrue(pServer.pRequests.contains("/big.bin bytes=4096-8191"));
    }

    @Test
    public void slowButHealthyDownloadIsNotCutByTheInactivityTimeout() throws Exception {
        byte[] aData = Serve("slow.bin", 1000);
        HttpServer pSlowServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pSlowServer.createContext("/", pExchange -> {
            pExchange.sendResponseHeaders(200, aData.length);
            try (OutputStream pOutput = pExchange.getResponseBody()) {
                for (int i = 0; i < aData.length; i += 250) {
                    Thread.sleep(300);
                    pOutput.write(aData, i, 250);
                    pOutput.flush();
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        pSlowServer.start();

        Run(FileIntent("slow.bin", aData.length, Md5(aData)).putExtra("Url", "http://127.0.0.1:" + pSlowServer.getAddress().getPort() + "/slow.bin"));
        pSlowServer.stop(0);

        assertArrayEquals(aData, Files.readAllBytes(new File(pLocalFolder, "slow.bin").toPath()));
    }

    @Test
    public void refusedFileEndsAfterTheRetriesInUpdateFailedThatOpensTheActivity() throws Exception {
        ServiceController<AlbionDownloadService> pController = Run(FileIntent("missing.bin", 100, "00"));

        assertEquals(AlbionDownloadServiceHandler.iRetryCount + 1, pServer.pRequests.size());
        assertTrue(shadowOf(pController.get()).isStoppedBySelf());
        Notification pNotification = Notifications().get(0);
        assertEquals("Update Failed", pNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent pOpened = shadowOf(pNotification.contentIntent).getSavedIntent();
        assertEquals(AlbionActivity.class.getName(), pOpened.getComponent().getClassName());
    }

    @Test
    public void wrongMd5EndsInUpdateFailed() throws Exception {
        byte[] aData = Serve("file.bin", 500);

        Run(FileIntent("file.bin", aData.length, Md5(new byte[500])));

        Notification pNotification = Notifications().get(0);
        assertEquals("Update Failed", pNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(100, pNotification.extras.getInt(Notification.EXTRA_PROGRESS));
    }

    @Test
    public void zipIsUnpackedIntoItsFolderButNoEntryOutsideIt() throws Exception {
        byte[] aZip = Zip("a.txt", "b.txt");
        Files.write(new File(pServedFolder, "pack.zip").toPath(), aZip);
        byte[] aEvil = Zip("../evil.txt");
        Files.write(new File(pServedFolder, "evil.zip").toPath(), aEvil);

        Run(FileIntent("pack.zip", aZip.length, Md5(aZip)));
        assertEquals("a.txt", Files.readString(new File(pLocalFolder, "a.txt").toPath()));
        assertEquals("b.txt", Files.readString(new File(pLocalFolder, "b.txt").toPath()));
        assertFalse(new File(pLocalFolder, "pack.zip").exists());
        assertTrue(Notifications().isEmpty());

        Run(FileIntent("evil.zip", aEvil.length, Md5(aEvil)));
        assertFalse(new File(pTemp.getRoot(), "evil.txt").exists());
        assertEquals("Update Failed", Notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void partlyDownloadedSizeCountsPartAndFinishedSplitFiles() throws Exception {
        String sLocalPath = new File(pLocalFolder, "big.bin").getPath();
        Files.write(new File(sLocalPath + ".split0").toPath(), new byte[4096]);
        Files.write(new File(sLocalPath + ".split1.part").toPath(), new byte[100]);
        // Shorter than the control bytes: not counted.
        Files.write(new File(sLocalPath + ".split2.part").toPath(), new byte[10]);
        Files.write(new File(sLocalPath + ".part").toPath(), new byte[300]);

        assertEquals(4196, AlbionMultiFileDownload.GetSizeOfPartlyDownloaded(10000, sLocalPath));
        assertEquals(300, AlbionMultiFileDownload.GetSizeOfPartlyDownloaded(4000, sLocalPath));
    }

    @Test
    public void joinOfAMissingSplitFailsOnTheSize() throws Exception {
        String sLocalPath = new File(pLocalFolder, "big.bin").getPath();
        AlbionFileDownload[] aSplits = new AlbionFileDownload[2];
        for (int i = 0; i < aSplits.length; i++) {
            aSplits[i] = new AlbionFileDownload(null, "http://127.0.0.1/big.bin", sLocalPath + ".split" + i, 0, true, 100, 0, i * 100, i * 100 + 99, null, "");
        }
        Files.write(new File(sLocalPath + ".split0").toPath(), new byte[100]);

        assertThrows(AlbionDownloadException.class, () -> new AlbionJoinFiles(sLocalPath, aSplits, 200).call());
        assertFalse(new File(sLocalPath + ".split0").exists());
    }

    private ServiceController<AlbionDownloadService> Run(Intent... aIntents) throws InterruptedException {
        ServiceController<AlbionDownloadService> pController = Robolectric.buildService(AlbionDownloadService.class).create();
        for (int i = 0; i < aIntents.length; i++) {
            pController.get().onStartCommand(aIntents[i], 0, i + 1);
        }
        long iDeadline = System.currentTimeMillis() + 60000;
        while (shadowOf(pController.get()).getStopSelfId() != aIntents.length && System.currentTimeMillis() < iDeadline) {
            Thread.sleep(20);
        }
        assertEquals(aIntents.length, shadowOf(pController.get()).getStopSelfId());
        return pController;
    }

    private Intent FileIntent(String sName, long iSize, String sMd5) {
        return new Intent(RuntimeEnvironment.getApplication(), AlbionDownloadService.class)
                .putExtra("Url", "http://127.0.0.1:" + pServer.GetPort() + "/" + sName)
                .putExtra("LocalPath", new File(pLocalFolder, sName).getPath())
                .putExtra("Size", iSize)
                .putExtra("Md5", sMd5)
                .putExtra("Title", "Update")
                .putExtra("Details", sName);
    }

    private byte[] Serve(String sName, int iSize) throws Exception {
        byte[] aData = new byte[iSize];
        new Random(iSize).nextBytes(aData);
        Files.write(new File(pServedFolder, sName).toPath(), aData);
        return aData;
    }

    private static byte[] Zip(String... aNames) throws Exception {
        ByteArrayOutputStream pBytes = new ByteArrayOutputStream();
        try (ZipOutputStream pZip = new ZipOutputStream(pBytes)) {
            for (String sName : aNames) {
                pZip.putNextEntry(new ZipEntry(sName));
                pZip.write(sName.getBytes());
            }
        }
        return pBytes.toByteArray();
    }

    private static String Md5(byte[] aData) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(aData)));
    }

    private static List<Notification> Notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
