/*
 * Receives a download into a ".part" temp file next to the target path and renames it into place
 * once its size checks out. GetTargetFile decides whether an existing temp file is kept for
 * resuming and records its length as existingSize. When control bytes are requested, it also reads
 * that many trailing bytes from the file. GetStartByte and GetByteCount then tell the downloader
 * where to resume. Calls run in the order OnStart, any number of OnBytesReceived, then OnFinished,
 * and OnAppendNotAllowed can restart writing from byte zero.
 */
package com.dorvotix.downloader;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class AlbionFileReceiver implements IAlbionDownloadReceiver {

	private FileOutputStream        pFileOutputstream;
    private String                  sLocalTempFilePath;
	private String                  sLocalFilePath;
    private boolean                 bAllowAppend;
    private long                    existingSize;
    /**
     * Expected final length; zero or less skips the size check in OnFinished.
     */
    private final long              iSize;              // Filesize to write
    private int                     iNumControlBytes;
    private byte[]                  pControlBytes;



    public AlbionFileReceiver(String sFilePath, boolean AllowAppend, long iSize) {
        sLocalFilePath = sFilePath;
        sLocalTempFilePath = sLocalFilePath + ".part";
        bAllowAppend = AllowAppend;
        this.iSize = iSize;
        // Runs before OnStart, while iNumControlBytes is still 0, so it sets existingSize but
        // reads no control bytes; exceptions here are ignored.
        try {
            GetTargetFile();
        } catch (Exception e) {

        }
    }

    @Override
    public void OnStart(int iNumControlBytes) throws Exception {
        if(sLocalFilePath.isEmpty()) {
            throw new Exception("FilePath is empty");
        }

        this.iNumControlBytes = iNumControlBytes;

        File pFile = new File(sLocalFilePath);
        if(pFile.exists()) {
            // Removes an earlier finished copy, so the target exists again only after a successful
            // rename in OnFinished.
            pFile.delete();
        }

        // GetTargetFile runs again here with iNumControlBytes set, so this time the trailing
        // control bytes of a kept temp file are loaded.
        PrepareOutputFile();
    }

    private void PrepareOutputFile() throws IOException {
        File pFile = GetTargetFile();

        if(!pFile.exists()) {
            try {
                pFile.createNewFile();
            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        // With bAllowAppend false the stream truncates the file, so writing begins at byte 0.
        pFileOutputstream = new FileOutputStream(pFile, bAllowAppend);
    }

    private File GetTargetFile() throws IOException {
        // Needs a '/' in the path; with none, substring is given -1 and throws.
        String sLocalTempFileFolderPath = sLocalTempFilePath.substring(0,sLocalTempFilePath.lastIndexOf("/"));           // Get Folderpath from  Filepath
        String sLocalTempFileName = sLocalTempFilePath.substring(sLocalTempFilePath.lastIndexOf("/")+1);           // Get Filename from  Filepath

        File dirs = new File(sLocalTempFileFolderPath);
        dirs.mkdirs();

        File pFile = new File(dirs, sLocalTempFileName);

        if(pFile.exists()) {
            long iExistingFileSize = pFile.length();

            // For iSize 1000, a 1200-byte temp file is deleted. A 600-byte one is kept with
            // existingSize 600, so GetStartByte gives 600 and GetByteCount gives 400.
            if(!bAllowAppend || iExistingFileSize > iSize || pFile.length() < iNumControlBytes) {
                // appending not allowed, or the file is bigger than filesize or too small to contain Control Bytes so just delete and start over
                pFile.delete();
                existingSize = 0;
            }
            else {
                // there is an older version of the file, append all missing bytes
                existingSize = pFile.length();

                if(iNumControlBytes > 0) {
                    FileInputStream fis = new FileInputStream(pFile);
                    pControlBytes = new byte[iNumControlBytes];
                    // Positions the stream at the last iNumControlBytes bytes, the ones
                    // CheckControlBytes later compares with the bytes passed to it.
                    fis.skip(pFile.length() - iNumControlBytes);
                    fis.read(pControlBytes);
                    fis.close();
                }
            }
        }
        else {
            pControlBytes = null;
            existingSize = 0;
        }

        return pFile;
    }

    @Override
    public void OnBytesReceived(byte[] buffer, int length) throws IOException {
        try {
            // A failed write is logged and ends the download with an error.
            pFileOutputstream.write(buffer,0,length);
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e);
            throw e;
        }
    }

    @Override
    public void OnFinished(boolean bHasError, boolean bTerminated) throws IOException {
        try {
            CloseOutputFile();

            if (!bHasError) {
                // Rename the File
                File pFile = new File(sLocalTempFilePath);

                // check if downloaded filesize is correct
                long iWrittenBytes = pFile.length();

                // A size mismatch deletes the temp file. This exception and the rename failure
                // below are caught by the handler at the end, so OnFinished returns normally and
                // the target file is simply absent.
                if (iSize > 0 && iSize != iWrittenBytes) {
                    pFile.delete();
                    throw new IOException("Downloaded File has wrong filesize");
                }

                if (!pFile.renameTo(new File(sLocalFilePath))) {
                    throw new IOException("Can't rename " + sLocalTempFilePath + " to " + sLocalFilePath);
                }
            } else {
                // Delete unfinished Temp File
                if (bTerminated) {
                    File pFile = new File(sLocalTempFilePath);
                    pFile.delete();
                    pFile = new File(sLocalFilePath);
                    pFile.delete();
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void OnAppendNotAllowed() throws IOException {
        // Reopens through GetTargetFile, which deletes the temp file now that bAllowAppend is
        // false, so writing restarts at byte 0.
        bAllowAppend = false;
        CloseOutputFile();
        PrepareOutputFile();
    }

    private void CloseOutputFile() throws IOException {
        if(pFileOutputstream != null) {
            pFileOutputstream.flush();
            pFileOutputstream.close();
        }
    }

    @Override
    public long GetStartByte() {
        // Gives 0 once appending is turned off, matching the truncated stream.
        return bAllowAppend ? existingSize : 0;
    }

    @Override
    public long GetByteCount() {
        return iSize - existingSize;
    }

    public String getLocalFilePath() {
        return sLocalFilePath;
    }

    public void setLocalFilePath(String sLocalFilePath) {
        this.sLocalFilePath = sLocalFilePath;
    }

    public String getLocalTempFilePath() {
        return sLocalTempFilePath;
    }

    public void setLocalTempFilePath(String sLocalTempFilePath) {
        this.sLocalTempFilePath = sLocalTempFilePath;
    }

    public boolean isAllowAppend() {
        return bAllowAppend;
    }

    public void setAllowAppend(boolean bAllowAppend) {
        this.bAllowAppend = bAllowAppend;
    }

    @Override
    public boolean CheckControlBytes(byte[] pControlBytes) {

        // False when appending is off or either side has no control bytes, as for a fresh temp
        // file.
        if(bAllowAppend && this.pControlBytes != null && pControlBytes != null) {
            return Arrays.equals(pControlBytes, this.pControlBytes);
        }
        return false;
    }
}
