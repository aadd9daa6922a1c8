/*
 * Reads the saved cache index on a worker thread and answers with a broadcast. LOADED carries the
 * AudioCacheMap, and ERROR reports a read failure. The file name comes from the FILENAME extra and
 * is echoed in the reply, so the receiver can tell which load answered.
 */
package com.misaria.naghamat;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {
	
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		// A null intent carries no file name, so nothing is read and no reply is sent.
		if(intent == null)
			return;
		
		String file = intent.getStringExtra("com.misaria.naghamat.extra.FILENAME");
		
		Intent response = new Intent();
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra("com.misaria.naghamat.extra.FILENAME", file);
		
		try {
			AudioCacheMap cache;
			
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(file)));
				
				try {
					cache = AudioCacheMap.read(in);
				}
				finally {
					// Closed even when read throws; the IOException still reaches the outer catch
					// and becomes an ERROR reply.
					in.close();
				}
			}
			catch(FileNotFoundException e) {
				// Nothing saved yet: start with an empty cache
				cache = new AudioCacheMap();
			}
			
			response.setAction("com.misaria.naghamat.AudioCacheLoader.broadcast.LOADED");
			response.putExtra("com.misaria.naghamat.extra.AUDIO_CACHE", cache);
		}
		catch(IOException e) {
			response.setAction("com.misaria.naghamat.AudioCacheLoader.broadcast.ERROR");
		}
		
		sendBroadcast(response);
	}
}
