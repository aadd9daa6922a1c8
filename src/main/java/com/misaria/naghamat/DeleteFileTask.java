/*
 * Deletes the first given path off the main thread. Back on the main thread it runs the
 * DeleteCallback only when File.delete reported success.
 */
package com.misaria.naghamat;

import android.os.AsyncTask;

import java.io.File;

final class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
	
	final DeleteCallback callback;
	
	DeleteFileTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}
	
	@Override
	protected void onPostExecute(Boolean deleted) {
		
		if(deleted)
			callback.run();
	}
}
