package com.elnovan.montreal;

/** The kind of player a screen asks for; streaming is the only one. */
public enum PlayerType {
    /**
     * The only value, so every screen asks for a streaming player.
     */
    STREAM
}
