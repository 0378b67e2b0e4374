package com.Raltatra.BTS.airplanepartOffline;

/**
 * Whether downloads may use the network. The plain policy allows them all.
 */
public final class NetworkPolicy {

    private NetworkPolicy() {
    }

    public static boolean isAllowed() {
        return true;
    }

    public static boolean allowsAutoDownload() {
        return true;
    }

    public static boolean allowsQueued() {
        return true;
    }
}
