/*
 * Reads a track's tags off the UI thread. doInBackground passes the first asset file descriptor to
 * MediaMetadataRetriever and builds a TrackMetadata from its title, artist, album, year, duration
 * and genre. onPostExecute then hands that to the listener unless the task was cancelled. A null
 * descriptor or a runtime failure yields TrackMetadata.empty() instead.
 */
package com.misaria.naghamat;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataLoader
    extends AsyncTask<AssetFileDescriptor, Void, TrackMetadata>
    implements BackgroundTask {
  private MetadataListener resultListener;

  public MetadataLoader(MetadataListener resultListener) {
    this.resultListener = resultListener;
  }

  /**
   * Only params[0] is read. Once a data source is attempted, the finally block releases the
   * retriever whether extraction returned or threw.
   */
  private static TrackMetadata extractMetadata(
      AssetFileDescriptor... params) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    if (params[0] != null) {
      try {
        AssetFileDescriptor fd = params[0];
        // Offset and length limit reading to the descriptor's slice, since an asset descriptor can
        // point into a larger file.
        retriever.setDataSource(fd.getFileDescriptor(),
            fd.getStartOffset(), fd.getLength());

        return extractMetadata(retriever);
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      } catch (RuntimeException e) {
        e.printStackTrace();
      } finally {
        try {
          retriever.release();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    return TrackMetadata.empty();
  }

  /**
   * Reads the tags of the retriever's data source.
   */
  static TrackMetadata extractMetadata(MediaMetadataRetriever retriever) {
    TrackMetadataBuilder resultBuilder = new TrackMetadataBuilder();

    // Artist falls back to the album artist tag when the artist tag is missing, so a file tagged
    // only with an album artist reports that value; other missing tags reach the builder as null.
    return resultBuilder.setTitle(
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
        .setArtist((retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) == null)
            ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST)
            : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST))
        .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
        .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
        .setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
        .setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
        .build();
  }

  // AsyncTask methods

  // doInBackground(Params... params), Params,
  // the type of the parameters sent to the task upon execution.
  @Override
  protected final TrackMetadata doInBackground(
      AssetFileDescriptor... params) {
    return extractMetadata(params);
  }

  @Override
  protected final void onCancelled() {
    // Dropping the listener means no result is delivered once the task is cancelled.
    resultListener = null;
  }

  // onPostExecute(Result result), Result,
  // the type of the result of the background computation.
  @Override
  protected final void onPostExecute(TrackMetadata metaData) {
    // Check if we can send the result back to our listener
    if (!isCancelled() && (resultListener != null)) {
      resultListener.onMetadataLoaded(metaData);
    }
  }
}
