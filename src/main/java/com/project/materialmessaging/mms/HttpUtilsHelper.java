/*
 * Binds one MMS content URL to carrier transaction settings and forwards each transfer to
 * HttpUtilsLegacy.httpConnection with the settings' proxy flag, address and port: get fetches with
 * no body, send posts the given bytes.
 */
package com.project.materialmessaging.mms;

import java.io.IOException;

/**
 * Helper for MMS transfers over http
 */
public class HttpUtilsHelper {
    private String mContentLocation;
    private TransactionSettings mTransactionSettings;

    public HttpUtilsHelper(String url, TransactionSettings transactionSettings) {
        mContentLocation = url;
        mTransactionSettings = transactionSettings;
    }

    public byte[] get() throws IOException {
        return HttpUtilsLegacy.httpConnection(mContentLocation, null,
                HttpUtilsLegacy.HTTP_GET_METHOD, mTransactionSettings.isProxySet(), mTransactionSettings.getProxyAddress(), mTransactionSettings.getProxyPort());
    }

    public byte[] send(byte[] sendData) throws IOException {
        return HttpUtilsLegacy.httpConnection(mContentLocation, sendData, HttpUtilsLegacy.HTTP_POST_METHOD, mTransactionSettings.isProxySet(), mTransactionSettings.getProxyAddress(), mTransactionSettings.getProxyPort());
    }
}
