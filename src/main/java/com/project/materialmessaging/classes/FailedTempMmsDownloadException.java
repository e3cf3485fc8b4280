package com.project.materialmessaging.classes;

/**
 * Thrown when a downloaded MMS can't be parsed into a RetrieveConf, so the download is retried.
 */
public class FailedTempMmsDownloadException extends Exception {

    public FailedTempMmsDownloadException(String message) {
        super(message);
    }
}
