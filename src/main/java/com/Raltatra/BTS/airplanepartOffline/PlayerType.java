package com.Raltatra.BTS.airplanepartOffline;

/**
 * How the player gets its audio.
 */
public enum PlayerType {
    STREAM
}
