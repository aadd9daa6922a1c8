/*
 * Fills the player's track-info fields from loaded metadata and the item, then shows dialog 2
 * after removing dialog 3; null metadata leaves artist, album and year as empty strings.
 */
package com.misaria.naghamat;

final class MetadataResultListener implements MetadataListener {
  final Audio40712 player;
  final AudioItem item;

  MetadataResultListener(
      Audio40712 player, AudioItem item) {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metaData) {
    player.removeDialog(3);
    player.resetMetadataDialog();
    player.trackInfoTitle = item.getTitle();

    if (metaData != null) {
      player.trackInfoArtist = metaData.getArtist();
      player.trackInfoAlbum = metaData.getAlbum();
      player.trackInfoYear = metaData.getYear();
    } else {
      player.trackInfoArtist = "";
      player.trackInfoAlbum = "";
      player.trackInfoYear = "";
    }

    // The Shoutcast text is always cleared on this path, since only artist, album and year come
    // from the metadata.
    player.trackInfoShoutcast = "";
    player.trackInfoDescription = item.getDescription();

    player.showDialogElements();

    player.showingTrackInfo = true;

    player.resetMetadataTimeout();

    player.showDialog(2);
  }
}
