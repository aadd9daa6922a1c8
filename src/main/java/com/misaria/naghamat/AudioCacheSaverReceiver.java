/*
 * Handles the outcome of a background cache save started by AudioCacheService.saveCache. A result
 * counts only when its FILENAME equals service.savingFile. It then clears the saving state and
 * starts the load that requestLoad left in pendingFile. This happens for saved, cancelled and
 * error results alike. This is the second half of switching caches: requestLoad saves the current
 * file first, and this receiver continues with the load.
 */
package com.misaria.naghamat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheSaverReceiver extends BroadcastReceiver {

	final AudioCacheService service;
	
	public AudioCacheSaverReceiver(AudioCacheService service) {
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		if("com.misaria.naghamat.AudioCacheSaver.broadcast.SAVED".equals(action)) {

			String file = intent
					.getStringExtra("com.misaria.naghamat.extra.FILENAME");

			// A result for a file other than the one being saved is dropped, so a stale broadcast
			// cannot clear the state of a newer save.
			if (file != null && file.equals(service.savingFile)) {

				service.broadcastSaved(file);

				// Saving state is cleared first so that a later saveCache for the same name is no
				// longer rejected by its equality check.
				service.saving = false;
				service.savingFile = "";
				
				if (service.pendingFile != null && service.pendingFile.length() > 0) {

					// loadCache clears pendingFile itself when the names match, so the assignment
					// below matters only when loadCache returned early, for example because that
					// file is already loading.
					service.loadCache(service.pendingFile);
					
					service.pendingFile = "";
				}
			}

		}
		else if("com.misaria.naghamat.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			String file = intent.getStringExtra("com.misaria.naghamat.extra.FILENAME");
			
			if(file != null && file.equals(service.savingFile)) {
				
				// A cancelled save still goes on to the pending load, so the switch proceeds even
				// though the current map was not written.
				service.broadcastCancelled(file);
				service.saving = false;
				service.savingFile = "";
				
				if (service.pendingFile != null && service.pendingFile.length() > 0) {

					service.loadCache(service.pendingFile);
					
					service.pendingFile = "";
				}
			}
		}
		
		else if("com.misaria.naghamat.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			String file = intent.getStringExtra("com.misaria.naghamat.extra.FILENAME");
			
			if(file != null && file.equals(service.savingFile)) {
				
				// As with a cancel, the pending load starts after a failed save.
				service.broadcastError();
				service.saving = false;
				service.savingFile = "";
				
				if (service.pendingFile != null && service.pendingFile.length() > 0) {

					service.loadCache(service.pendingFile);
					
					service.pendingFile = "";
				}
			}
		}
		
	}

}
