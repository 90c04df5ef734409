/*
 * Names the kinds of player; STREAM is the only one.
 */
package com.syteto.wardamusic;

public enum PlayerType {
    STREAM
}
