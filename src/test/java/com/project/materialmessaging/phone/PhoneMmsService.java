/*
 * Stand-in for the phone's MMS service, which Robolectric's SmsManager only records: a shadow that
 * sends and downloads MMS through the APN's MMSC (the MMSC stand-in in tests).
 */
package com.project.materialmessaging.phone;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;

import com.google.common.io.ByteStreams;
import com.project.materialmessaging.mms.TransactionSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stands in for the phone's MMS service, the part of the phone that SmsManager hands MMS to. On a
 * thread of its own, sendMultimediaMessage reads the PDU from the given content URI, posts it to
 * the APN's MMSC and sends the app's sentIntent with the result and the response
 * (SmsManager.EXTRA_MMS_DATA); downloadMultimediaMessage gets the content location, writes the
 * RetrieveConf to the given content URI and sends downloadedIntent. getCarrierConfigValues gives
 * the carrier's MMS values, as a phone with a SIM does. Use with @Config(shadows = ...).
 */
@Implements(SmsManager.class)
public class PhoneMmsService extends ShadowSmsManager {

    private static final String MMS_CONTENT_TYPE = "application/vnd.wap.mms-message";

    @Implementation
    protected Bundle getCarrierConfigValues() {
        Bundle values = new Bundle();
        values.putBoolean(SmsManager.MMS_CONFIG_MMS_ENABLED, true);
        values.putInt(SmsManager.MMS_CONFIG_MAX_MESSAGE_SIZE, 1024 * 1024);
        values.putInt(SmsManager.MMS_CONFIG_MAX_IMAGE_WIDTH, 1280);
        values.putInt(SmsManager.MMS_CONFIG_MAX_IMAGE_HEIGHT, 720);
        return values;
    }

    @Override
    @Implementation
    protected void sendMultimediaMessage(final Context context, final Uri contentUri, final String locationUrl,
                                         Bundle configOverrides, final PendingIntent sentIntent) {
        super.sendMultimediaMessage(context, contentUri, locationUrl, configOverrides, sentIntent);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent fillIn = new Intent();
                int result;
                try {
                    byte[] pdu;
                    try (InputStream in = context.getContentResolver().openInputStream(contentUri)) {
                        pdu = ByteStreams.toByteArray(in);
                    }
                    String url = locationUrl != null ? locationUrl : new TransactionSettings(context).getMmscUrl();
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", MMS_CONTENT_TYPE);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(pdu);
                    }
                    result = answer(connection, fillIn);
                    if (result == Activity.RESULT_OK) {
                        fillIn.putExtra(SmsManager.EXTRA_MMS_DATA, ByteStreams.toByteArray(connection.getInputStream()));
                    }
                } catch (IOException e) {
                    result = SmsManager.MMS_ERROR_IO_ERROR;
                }
                sendResult(context, sentIntent, result, fillIn);
            }
        }, "PhoneMmsService-send").start();
    }

    @Override
    @Implementation
    protected void downloadMultimediaMessage(final Context context, final String locationUrl, final Uri contentUri,
                                             Bundle configOverrides, final PendingIntent downloadedIntent) {
        super.downloadMultimediaMessage(context, locationUrl, contentUri, configOverrides, downloadedIntent);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent fillIn = new Intent();
                int result;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(locationUrl).openConnection();
                    connection.setRequestProperty("Accept", MMS_CONTENT_TYPE);
                    result = answer(connection, fillIn);
                    if (result == Activity.RESULT_OK) {
                        byte[] retrieveConf = ByteStreams.toByteArray(connection.getInputStream());
                        try (OutputStream out = context.getContentResolver().openOutputStream(contentUri, "w")) {
                            out.write(retrieveConf);
                        }
                    }
                } catch (IOException e) {
                    result = SmsManager.MMS_ERROR_IO_ERROR;
                }
                sendResult(context, downloadedIntent, result, fillIn);
            }
        }, "PhoneMmsService-download").start();
    }

    /** RESULT_OK for a 2xx answer; otherwise MMS_ERROR_HTTP_FAILURE with the HTTP status. */
    private static int answer(HttpURLConnection connection, Intent fillIn) throws IOException {
        int status = connection.getResponseCode();
        if (status / 100 == 2) {
            return Activity.RESULT_OK;
        }
        fillIn.putExtra(SmsManager.EXTRA_MMS_HTTP_STATUS, status);
        return SmsManager.MMS_ERROR_HTTP_FAILURE;
    }

    private static void sendResult(Context context, PendingIntent intent, int result, Intent fillIn) {
        if (intent == null) {
            return;
        }
        try {
            intent.send(context, result, fillIn);
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }
}
