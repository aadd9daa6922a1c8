package com.misaria.naghamat;

/**
 * A job that can be cancelled; MetadataFetchTask meets it through AsyncTask.cancel.
 */
public interface BackgroundTask {
  boolean cancel(boolean mayInterruptIfRunning);
}
