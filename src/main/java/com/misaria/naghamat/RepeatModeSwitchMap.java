package com.misaria.naghamat;

final class RepeatModeSwitchMap {
  static final int[] $SwitchMap$com$misaria$naghamat$E40712_PlaylistStatus = new int[E40712_PlaylistStatus.values().length];
  static final int[] $SwitchMap$com$misaria$naghamat$RepeatMode;

  static {
    try {
      $SwitchMap$com$misaria$naghamat$E40712_PlaylistStatus[E40712_PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
    } catch (NoSuchFieldError ignored) {}
    try {
      $SwitchMap$com$misaria$naghamat$E40712_PlaylistStatus[E40712_PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
    } catch (NoSuchFieldError ignored) {}
    try {
      $SwitchMap$com$misaria$naghamat$E40712_PlaylistStatus[E40712_PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
    } catch (NoSuchFieldError ignored) {}
    $SwitchMap$com$misaria$naghamat$RepeatMode = new int[RepeatMode.values().length];
    try {
      $SwitchMap$com$misaria$naghamat$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
    } catch (NoSuchFieldError ignored) {}
    try {
      $SwitchMap$com$misaria$naghamat$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
    } catch (NoSuchFieldError ignored) {}
    try {
      $SwitchMap$com$misaria$naghamat$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
    } catch (NoSuchFieldError ignored) {}
  }
}
