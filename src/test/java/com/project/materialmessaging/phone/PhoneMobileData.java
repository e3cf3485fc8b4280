/*
 * Stand-in for a phone's mobile data, which Robolectric's ConnectivityManager never brings up: a
 * shadow under which the cellular network the app requests for MMS becomes available.
 */
package com.project.materialmessaging.phone;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Stands in for a phone with mobile data: a requested network (the app asks for a cellular one
 * for MMS) becomes available, reported through onAvailable from the connectivity thread, and the
 * process can be bound to it. Use with @Config(shadows = ...).
 */
@Implements(ConnectivityManager.class)
public class PhoneMobileData extends ShadowConnectivityManager {

    private static final int MOBILE_NET_ID = 100;
    private static volatile Network sProcessNetwork;

    @Override
    @Implementation
    protected void requestNetwork(NetworkRequest request, final ConnectivityManager.NetworkCallback networkCallback) {
        super.requestNetwork(request, networkCallback);
        final Network network = ShadowNetwork.newInstance(MOBILE_NET_ID);
        addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        new Thread(new Runnable() {
            @Override
            public void run() {
                networkCallback.onAvailable(network);
            }
        }, "ConnectivityThread").start();
    }

    @Implementation
    protected static boolean setProcessDefaultNetwork(Network network) {
        sProcessNetwork = network;
        return true;
    }

    /** The network the process is bound to, or null. */
    public static Network getProcessNetwork() {
        return sProcessNetwork;
    }
}
