/*
 * Builds the track-info dialog from stream information: the item title plus the stream title, and
 * a multi-line status block with online state, current and unique listeners, peak, maximum and
 * bitrate. Null or empty info leaves just the title and clears the status block. Either way
 * artist, album and year are cleared, the timeout is reset, and dialog 2 is shown.
 */
package com.misaria.naghamat;

final class StreamInfoListener implements StreamInfoCallback {
  final Audio40712 player;
  final AudioItem item;

  StreamInfoListener(Audio40712 player,
      AudioItem item) {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onStreamInfoLoaded(StreamInfo streamInfo) {
    player.removeDialog(3);
    player.resetMetadataDialog();

    // The check against StreamInfo.empty() compares references, so it only matches that exact
    // instance.
    if ((streamInfo != null) && (streamInfo != StreamInfo
        .empty())) {
      String separator = System.getProperty("line.separator");

      String streamDesc = streamInfo.getStreamTitle();

      // For example, title Radio with stream title Song X becomes Radio, a blank line, then Song
      // X; an empty stream title keeps just the item title.
      if (streamDesc.length() > 0) {
        player.trackInfoTitle = item.getTitle() + separator
                                    + separator + streamDesc;
      } else {
        player.trackInfoTitle = item.getTitle();
      }

      StringBuilder temp = new StringBuilder();

      int serverStatus = streamInfo.getServerStatus();

      // Any nonzero server status counts as online. Each line comes from a string resource filled
      // in with the stream's numbers, and lines are joined by the platform line separator.
      temp.append(serverStatus != 0
                      ? player.getString(
          R.string.metadata_status_online)
                      : player.getString(
          R.string.metadata_status_offline))
          .append(separator)
          .append(player.getString(
              R.string.metadata_current_listeners,
              streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners()))
          .append(separator)
          .append(player.getString(
              R.string.metadata_peak_listeners,
              streamInfo.getPeakListeners()))
          .append(separator)
          .append(player.getString(
              R.string.metadata_max_listeners,
              streamInfo.getMaxListeners()))
          .append(separator)
          .append(player.getString(
              R.string.metadata_bitrate,
              streamInfo.getBitrate()));

      player.trackInfoShoutcast = temp.toString();
    } else {
      player.trackInfoTitle = item.getTitle();
      player.trackInfoShoutcast = "";
    }

    player.trackInfoArtist = "";
    player.trackInfoAlbum = "";
    player.trackInfoYear = "";
    player.trackInfoDescription = item.getDescription();

    player.showDialogElements();

    player.showingTrackInfo = true;

    player.resetMetadataTimeout();

    player.showDialog(2);
  }
}
