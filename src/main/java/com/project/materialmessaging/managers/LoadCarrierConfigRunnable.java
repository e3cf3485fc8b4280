/*
 * Loads the carrier's MMS configuration into ConfigValuesManager, then supplies fallback values
 * for a fixed set of settings. A null bundle from the SmsManager only clears systemValuesAvailable
 * and leaves carrierConfigValues as it was. The fallbacks go to addIfMissing in both cases, so
 * whether a carrier value wins depends on that method.
 */
package com.project.materialmessaging.managers;

import android.os.Bundle;

class LoadCarrierConfigRunnable implements Runnable {

    final ConfigValuesManager manager;

    LoadCarrierConfigRunnable(ConfigValuesManager manager) {
        this.manager = manager;
    }

    public void run() {
        Bundle bundle = SimManager.sInstance.getSmsManager().getCarrierConfigValues();
        if (bundle != null) {
            this.manager.systemValuesAvailable = true;
            this.manager.carrierConfigValues = bundle;
        } else {
            this.manager.systemValuesAvailable = false;
        }
        this.manager.addIfMissing("smsToMmsTextLengthThreshold", 4096);
        this.manager.addIfMissing("sendMultipartSmsAsSeparateMessages", true);
        this.manager.addIfMissing("maxImageWidth", 1280);
        this.manager.addIfMissing("maxImageHeight", 720);
        this.manager.addIfMissing("maxMessageSize", 600000);
        this.manager.addIfMissing("uaProfUrl", "http://www.apple.com/mms/uaprof.rdf");
        this.manager.addIfMissing("userAgent", "iosmms2.0");
        this.manager.addIfMissing("httpSocketTimeout", 10000);
        this.manager.addIfMissing("enabledNotifyWapMMSC", false);
        this.manager.addIfMissing("supportMmsContentDisposition", false);
        this.manager.addIfMissing("enabledMMS", true);
        this.manager.addIfMissing("enableGroupMms", true);
        this.manager.addIfMissing("enableMMSReadReports", false);
    }
}
