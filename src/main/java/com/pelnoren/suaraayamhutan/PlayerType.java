package com.pelnoren.suaraayamhutan;

/** How tracks are played; sent to AudioService as the PLAYER_TYPE extra, its ordinal. */
public enum PlayerType {
    STREAM
}
