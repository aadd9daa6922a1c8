/*
 * Maps selected constants of two enums, by ordinal, to case numbers 1 to 3; any other constant
 * keeps the default 0.
 */
package com.misaria.naghamat;

final class RepeatModeSwitchMap {
  static final int[] playlistStatus = new int[E40712_PlaylistStatus.values().length];
  static final int[] repeatMode;

  static {
    // Each entry has its own NoSuchFieldError guard, so a constant missing at run time leaves only
    // its own slot at 0 and class initialization still completes.
    try {
      playlistStatus[E40712_PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
    } catch (NoSuchFieldError ignored) {}
    try {
      playlistStatus[E40712_PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
    } catch (NoSuchFieldError ignored) {}
    try {
      playlistStatus[E40712_PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
    } catch (NoSuchFieldError ignored) {}
    repeatMode = new int[RepeatMode.values().length];
    try {
      repeatMode[RepeatMode.OFF.ordinal()] = 1;
    } catch (NoSuchFieldError ignored) {}
    try {
      repeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
    } catch (NoSuchFieldError ignored) {}
    try {
      repeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
    } catch (NoSuchFieldError ignored) {}
  }
}
