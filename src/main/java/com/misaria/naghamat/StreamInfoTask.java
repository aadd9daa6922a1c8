/*
 * Fetches a stream server's status page on a background thread and hands the parsed StreamInfo to
 * a callback. doInBackground passes the first URL to loadStreamInfo. That method builds the status
 * URL from the stream's scheme, host and port, reads the body and passes it to parse. Each failure
 * there yields StreamInfo.empty() rather than an exception. onPostExecute delivers the result only
 * if the task was not cancelled, and onCancelled drops the callback.
 */
package com.misaria.naghamat;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StreamInfoTask
    extends AsyncTask<String, Void, StreamInfo>
    implements BackgroundTask {
  private static final int TIMEOUT_MS = 10000;
  /**
   * The match is non-greedy with DOTALL, so the group ends at the first closing body tag, or runs
   * to the end of the text if that tag is missing.
   */
  private static final Pattern BODY = Pattern.compile("<body>(.*?)(</body>|$)",
      Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  private StreamInfoCallback callback;

  public StreamInfoTask(StreamInfoCallback callback) {
    this.callback = callback;
  }

  // Reads the SHOUTcast v1 status page (scheme://host:port/7.html) of a stream.
  private static StreamInfo loadStreamInfo(String streamUrl) {
    HttpURLConnection connection = null;

    try {
      URL url = new URL(streamUrl);
      // getPort() is -1 when the stream URL has no explicit port, and the URL then uses the
      // protocol's default port. The stream's own path and query are replaced by the status page.
      URL statusUrl = new URL(url.getProtocol(), url.getHost(),
          url.getPort(), "/7.html");

      connection = (HttpURLConnection) statusUrl.openConnection();
      connection.setConnectTimeout(TIMEOUT_MS);
      connection.setReadTimeout(TIMEOUT_MS);
      // SHOUTcast only answers with the page to a browser
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");

      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        return StreamInfo.empty();
      }

      StringBuilder body = new StringBuilder();
      Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
      try {
        char[] buffer = new char[1024];
        int count;
        while ((count = reader.read(buffer)) != -1) {
          body.append(buffer, 0, count);
        }
      } finally {
        reader.close();
      }

      return parse(body.toString());
    } catch (IOException e) {
      e.printStackTrace();
    } catch (RuntimeException e) {
      e.printStackTrace();
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }

    return StreamInfo.empty();
  }

  // "current listeners,server status,peak listeners,max listeners,
  // unique listeners,bitrate,song title", bare or inside <body>...</body>
  private static StreamInfo parse(String page) {
    Matcher body = BODY.matcher(page);
    String text = body.find() ? body.group(1) : page;

    // A limit of 7 keeps commas in the song title inside the last field. For example,
    // "3,1,5,32,4,128,A, B" gives the title "A, B".
    String[] fields = text.trim().split(",", 7);
    if (fields.length < 7) {
      return StreamInfo.empty();
    }

    try {
      return new StreamInfo(
          Integer.parseInt(fields[0].trim()),
          Integer.parseInt(fields[1].trim()),
          Integer.parseInt(fields[2].trim()),
          Integer.parseInt(fields[3].trim()),
          Integer.parseInt(fields[4].trim()),
          Integer.parseInt(fields[5].trim()),
          fields[6].trim());
    } catch (NumberFormatException e) {
      return StreamInfo.empty();
    }
  }

  // AsyncTask methods

  @Override
  protected final StreamInfo doInBackground(String... params) {
    if (params[0] == null) {
      return StreamInfo.empty();
    }
    return loadStreamInfo(params[0]);
  }

  @Override
  protected final void onCancelled() {
    // Clearing the callback means onPostExecute has nothing to call, and the task no longer holds
    // the callback's owner.
    callback = null;
  }

  @Override
  protected final void onPostExecute(StreamInfo streamInfo) {
    if (!isCancelled() && (callback != null)) {
      callback.onStreamInfoLoaded(streamInfo);
    }
  }
}
