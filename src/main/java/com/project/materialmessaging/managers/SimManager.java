package com.project.materialmessaging.managers;

import android.app.Application;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Log;

import com.project.materialmessaging.utils.Preferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the SIM that messages go through. The settings' SIM selector stores an index into the
 * active SIM list (getActiveSims, in slot order); getSmsManager returns that SIM's SmsManager, or
 * the default one when there is a single SIM or the list cannot be read.
 */
public class SimManager {
    public static SimManager sInstance = new SimManager();

    Application mContext;

    public void init(Application application) {
        mContext = application;
        // The carrier values depend on the SIM; read them now, off the main thread.
        ExecutorManager.mExecutor.execute(new Runnable() {
            public void run() {
                ConfigValuesManager.sInstance.getCarrierConfigValues();
            }
        });
    }

    /**
     * The active SIMs in slot order; empty when there are none or phone-state access is missing.
     */
    public List<SubscriptionInfo> getActiveSims() {
        List<SubscriptionInfo> sims = null;
        if (mContext != null) {
            try {
                sims = SubscriptionManager.from(mContext).getActiveSubscriptionInfoList();
            } catch (Throwable e) {
                Log.w(SimManager.class.getSimpleName(), "SIM list not readable", e);
            }
        }
        return sims != null ? sims : new ArrayList<SubscriptionInfo>();
    }

    public SmsManager getSmsManager() {
        List<SubscriptionInfo> sims = getActiveSims();
        if (sims.size() > 1) {
            int index = Preferences.sInstance.getSelectedSimIndex(mContext);
            if (index >= 0 && index < sims.size()) {
                return SmsManager.getSmsManagerForSubscriptionId(sims.get(index).getSubscriptionId());
            }
        }
        return SmsManager.getDefault();
    }
}
