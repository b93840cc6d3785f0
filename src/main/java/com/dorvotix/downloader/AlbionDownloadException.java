/*
 * Carries the failing file name and its message as separate fields, while the exception's own
 * message joins them as "name: message".
 */
package com.dorvotix.downloader;

/**
 * A download, join or check of Filename failed with ErrorMsg.
 */
public class AlbionDownloadException extends Exception {
    public final String Filename;
    public final String ErrorMsg;

    public AlbionDownloadException(String Filename, String ErrorMsg) {
        super(Filename + ": " + ErrorMsg);
        this.Filename = Filename;
        this.ErrorMsg = ErrorMsg;
    }
}
