/*
 * Applies the results of a background cache load to the shared fields of the owning
 * AudioCacheService. A result counts only when its FILENAME equals service.loadingFile, so a
 * broadcast for any other file leaves the service unchanged. On a match, the loading flag is
 * cleared and loadingFile is reset to empty, which lets loadCache accept that name again.
 */
package com.misaria.naghamat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheLoaderReceiver extends BroadcastReceiver {

	final AudioCacheService service;
	
	public AudioCacheLoaderReceiver (AudioCacheService service) {
		
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		if("com.misaria.naghamat.AudioCacheLoader.broadcast.LOADED".equals(action)) {

			String file = intent
					.getStringExtra("com.misaria.naghamat.extra.FILENAME");

			if (file != null && file.equals(service.loadingFile)) {

				service.loadedFile = file;

				// The loaded map replaces the service's cache object as a whole, so every later
				// CacheStore call on the service goes to this new map.
				service.cache = (AudioCacheMap) intent
						.getParcelableExtra("com.misaria.naghamat.extra.AUDIO_CACHE");

				// Clearing pendingFile here stops the saver receiver from starting the same load a
				// second time.
				if(file.equals(service.pendingFile))
					service.pendingFile = "";

				// The replacement map gets its listener here, because the one attached in onCreate
				// belongs to the previous map.
				service.cache.setListener(new LoadedCacheListener(this));

				service.broadcastLoaded(file);

				service.loading = false;
				service.loadingFile = "";
			}

		}
		else if("com.misaria.naghamat.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			String file = intent.getStringExtra("com.misaria.naghamat.extra.FILENAME");
			
			if(file != null && file.equals(service.loadingFile)) {
				
				service.broadcastCancelled(file);
				service.loading = false;
				service.loadingFile = "";
			}
		}
		
		else if("com.misaria.naghamat.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			String file = intent.getStringExtra("com.misaria.naghamat.extra.FILENAME");
			
			if(file != null && file.equals(service.loadingFile)) {
				
				service.broadcastError();
				service.loading = false;
				service.loadingFile = "";
			}
		}
		
	}

}
