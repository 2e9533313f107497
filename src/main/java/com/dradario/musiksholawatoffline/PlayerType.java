/*
 * A single-value enum for the playback mode; STREAM is its only constant.
 */
package com.dradario.musiksholawatoffline;

/**
 * How the screens' audio is played. Only streaming through AudioService exists.
 */
public enum PlayerType {
    STREAM
}
