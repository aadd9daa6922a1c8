/*
 * Runnable that removes dialog 3, resets the metadata timeout, and opens the track-info dialog
 * with only the item's title and description, clearing artist, album, year and Shoutcast text.
 */
package com.misaria.naghamat;

final class ResetDialogTask implements Runnable {
  final Audio40712 player;
  final AudioItem item;

  ResetDialogTask(Audio40712 player, AudioItem item) {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void run() {
    player.removeDialog(3);
    player.resetMetadataDialog();
    player.resetMetadataTimeout();

    player.trackInfoTitle = item.getTitle();
    player.trackInfoArtist = "";
    player.trackInfoAlbum = "";
    player.trackInfoYear = "";
    player.trackInfoShoutcast = "";
    player.trackInfoDescription = item.getDescription();

    player.showDialogElements();

    player.showingTrackInfo = true;
    player.showDialog(2);
  }
}
