package com.Raltatra.BTS.airplanepartOffline;

/**
 * A track-info load request; its Listener receives the response, or an error message with a code.
 */
public class LoadRequest {

    public interface Listener {
        void onResponse(LoadResponse loadResponse);

        void onError(String message, int code);
    }
}
