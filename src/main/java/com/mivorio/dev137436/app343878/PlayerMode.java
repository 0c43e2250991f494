package com.mivorio.dev137436.app343878;

/**
 * How tracks are played: streamed, or downloaded first.
 */
public enum PlayerMode {
    STREAM,
    DOWNLOAD
}
