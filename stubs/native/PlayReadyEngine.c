/*
 * Stand-in for the native library libPlayReadyEngine.so, part of the DRM player that can't be had here.
 * MediaPlayer loads it by name; the natives the app calls live in MediaPlayer.c.
 */
