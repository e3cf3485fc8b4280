package com.project.materialmessaging;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.project.materialmessaging.mms.statics.Telephony;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowTelephony;

import java.util.concurrent.Callable;

/**
 * What the tests do as the phone and as its user: grant the permissions, hold messages and
 * contacts in the phone's providers, start the app from the launcher and wait for its work.
 */
public final class TestPhone {
    private TestPhone() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Grants what the app asks for and makes it the default SMS app. */
    public static void grantAll() {
        Shadows.shadowOf(app()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.RECEIVE_MMS, Manifest.permission.RECEIVE_WAP_PUSH,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app().getPackageName());
    }

    /** A message the phone holds in its sender's thread; returns the thread id. */
    public static long holdsSms(String address, String body, int type, int read, long date) {
        long threadId = Telephony.Sms.getOrCreateThreadId(app(), address);
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        values.put("read", read);
        values.put("type", type);
        values.put("thread_id", threadId);
        app().getContentResolver().insert(Uri.parse("content://sms"), values);
        return threadId;
    }

    /** A contact in the phone's address book. */
    public static void holdsContact(String name, String number) {
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        values.put("number", number);
        holdsContact(values);
    }

    /** A contact in the phone's address book, with the columns the contacts stand-in takes. */
    public static Uri holdsContact(ContentValues values) {
        return app().getContentResolver().insert(Uri.parse("content://com.android.contacts/contacts"), values);
    }

    /** Lets the main looper and the app's executors run for a while. */
    public static void idle() {
        for (int i = 0; i < 10; i++) {
            sleep(30);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper until the condition holds; false after five seconds. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return true;
            sleep(50);
        }
        return false;
    }

    public static Messager start(Intent intent) {
        Messager messager = Robolectric.buildActivity(Messager.class, intent).setup().get();
        idle();
        return messager;
    }

    public static Messager startFromLauncher() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** The phone hands the app an SMS from the number (one SMS-DELIVER PDU, UCS-2) and waits a while. */
    public static void deliverSms(String from, String text) {
        java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
        String digits = from.substring(1);
        pdu.write(0);
        pdu.write(0x04);
        pdu.write(digits.length());
        pdu.write(0x91);
        String d = digits.length() % 2 == 1 ? digits + "F" : digits;
        for (int i = 0; i < d.length(); i += 2) pdu.write(Integer.parseInt("" + d.charAt(i + 1) + d.charAt(i), 16));
        pdu.write(0);
        pdu.write(0x08);
        pdu.write(new byte[]{0x62, 0x21, 0x71, (byte) 0x91, 0x04, 0, 0}, 0, 7);
        byte[] ud = text.getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
        pdu.write(ud.length);
        pdu.write(ud, 0, ud.length);
        app().sendBroadcast(new Intent(android.provider.Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp"));
        idle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
