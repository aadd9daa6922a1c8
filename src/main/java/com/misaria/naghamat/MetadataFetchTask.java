/*
 * Reads a track's metadata off the main thread with MediaMetadataRetriever and hands it to a
 * MetadataListener on the main thread. A failure gives TrackMetadata.empty() instead of an
 * exception. Cancelling drops the listener, so no result is delivered after that.
 */
package com.misaria.naghamat;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

public final class MetadataFetchTask
    extends AsyncTask<String, Void, TrackMetadata>
    implements BackgroundTask {
  private MetadataListener resultListener;

  public MetadataFetchTask(MetadataListener resultListener) {
    this.resultListener = resultListener;
  }

  private static TrackMetadata extractMetadata(String... params) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    // Only the first parameter is used. A null source skips the retriever and gives empty
    // metadata.
    if (params[0] != null) {
      try {
        retriever.setDataSource(params[0], new HashMap<String, String>());

        return MetadataLoader.extractMetadata(retriever);
      } catch (RuntimeException e) {
        e.printStackTrace();
      } finally {
        // release runs after the return as well as after a caught exception; it is declared to
        // throw the checked IOException, hence the inner catch.
        try {
          retriever.release();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    return TrackMetadata.empty();
  }

  // AsyncTask methods

  @Override
  protected final TrackMetadata doInBackground(String... params) {
    return extractMetadata(params);
  }

  @Override
  protected final void onCancelled() {
    resultListener = null;
  }

  @Override
  protected final void onPostExecute(TrackMetadata metaData) {
    // Check if we can send the result back to our listener
    if (!isCancelled() && (resultListener != null)) {
      resultListener.onMetadataLoaded(metaData);
    }
  }
}
