/*
 * Turns FileDownloader broadcasts into status changes on the service's current map, and
 * re-announces some of them under AudioCache actions. Each branch acts only on a non-empty
 * FROM_URI that the map already tracks. DOWNLOADING sets that status and announces it. DOWNLOADED
 * flags the item, sets DOWNLOADED and passes AUTOPLAY on. CANCELLED sets its status silently.
 * ERROR sets its status and broadcasts an error, with the downloader's message when one is
 * present.
 */
package com.misaria.naghamat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileDownloaderReceiver extends BroadcastReceiver {

	final AudioCacheService service;
	
	public FileDownloaderReceiver(AudioCacheService service) {
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		if("com.misaria.naghamat.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

			String from = intent.getStringExtra("com.misaria.naghamat.extra.FROM_URI");

			// service.cache is read directly, so the status lands on whichever map is current when
			// the broadcast arrives, which may be a map loaded after the download began.
			if (from != null && from.length() > 0 && service.cache.isTracked(from)) {

				String local = intent.getStringExtra("com.misaria.naghamat.extra.TO_PATH");

				service.cache.setStatus(from, ItemStatus.DOWNLOADING);

				service.broadcastDownloading(from, local);
			}

		}

		if("com.misaria.naghamat.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

			String from = intent.getStringExtra("com.misaria.naghamat.extra.FROM_URI");

			if (from != null && from.length() > 0 && service.cache.isTracked(from)) {

				String local = intent.getStringExtra("com.misaria.naghamat.extra.TO_PATH");

				// deleteItem clears this flag again when it finds the file missing.
				service.cache.setFlagged(from, true);
				service.cache.setStatus(from, ItemStatus.DOWNLOADED);

				boolean play = intent.getBooleanExtra("com.misaria.naghamat.extra.AUTOPLAY", false);

				service.broadcastDownloaded(from, local, play);

			}

		}
		else if("com.misaria.naghamat.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String from = intent.getStringExtra("com.misaria.naghamat.extra.FROM_URI");
			
			if(from != null && from.length() > 0 && service.cache.isTracked(from)) {
				
				// Only the status changes here; unlike the other outcomes, no AudioCache broadcast
				// is sent.
				service.cache.setStatus(from, ItemStatus.CANCELLED);
			}
		}
		
		else if("com.misaria.naghamat.FileDownloader.broadcast.ERROR".equals(action)) {
			String from = intent.getStringExtra("com.misaria.naghamat.extra.FROM_URI");
			
			if(from != null && from.length() > 0 && service.cache.isTracked(from)) {
				
				service.cache.setStatus(from, ItemStatus.ERROR);
				
				String message = intent.getStringExtra("com.misaria.naghamat.extra.ERROR_MESSAGE");
				
				// With a message, the error carries the URI and the text. Without one,
				// broadcastError sends an empty FILE extra, so the URI is not included.
				if(message != null && message.length() > 0)
					service.broadcastErrorMessage(from, message);
				else
					service.broadcastError();
			}
		}
		
	}

}
