package com.dorvotix.downloader;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSource;

public class AlbionHttpGetFileCallable implements Callable {
    private final URL url;
    //start of download in bytes
    private final long iStartByte;
    //end of download in bytes
    private final long iEndByte;
    // length of the file in bytes
    private final long iExpectedLength;
    private final AtomicInteger iProgress;
    private final int iTimeout;
    private final AtomicInteger iError;
    private final AtomicReference <String> sErrorMessage;
    private final AtomicLong iAvgDownloadSpeed;
    final AtomicLong iLastChangeTime = new AtomicLong(0);
    /// Number of ControlBytes --> Initial Bytes for verification that it is real data
    public final static int iNumControlBytes = 64;

    // Http client used for the requests
    OkHttpClient pHttpClient;
    // User Agent sent with the requests, empty for none
    private String sUserAgent;

    String cdnId ;
    IAlbionDownloadReceiver pReceiver;

    public AlbionHttpGetFileCallable(String sUrl, long iStartByteIn, long iEndByteIn, IAlbionDownloadReceiver pReceiverIn, long iSize, int iTimeoutIn, OkHttpClient pHttpClientIn, String sUserAgentIn) throws MalformedURLException {
        url = new URL(sUrl);
        iStartByte = iStartByteIn;
        iEndByte = iEndByteIn;
        iExpectedLength = iSize;
        pReceiver = pReceiverIn;
        iProgress = new AtomicInteger(0);
        iTimeout = iTimeoutIn;
        // Starts as 200 so a task that has not run yet does not report an error.
        iError = new AtomicInteger(200);
        iAvgDownloadSpeed = new AtomicLong(0);
        sErrorMessage = new AtomicReference <String>();
        pHttpClient = pHttpClientIn;
        sUserAgent = sUserAgentIn;

    }

    /**
     * Always returns null; results are read through the getters.
     */
    @Override
    public Object call() {
        long iTotalBytesRead = 0;
        boolean bError = false;
        // Set once an exception has been handled
        boolean bFailed = false;
        Response pResponse = null;
        try {
            // Incremented inside the try so the decrement in finally always pairs with it.
            AlbionDownloadServiceHandler.pRunningDownloads.incrementAndGet();
            // Thread.interrupted() also clears the flag.
            if (Thread.interrupted()) {
                // We've been interrupted: no more crunching.
                throw new InterruptedException();
            }
            long iStartTime = System.currentTimeMillis();
            iLastChangeTime.set(iStartTime);
            Request.Builder requestBuilder= new Request.Builder().
                    url(url).
                    addHeader("Cache-Control", "no-cache, no-store");

                    // Unknown length: request the content without encoding
                    if (iExpectedLength == -1)
                        requestBuilder = requestBuilder.addHeader("Accept-Encoding", "identity");

                    // Add user Agent if one is set
                    if (! sUserAgent.isEmpty()) {
                        requestBuilder = requestBuilder.addHeader("User-Agent", sUserAgent);
                    }


                    // The call back is allowed to set the startByte of the download and the amount already stored
                        // We need to substract ControlBytes!
                        pReceiver.OnStart(iNumControlBytes);
                    // Calculate the Range based upon stored data
                    boolean bAppended = false;
                    boolean bUseControlBytesCheck = false;
                    // Resuming re-requests the last iNumControlBytes bytes already stored so they
                    // can be checked against the server data. Example: GetStartByte() 1000 with
                    // iStartByte -1 gives a start of 936. Exactly 64 stored bytes are checked from
                    // the start; fewer have been discarded by the receiver, which then reports 0.
                    if (pReceiver.GetStartByte() > 0 && iNumControlBytes < iExpectedLength) {
                        long iControlBytesStart = pReceiver.GetStartByte() - iNumControlBytes ;
                        if (iControlBytesStart >= 0) {
                            long iStartPoint =iControlBytesStart + (iStartByte == -1 ? 0 : iStartByte);
                            // The end is inclusive, so start + GetByteCount() + 64 - 1 covers the
                            // stored control bytes plus GetByteCount() new bytes.
                            String sRange = iStartPoint + "-" + (iStartPoint + pReceiver.GetByteCount() + iNumControlBytes - 1);

                            requestBuilder = requestBuilder.addHeader("Range", "bytes=" + sRange);
                            Log.v("AlbionHttpGetFile", url.getFile());
                            bAppended = true;
                            bUseControlBytesCheck = true;
                        }

                    } else if (iStartByte != -1 && iEndByte != -1) {
                        String sRange = iStartByte + "-" + iEndByte;
                        requestBuilder = requestBuilder.addHeader("Range", "bytes=" + sRange);
                    }

                    Request request = requestBuilder.build();

                    // Make the actual call
                    Call call = pHttpClient.newCall(request);
                    pResponse = call.execute();

                    iLastChangeTime.set(System.currentTimeMillis());

                    // Save the CDN Id
                    Headers pHeaders = pResponse.headers();
                    String sId=pHeaders.get("X-ID");
                    // Only a non-empty X-ID replaces an earlier cdnId.
                    if (sId != null && (!sId.isEmpty()))
                        cdnId = sId;

                    // Handle 416 Errors properly
                    int iResponseCode = pResponse.code();
                    // This is thrown before iError is set, so the handler records -1 and the
                    // message, not 416.
                    if( iResponseCode == 416)
                        throw new AlbionDownloadException(url.getFile(),"Range not satisfiable " +  pResponse.header("Range"));

                    // The server did not answer the Range with partial content but with the whole
                    // file, which the receiver then writes from byte 0, with nothing to check
                    if (iResponseCode != 206 && bAppended && iResponseCode < 400) {
                        pReceiver.OnAppendNotAllowed();
                        bUseControlBytesCheck = false;
                    }

                    // For codes >= 400 this value does not last: the AlbionDownloadException
                    // handler overwrites it with -1 and the message keeps the code as text.
                    iError.set(iResponseCode);
                    if (iResponseCode >= 400)
                        throw new AlbionDownloadException(url.getFile(), String.valueOf(iResponseCode));

                    // A missing or negative Content-Length falls back to iExpectedLength, which
                    // may be -1. Progress is then only updated when this length is positive.
                    long iLength = pResponse.header("Content-Length")==null ? -1 :  Long.parseLong(pResponse.header("Content-Length"));
                    if (iLength < 0){
                        iLength = iExpectedLength;
                    }
                    // Too short for the control bytes check
                    if (iLength < iNumControlBytes)
                        bUseControlBytesCheck = false;

                try (BufferedSource pReadSource = pResponse.body().source()) {
                if( bUseControlBytesCheck) {
                    // First check really the control bytes
                    byte aControlBytes[] = new byte[iNumControlBytes];
                    byte acTemp[] = new byte[iNumControlBytes];
                    int iTotalRead = 0;
                    // If the stream ends early, the unread tail of aControlBytes stays zero and
                    // the array is still passed to CheckControlBytes.
                    while (iTotalRead < iNumControlBytes) {
                        int iBytesRead = pReadSource.read(acTemp, 0, iNumControlBytes - iTotalRead);
                        if (iBytesRead <= 0)
                            break;
                        System.arraycopy(acTemp, 0, aControlBytes, iTotalRead, iBytesRead);
                        iTotalRead += iBytesRead;
                    }
                    boolean bSuccess = pReceiver.CheckControlBytes(aControlBytes);
                    if (!bSuccess)
                    {
                        bError = true;
                        Log.e("AlbionHttpGetFile", "ControlBytes wrong! " + url.toString());
                        throw new AlbionDownloadException(url.toString(),"ControlBytes wrong!");
                    }
                }

                    byte acBuffer[] = new byte[4096];


                    while (true)
                    {
                        int iBytesRead = pReadSource.read(acBuffer);
                        if( iBytesRead <= 0 )
                            break;
                        // The interrupt is checked after a read but before the chunk reaches the
                        // receiver, so that last chunk is dropped.
                        if (Thread.interrupted()) {
                            // We've been interrupted: no more crunching.
                            throw new InterruptedException();
                        }
                        pReceiver.OnBytesReceived(acBuffer, iBytesRead);
                        iTotalBytesRead += iBytesRead;

                        if( iLength > 0) {
                            // Computed in double, so 512 of 2048 bytes gives 25.
                            int iPercent = (int) (iTotalBytesRead * 100.0 / iLength);
                            iProgress.set(iPercent);
                        }
                        iLastChangeTime.set(System.currentTimeMillis());
                    }

                    long iEndTime = System.currentTimeMillis();
                    long iMilliSecondsNeeded = iEndTime - iStartTime;
                    // Whole seconds only. 3,000,000 bytes in 2500 ms gives 1,500,000 bytes/s.
                    // Downloads under one second leave the average at 0.
                    long iSecondsNeeded = iMilliSecondsNeeded / 1000;
                    if (iSecondsNeeded > 0) {
                        long iAvg = (iTotalBytesRead / iSecondsNeeded);
                        iAvgDownloadSpeed.set(iAvg);
                    }
                }
                } catch (AlbionDownloadException e) {
                    Log.v("AlbionHttpGetFile", e.Filename+": "+e.ErrorMsg);
                    sErrorMessage.set(e.ErrorMsg);
                    iError.set(-1);
                    bFailed = true;
                } catch (TimeoutException e) {
                    Log.v("AlbionHttpGetFile", e.getMessage());
                    sErrorMessage.set(e.getMessage());
                    iError.set(408);
                    bFailed = true;
                } catch (SocketTimeoutException e) {
                    Log.v("AlbionHttpGetFile", e.getMessage());
                    sErrorMessage.set(e.getMessage());
                    iError.set(408);
                    bFailed = true;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    sErrorMessage.set(e.getMessage());
                    iError.set(408);
                    bFailed = true;
                } catch (FileNotFoundException e) {
                    Log.e("AlbionHttpGetFile", e.getMessage());
                    sErrorMessage.set(e.getMessage());
                    iError.set(404);
                    bFailed = true;
                } catch (IOException e) {
	                sErrorMessage.set(e.getMessage());
                    Log.e("AlbionHttpGetFile", e.getMessage(), e);
	                iError.set(408);
                    bFailed = true;
                }catch (Exception e) {
                    sErrorMessage.set(e.getMessage());
                    Log.e("AlbionHttpGetFile", e.getMessage(), e);
                    iError.set(-1);
                    bFailed = true;
                } finally {
                    AlbionDownloadServiceHandler.pRunningDownloads.decrementAndGet();
                    if( pResponse != null)
                        pResponse.close();

                    try {
                        // Always called after the response is closed. bFailed marks any handled
                        // exception, and bError marks only a control byte mismatch.
                        pReceiver.OnFinished(bFailed,bError);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    // Set that no data is being transferred anymore, and that the receiver is free
                    iLastChangeTime.set(-1);
            }
        return null;
    }

    public int getProgress() {
        return iProgress.get();
    }

    public int getErrorCode() {
        return iError.get();
    }

    public String getErrorMessage() {
        return sErrorMessage.get();
    }
    public String getCDNNodeId(){return cdnId;}

    public boolean HasError()
    {
        // These status codes count as success unless a handler has stored a message.
        // iLastChangeTime is 0 before call() starts and -1 after it ends, so only a running
        // download can time out here.
        if (getErrorCode() == 200 || getErrorCode() == 202 || getErrorCode() == 206 || getErrorCode() == 201) {
            if( sErrorMessage.get() != null )
                return true;

            // Now check whether there is any activity since last time
            long iLastChange = iLastChangeTime.get();
            if( iLastChange > 0 ) {
                long iDiff = System.currentTimeMillis() - iLastChange;
                if (iDiff > iTimeout) {
                    // timeOut occured
                    sErrorMessage.set("Timeout");
                    iError.set(408);
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public long GetAvgDownloadSpeed()
    {
        if(iAvgDownloadSpeed != null )
            return iAvgDownloadSpeed.get();
        return 0;
    }
}
