/*
 * Sink for a running transfer's bytes: each buffer comes with how much of it is filled, and the
 * sink names the start byte and count to fetch and judges resent control bytes.
 */
package com.dorvotix.downloader;

import java.io.IOException;

/**
 * Takes the bytes of a running AlbionHttpGetFileCallable and tells it where a download resumes.
 */
public interface IAlbionDownloadReceiver {
    void OnStart(int iNumControlBytes) throws Exception;

    void OnBytesReceived(byte[] buffer, int length) throws IOException;

    void OnFinished(boolean bHasError, boolean bTerminated) throws IOException;

    void OnAppendNotAllowed() throws IOException;

    long GetStartByte();

    long GetByteCount();

    boolean CheckControlBytes(byte[] pControlBytes);
}
