/*
 * Writes an AudioCacheMap, received as a parcelable extra, into a private app file on the
 * IntentService worker thread. It then broadcasts SAVED or ERROR, carrying the file name so
 * listeners can tell which save finished.
 */
package com.misaria.naghamat;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class AudioCacheSaver extends IntentService {
	
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if(intent == null)
			return;
		
		String file = intent.getStringExtra("com.misaria.naghamat.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.misaria.naghamat.extra.AUDIO_CACHE");
		
		// Starts as ERROR, so a missing name, a missing map or an IOException all end in an ERROR
		// broadcast.
		String result = "com.misaria.naghamat.AudioCacheSaver.broadcast.ERROR";
		
		if(file != null && file.length() > 0 && cache != null) {
			
			try {
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(file, MODE_PRIVATE)));
				
				try {
					cache.write(out);
				}
				finally {
					// Closing in finally frees the file even when write throws; the exception then
					// skips the SAVED assignment.
					out.close();
				}
				
				result = "com.misaria.naghamat.AudioCacheSaver.broadcast.SAVED";
			}
			catch(IOException e) {
			}
		}
		
		Intent response = new Intent();
		response.setAction(result);
		response.addCategory(Intent.CATEGORY_DEFAULT);
		// The name is echoed as received, so it is null or empty when that was the input.
		response.putExtra("com.misaria.naghamat.extra.FILENAME", file);
		
		sendBroadcast(response);
	}
}
