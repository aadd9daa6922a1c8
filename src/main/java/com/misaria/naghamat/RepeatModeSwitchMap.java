package com.misaria.naghamat;

final class RepeatModeSwitchMap {
  static final int[] $SwitchMap$com$misaria$naghamat$PlaylistError = new int[PlaylistError.values().length];
  static final int[] $SwitchMap$com$misaria$naghamat$RepeatMode;

  static {
    try {
      $SwitchMap$com$misaria$naghamat$PlaylistError[PlaylistError.ERROR_SAVING.ordinal()] = 1;
    } catch (NoSuchFieldError ignored) {}
    try {
      $SwitchMap$com$misaria$naghamat$PlaylistError[PlaylistError.ERROR_LOADING.ordinal()] = 2;
    } catch (NoSuchFieldError ignored) {}
    try {
      $SwitchMap$com$misaria$naghamat$PlaylistError[PlaylistError.ERROR_EXPANDING.ordinal()] = 3;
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
