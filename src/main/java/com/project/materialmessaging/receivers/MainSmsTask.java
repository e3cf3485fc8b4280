package com.project.materialmessaging.receivers;

import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

import com.project.materialmessaging.utils.BlacklistUtils;

import java.util.ArrayList;

/**
 * Reads the PDUs of an SMS_DELIVER broadcast and stores the message, unless its sender is
 * blacklisted.
 */
public class MainSmsTask implements Runnable {
    final MainSmsReceiver receiver;
    final Intent intent;
    final Context context;

    MainSmsTask(MainSmsReceiver receiver, Intent intent, Context context) {
        this.receiver = receiver;
        this.intent = intent;
        this.context = context;
    }

    @Override
    public void run() {
        SmsMessage[] msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (msgs == null || msgs.length == 0 || msgs[0] == null) {
            Log.d(MainSmsTask.class.getSimpleName(), "No message in the broadcast");
            return;
        }

        String address = msgs[0].getDisplayOriginatingAddress();
        ArrayList<String> addresses = new ArrayList<>();
        addresses.add(address);
        if (BlacklistUtils.isBlacklisted(addresses)) {
            Log.d(MainSmsTask.class.getSimpleName(), "Dropped a message from a blacklisted number");
            return;
        }

        receiver.storeMessage(context, address, msgs);
    }
}
