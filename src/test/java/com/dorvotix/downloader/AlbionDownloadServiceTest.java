/*
 * Drives the service under Robolectric the way the game does, calling onStartCommand and waiting
 * until stopSelf has seen the last start id, while real loopback HTTP servers answer. One is the
 * ContentServer stub over a served temp folder, which logs each request's path and Range; others
 * come from OwnServer for chunked, slow or Range-ignoring replies. Tests then compare the local
 * bytes, the request log and the notifications left. setUp lowers the static split size to 4096,
 * so files of a few kilobytes are already fetched in ranges.
 */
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.OkHttpClient;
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
    private final List<HttpServer> pOwnServers = new ArrayList<>();
    /**
     * Synchronized because the servers' handler threads add to it while the test thread reads it.
     */
    private final List<String> pOwnRanges = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        pServedFolder = pTemp.newFolder("served");
        pLocalFolder = pTemp.newFolder("local");
        // Port 0 lets the system pick a free port; FileIntent reads it back through GetPort.
        pServer = new ContentServer(pServedFolder, 0);
        // A static field, so the value holds for every later download in this JVM; each test sets
        // it again here.
        AlbionMultiFileDownload.iSplitSize = 4096;
    }

    @After
    public void tearDown() {
        pServer.Stop();
        pOwnServers.forEach(pOwnServer -> pOwnServer.stop(0));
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
        // The order shows the second Intent waited for the first, and "null" shows neither request
        // carried a Range, the one with the 200-byte part included.
        assertEquals(List.of("/first.bin null", "/second.bin null"), pServer.pRequests);
        assertTrue(Notifications().isEmpty());
    }

    @Test
    public void largeFileArrivesInRangesAndIsJoined() throws Exception {
        byte[] aData = Serve("big.bin", 10000);

        Run(FileIntent("big.bin", aData.length, Md5(aData)));

        assertArrayEquals(aData, Files.readAllBytes(new File(pLocalFolder, "big.bin").toPath()));
        // 10000 bytes in 4096-byte splits give these three inclusive ranges; containsAll is used
        // because the splits run in parallel and may ask in any order.
        assertTrue(pServer.pRequests.containsAll(List.of("/big.bin bytes=0-4095", "/big.bin bytes=4096-8191", "/big.bin bytes=8192-9999")));
        // No split or part file is left beside the joined file.
        assertEquals(List.of("big.bin"), List.of(pLocalFolder.list()));
    }

    @Test
    public void leftoverPartIsResumedWhenItsControlBytesMatchAndStartedOverWhenNot() throws Exception {
        byte[] aData = Serve("big.bin", 13000);
        // Split 0 holds the true first 2000 bytes, so its control bytes will match.
        Files.write(new File(pLocalFolder, "big.bin.split0.part").toPath(), Arrays.copyOfRange(aData, 0, 2000));
        // Zeros where the served data is random, so split 1's control bytes are expected to
        // differ.
        Files.write(new File(pLocalFolder, "big.bin.split1.part").toPath(), new byte[2000]);
        // Just the control bytes, and too few for them: each split still asks for its own range.
        Files.write(new File(pLocalFolder, "big.bin.split2.part").toPath(), Arrays.copyOfRange(aData, 8192, 8256));
        Files.write(new File(pLocalFolder, "big.bin.split3.part").toPath(), new byte[10]);

        Run(FileIntent("big.bin", aData.length, Md5(aData)));

        assertArrayEquals(aData, Files.readAllBytes(new File(pLocalFolder, "big.bin").toPath()));
        // The last 64 stored bytes are asked again and compared with the server's.
        assertTrue(pServer.pRequests.contains("/big.bin bytes=1936-4095"));
        // Split 1 starts at 4096, so its 2000 stored bytes give 4096 + 2000 - 64 = 6032.
        assertTrue(pServer.pRequests.contains("/big.bin bytes=6032-8191"));
        // They differ in split 1: it is retried from its start.
        assertTrue(pServer.pRequests.contains("/big.bin bytes=4096-8191"));
        // 13000 bytes make four splits; splits 2 and 3 are fetched from their starts, and the last
        // one ends at 12999.
        assertTrue(pServer.pRequests.containsAll(List.of("/big.bin bytes=8192-12287", "/big.bin bytes=12288-12999")));
        assertFalse(pServer.pRequests.contains("/big.bin null"));
    }

    @Test
    public void resumeTakesControlBytesInPiecesAndAWholeFileForARange() throws Exception {
        byte[] aData = Serve("file.bin", 1000);
        // 500 of the 1000 bytes, so the resume asks from 500 - 64 = 436.
        Files.write(new File(pLocalFolder, "file.bin.part").toPath(), Arrays.copyOfRange(aData, 0, 500));
        // In 30-byte pieces the 64 control bytes, 436 to 499, arrive as 30, 30 and 4 bytes, so
        // they must be gathered over several reads.
        Run(FileIntent("file.bin", aData.length, Md5(aData)).putExtra("Url", OwnServer(aData, 30, 10, true) + "file.bin"));
        assertArrayEquals(aData, Files.readAllBytes(new File(pLocalFolder, "file.bin").toPath()));

        // Restores the 500-byte part for the second run.
        Files.write(new File(pLocalFolder, "file.bin.part").toPath(), Arrays.copyOfRange(aData, 0, 500));
        pOwnRanges.clear();
        // This server ignores Range and answers 200 with all 1000 bytes in one piece.
        Run(FileIntent("file.bin", aData.length, Md5(aData)).putExtra("Url", OwnServer(aData, 1000, 0, false) + "file.bin"));
        assertArrayEquals(aData, Files.readAllBytes(new File(pLocalFolder, "file.bin").toPath()));
        // One request only: the 200 reply with the whole file still ends in the right bytes,
        // without a retry.
        assertEquals(List.of("bytes=436-999"), pOwnRanges);
    }

    @Test
    public void slowButHealthyDownloadIsNotCutByTheInactivityTimeout() throws Exception {
        byte[] aData = Serve("slow.bin", 1000);

        // Four 250-byte pieces, each after a 300 ms pause, take about 1.2 s; the file only arrives
        // whole if the download is not ended while pieces keep coming.
        Run(FileIntent("slow.bin", aData.length, Md5(aData)).putExtra("Url", OwnServer(aData, 250, 300, true) + "slow.bin"));

        assertArrayEquals(aData, Files.readAllBytes(new File(pLocalFolder, "slow.bin").toPath()));
    }

    @Test
    public void downloadOfUnknownLengthIsNotCutByTheTimeoutWhileDataArrives() throws Exception {
        byte[] aData = Serve("any.bin", 1000);
        String sLocalPath = new File(pLocalFolder, "any.bin").getPath();
        // The OwnServer reply is chunked, so no Content-Length gives its size; 50-byte pieces
        // every 100 ms make about 2 s of arrivals.
        AlbionHttpGetFileCallable pCallable = new AlbionHttpGetFileCallable(OwnServer(aData, 50, 100, true) + "any.bin", -1, -1, new AlbionFileReceiver(sLocalPath, true, -1), -1, 1000, new OkHttpClient(), "");
        Future<?> pFuture = Executors.newSingleThreadExecutor().submit(pCallable);
        // HasError is checked every 20 ms for the whole transfer, not only at its end.
        while (!pFuture.isDone()) {
            assertFalse(pCallable.HasError());
            Thread.sleep(20);
        }
        assertArrayEquals(aData, Files.readAllBytes(new File(sLocalPath).toPath()));
    }

    @Test
    public void downloadStartedAgainWhileRunningEndsWhole() throws Exception {
        byte[] aData = Serve("again.bin", 2000);
        // 100-byte pieces every 100 ms spread the 2000 bytes over about 2 s, leaving time to start
        // the download again mid-transfer.
        AlbionFileDownload pDownload = new AlbionFileDownload(new AlbionThreadPoolManager(2), OwnServer(aData, 100, 100, true) + "again.bin", new File(pLocalFolder, "again.bin").getPath(), 0, true, aData.length, 0, -1, -1, new OkHttpClient(), "");
        pDownload.StartDownload(-1);
        // Waits for the first bytes so that the second StartDownload meets a running transfer.
        while (pDownload.GetProgress() == 0) {
            Thread.sleep(10);
        }
        pDownload.StartDownload(-1);
        while (!pDownload.IsDone()) {
            Thread.sleep(20);
        }
        assertFalse(pDownload.HasError());
        assertArrayEquals(aData, Files.readAllBytes(new File(pLocalFolder, "again.bin").toPath()));
    }

    @Test
    public void refusedFileEndsAfterTheRetriesInUpdateFailedThatOpensTheActivity() throws Exception {
        // missing.bin is not served, so ContentServer answers 404 and the MD5 "00" is never
        // reached.
        ServiceController<AlbionDownloadService> pController = Run(FileIntent("missing.bin", 100, "00"));

        // The first request plus iRetryCount retries: 1 + 3 = 4.
        assertEquals(AlbionDownloadServiceHandler.iRetryCount + 1, pServer.pRequests.size());
        assertTrue(shadowOf(pController.get()).isStoppedBySelf());
        Notification pNotification = Notifications().get(0);
        assertEquals("Update Failed", pNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(NotificationManager.IMPORTANCE_LOW, Manager().getNotificationChannel(pNotification.getChannelId()).getImportance());
        Intent pOpened = shadowOf(pNotification.contentIntent).getSavedIntent();
        assertEquals(AlbionActivity.class.getName(), pOpened.getComponent().getClassName());
    }

    @Test
    public void wrongMd5EndsInUpdateFailed() throws Exception {
        byte[] aData = Serve("file.bin", 500);

        // The MD5 of 500 zero bytes, not of the served random data, so only the checksum fails.
        Run(FileIntent("file.bin", aData.length, Md5(new byte[500])));

        Notification pNotification = Notifications().get(0);
        assertEquals("Update Failed", pNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The download itself ended, so the progress stays at 100 in the failed notification.
        assertEquals(100, pNotification.extras.getInt(Notification.EXTRA_PROGRESS));
    }

    @Test
    public void zipIsUnpackedIntoItsFolderButNoEntryOutsideIt() throws Exception {
        // Each entry's content is its own name; "sub/" is a directory entry with no data.
        byte[] aZip = Zip("top/a.txt", "sub/", "sub/b.txt");
        Files.write(new File(pServedFolder, "pack.zip").toPath(), aZip);
        // The local folder lies in the temp root, so this entry points at the temp root itself.
        byte[] aEvil = Zip("../evil.txt");
        Files.write(new File(pServedFolder, "evil.zip").toPath(), aEvil);

        Run(FileIntent("pack.zip", aZip.length, Md5(aZip)));
        assertEquals("top/a.txt", Files.readString(new File(pLocalFolder, "top/a.txt").toPath()));
        assertEquals("sub/b.txt", Files.readString(new File(pLocalFolder, "sub/b.txt").toPath()));
        // The archive itself is gone after unpacking.
        assertFalse(new File(pLocalFolder, "pack.zip").exists());
        assertTrue(Notifications().isEmpty());

        Run(FileIntent("evil.zip", aEvil.length, Md5(aEvil)));
        // Nothing was written outside the local folder, and the refused entry makes the update
        // fail.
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

        // For 10000 bytes, at or above the split size, the split files count: 4096 + 100 = 4196,
        // and the 300-byte .part is left out.
        assertEquals(4196, AlbionMultiFileDownload.GetSizeOfPartlyDownloaded(10000, sLocalPath));
        // For 4000 bytes, below 4096, only the single-file .part counts: 300.
        assertEquals(300, AlbionMultiFileDownload.GetSizeOfPartlyDownloaded(4000, sLocalPath));
    }

    @Test
    public void joinOfAMissingSplitFailsOnTheSize() throws Exception {
        String sLocalPath = new File(pLocalFolder, "big.bin").getPath();
        AlbionFileDownload[] aSplits = new AlbionFileDownload[2];
        for (int i = 0; i < aSplits.length; i++) {
            // Split i covers bytes i*100 to i*100+99; there is no pool or client because these are
            // only joined, never started.
            aSplits[i] = new AlbionFileDownload(null, "http://127.0.0.1/big.bin", sLocalPath + ".split" + i, 0, true, 100, 0, i * 100, i * 100 + 99, null, "");
        }
        Files.write(new File(sLocalPath + ".split0").toPath(), new byte[100]);

        // Only split 0 exists, so 100 bytes are found where 200 are expected.
        assertThrows(AlbionDownloadException.class, () -> new AlbionJoinFiles(sLocalPath, aSplits, 200).call());
        // A full disk fails the join as well.
        Files.write(new File(sLocalPath + ".split0").toPath(), new byte[100]);
        // /dev/full is a Linux device on which every write fails for lack of space, so this step
        // needs Linux.
        assertThrows(IOException.class, () -> new AlbionJoinFiles("/dev/full", aSplits, 200).call());
        // The split file is gone afterwards even though the join failed.
        assertFalse(new File(sLocalPath + ".split0").exists());
    }

    private ServiceController<AlbionDownloadService> Run(Intent... aIntents) throws InterruptedException {
        // create() runs onCreate, which starts the HandlerThread; onStartCommand is then called
        // directly with ids 1 to n.
        ServiceController<AlbionDownloadService> pController = Robolectric.buildService(AlbionDownloadService.class).create();
        for (int i = 0; i < aIntents.length; i++) {
            pController.get().onStartCommand(aIntents[i], 0, i + 1);
        }
        long iDeadline = System.currentTimeMillis() + 60000;
        // stopSelf is called with each message's id in order, so reaching the last id, n, means
        // every Intent was handled; the 60 s limit ends a hung run.
        while (shadowOf(pController.get()).getStopSelfId() != aIntents.length && System.currentTimeMillis() < iDeadline) {
            Thread.sleep(20);
        }
        // Fails here when the time limit passed first.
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
        // Seeded with the size, so the same size always gives the same bytes.
        new Random(iSize).nextBytes(aData);
        Files.write(new File(pServedFolder, sName).toPath(), aData);
        return aData;
    }

    private static byte[] Zip(String... aNames) throws Exception {
        ByteArrayOutputStream pBytes = new ByteArrayOutputStream();
        try (ZipOutputStream pZip = new ZipOutputStream(pBytes)) {
            for (String sName : aNames) {
                pZip.putNextEntry(new ZipEntry(sName));
                if (!sName.endsWith("/")) {
                    pZip.write(sName.getBytes());
                }
            }
        }
        return pBytes.toByteArray();
    }

    private static String Md5(byte[] aData) throws Exception {
        // Signum 1 keeps the digest positive and %032x keeps leading zeros, giving 32 lowercase
        // hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(aData)));
    }

    private static NotificationManager Manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static List<Notification> Notifications() {
        return shadowOf(Manager()).getAllNotifications();
    }

    /**
     * Serves aData chunked, in pieces of iPiece bytes with a pause of iPauseMS before each; a
     * "bytes=a-b" Range is answered with 206 when bRanges, else ignored. Each request's Range goes to
     * pOwnRanges.
     */
    private String OwnServer(byte[] aData, int iPiece, long iPauseMS, boolean bRanges) throws IOException {
        // Port 0 picks a free port; with no executor set, requests are handled on the server's own
        // thread.
        HttpServer pOwnServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pOwnServer.createContext("/", pExchange -> {
            String sRange = pExchange.getRequestHeaders().getFirst("Range");
            int iStart = 0;
            int iEnd = aData.length - 1;
            // String.valueOf records a missing header as "null".
            pOwnRanges.add(String.valueOf(sRange));
            if (sRange != null && bRanges) {
                // Only the two-ended "bytes=a-b" form is parsed.
                String[] aRange = sRange.substring("bytes=".length()).split("-");
                iStart = Integer.parseInt(aRange[0]);
                iEnd = Integer.parseInt(aRange[1]);
            }
            // A length of 0 makes the reply chunked.
            pExchange.sendResponseHeaders(sRange != null && bRanges ? 206 : 200, 0);
            try (OutputStream pOutput = pExchange.getResponseBody()) {
                // For bytes=436-999 with 30-byte pieces the writes start at 436, 466, ..., 976,
                // and the last is min(30, 1000 - 976) = 24 bytes.
                for (int i = iStart; i <= iEnd; i += iPiece) {
                    Thread.sleep(iPauseMS);
                    pOutput.write(aData, i, Math.min(iPiece, iEnd + 1 - i));
                    pOutput.flush();
                }
            } catch (InterruptedException e) {
                // HttpHandler.handle may only throw IOException, so the interrupt is wrapped.
                throw new IOException(e);
            }
        });
        pOwnServer.start();
        pOwnServers.add(pOwnServer);
        // Any path under "/" gets aData; callers append a file name to this base.
        return "http://127.0.0.1:" + pOwnServer.getAddress().getPort() + "/";
    }
}
