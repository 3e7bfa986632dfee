/*
 * A single player kind, STREAM, which PodcastPreferences falls back to.
 */
package com.normerio.marshmellobestsongs;

public enum PlayerType {
    STREAM
}
