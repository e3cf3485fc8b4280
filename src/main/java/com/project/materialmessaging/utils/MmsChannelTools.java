/*
 * Collects the participants of a downloaded MMS into a set from its From, To and Cc headers. Every
 * header value goes through add, which strips the "/TYPE=" suffix and skips blank values, the
 * placeholder token and the device's own number. Null header arrays are skipped.
 */
package com.project.materialmessaging.utils;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.google.android.mms.pdu_alt.EncodedStringValue;
import com.google.android.mms.pdu_alt.RetrieveConf;
import com.project.materialmessaging.MaterialMessagingApp;

import java.util.HashSet;

/**
 * Address helpers for downloaded MMS.
 */
public class MmsChannelTools {
    /**
     * A placeholder value that can appear in place of a real address. It is never added as a
     * participant.
     */
    private static final String INSERT_ADDRESS_TOKEN = "insert-address-token";

    /**
     * The people of the conversation: the sender plus the To and Cc recipients, without the
     * device's own number. Addresses lose their "/TYPE=PLMN" suffix, so "+15551234567/TYPE=PLMN"
     * gives "+15551234567". Empty when retrieveConf is null.
     */
    public static HashSet<String> getRecipients(RetrieveConf retrieveConf) {
        HashSet<String> recipients = new HashSet<>();
        if (retrieveConf == null) {
            return recipients;
        }
        // This is read once, so every header is compared against the same number.
        String ownNumber = MaterialMessagingApp.getTelephoneNumber();

        add(recipients, retrieveConf.getFrom(), ownNumber);
        EncodedStringValue[] to = retrieveConf.getTo();
        if (to != null) {
            for (EncodedStringValue value : to) {
                add(recipients, value, ownNumber);
            }
        }
        EncodedStringValue[] cc = retrieveConf.getCc();
        if (cc != null) {
            for (EncodedStringValue value : cc) {
                add(recipients, value, ownNumber);
            }
        }
        return recipients;
    }

    private static void add(HashSet<String> recipients, EncodedStringValue value, String ownNumber) {
        if (value == null || value.getString() == null) {
            return;
        }
        String address = value.getString().trim();
        int typeIndex = address.indexOf("/TYPE=");
        if (typeIndex >= 0) {
            address = address.substring(0, typeIndex);
        }
        if (TextUtils.isEmpty(address) || INSERT_ADDRESS_TOKEN.equals(address)) {
            return;
        }
        // PhoneNumberUtils.compare tolerates formatting, so a header of "+1 555-123-4567" is
        // dropped when the own number is "5551234567". When no own number is known, no address is
        // dropped as self.
        if (!TextUtils.isEmpty(ownNumber) && PhoneNumberUtils.compare(address, ownNumber)) {
            return;
        }
        // The HashSet merges identical strings only, so two different spellings of one number both
        // stay.
        recipients.add(address);
    }
}
