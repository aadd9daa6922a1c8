package com.misaria.naghamat;

final class TimeFormatter {
  private TimeFormatter() {
  }

  /**
   * Formats a time in milliseconds as m:ss ("0:00" for 0 or less).
   */
  static String format(int millis) {
    int seconds = millis > 0 ? millis / 1000 : 0;
    int rest = seconds % 60;
    return (seconds / 60) + (rest < 10 ? ":0" : ":") + rest;
  }
}
