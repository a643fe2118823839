package com.solvovel.weymouthNT;

/**
 * How an episode is played: streamed, or downloaded into the cache and then played. The names are the values
 * of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
