/*
 * Single-value enum: STREAM is the only way a screen can be set to play its tracks.
 */
package com.dravabex.rayvannymusic;

/**
 * How a screen plays its tracks.
 */
enum PlayerType {
    STREAM
}
