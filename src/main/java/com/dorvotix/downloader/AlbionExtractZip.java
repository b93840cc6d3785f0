/*
 * Unpacks a zip archive into the folder that AlbionDownloadService.GetFolderPath derives from the
 * archive's path, as a Callable run on an executor. call streams each entry to disk through one
 * shared 8 KB buffer and keeps an atomic percentage for the current entry, which getProgress can
 * read from another thread. An IOException sets the error code to -1 and stores its message. The
 * archive is deleted only after every entry has been written, and
 * AlbionDownloadServiceHandler.pRunningExtracts counts the calls in progress.
 */
package com.dorvotix.downloader;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AlbionExtractZip implements Callable {
    /**
     * Reused for every read; its length also sets the progress step below.
     */
    byte[]          buffer  = new byte[8192];
    File            pFile;
    private final   AtomicInteger    iProgress;

    public AtomicInteger       iError;
    public AtomicReference<String> sError;


    public AlbionExtractZip(File pFile) {
        this.pFile = pFile;
        iProgress = new AtomicInteger(0);
        iError = new AtomicInteger(0);
        sError = new AtomicReference<>();
    }


    @Override
    public Object call() throws Exception {

        // Paired with the decrement in the finally block, so the counter drops even when an
        // exception leaves call.
        AlbionDownloadServiceHandler.pRunningExtracts.incrementAndGet();

        BufferedOutputStream        dest = null;
        InputStream                 is = null;
        ZipInputStream              zis = null;
        FileOutputStream            fos = null;

        try {
            Log.v("AlbionExtractZip", pFile.getName());

            is = new FileInputStream(pFile);
            zis = new ZipInputStream(new BufferedInputStream(is));

            String folderPath = AlbionDownloadService.GetFolderPath(pFile.getPath());
            ZipEntry entry;

            while((entry = zis.getNextEntry()) != null) {
                // getSize is -1 when the entry header has no size, and the progress update below
                // is then skipped for that entry.
                long totalByte = entry.getSize();
                String name = entry.getName();

                File file = new File(folderPath, name);
                String canonicalDestPath = file.getCanonicalPath();
                // An entry whose canonical path falls outside the target folder, such as one named
                // with ../, stops the whole extraction. SecurityException is not caught here, so
                // it leaves call after the finally block runs.
                if (!canonicalDestPath.startsWith(folderPath + File.separator)) {
                    throw new SecurityException("Unzipped File not under correct Path, Zip Path Traversal Vulnerability?");
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are created because a file entry may come before its directory
                // entry, or have none.
                file.getParentFile().mkdirs();

                fos = new FileOutputStream(folderPath + "/" + name);
                dest = new BufferedOutputStream(fos);

                long iCurrentByte = 0;
                long iBytesSinceProgress = 0;
                int count;
                while ((count = zis.read(buffer)) != -1) {
                    dest.write(buffer, 0, count);

                    iCurrentByte += count;
                    iBytesSinceProgress += count;

                    if(Thread.interrupted()) {
                        throw new InterruptedException();
                    }

                    // Updates at most once per more than 40960 bytes. With 49152 of 200000 bytes
                    // written, the percentage is 24.
                    if(totalByte > 0 && iBytesSinceProgress > buffer.length * 5) {
                        // Fast Notification every 40kB
                        iProgress.set((int)((iCurrentByte * 100.0)/totalByte));
                        iBytesSinceProgress = 0;

                    }
                }
                dest.flush();
                dest.close();
                dest = null;
                fos.close();
                fos = null;
                zis.closeEntry();
            }
            zis.close();
            zis = null;
            is.close();
            is = null;
            // Reached only when no exception was thrown, so a failed run leaves the zip in place
            // for another attempt.
            iProgress.set(100);
            pFile.delete();

        } catch(IOException e) {
            iError.set(-1);
            sError.set(e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (dest != null) dest.close();
                if (fos != null) fos.close();
                if (zis != null) zis.close();
                if (is != null) is.close();
            } catch (Exception e) {

            }
            AlbionDownloadServiceHandler.pRunningExtracts.decrementAndGet();
        }
        return null;
    }

    public int getProgress() {
        return iProgress.get();
    }

    public int getErrorCode() {
        return iError.get();
    }

    public boolean hasError() {
        return iError.get() != 0;
    }

    public String getErrorMessage() {
        return sError.get();
    }
}
