/*
 * Downloads a URL over HTTP into a file path, one request at a time on the IntentService worker
 * thread, and broadcasts DOWNLOADING, DOWNLOADED, CANCELLED or ERROR with the source URI. CANCEL
 * requests are handled in onStartCommand on the main thread before queuing. The running download
 * is stopped through the volatile cancelled flag, while a queued one is remembered in
 * cancelledUris so onHandleIntent drops it when its turn comes. A later request for the same URI
 * clears its earlier cancellation.
 */
package com.misaria.naghamat;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class FileDownloader extends IntentService {
	
	// The running download, read by onStartCommand on the main thread
	private volatile String currentUri;
	/**
	 * Set on the main thread and read between buffer reads, so the running copy loop stops at its
	 * next chunk.
	 */
	private volatile boolean cancelled;
	
	// Downloads cancelled while they wait in the queue
	private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());
	
	// A stalled connection or read fails after this many milliseconds
	private static final int TIMEOUT = 10000;
	
	public FileDownloader() {
		super("FileDownloader");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if(intent != null && "com.misaria.naghamat.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			
			String uri = intent.getStringExtra("com.misaria.naghamat.extra.FROM_URI");
			
			// A CANCEL matching the running URI stops it; any other URI is marked so it is skipped
			// once dequeued, and the mark stays until a request for that URI arrives.
			if(uri != null && uri.equals(currentUri))
				cancelled = true;
			else if(uri != null)
				cancelledUris.add(uri);
		}
		else if(intent != null)
			cancelledUris.remove(intent.getStringExtra("com.misaria.naghamat.extra.FROM_URI"));
		
		// Every intent, CANCEL included, is still queued; onHandleIntent returns at once for
		// CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		// CANCEL is handled in onStartCommand
		if(intent == null || "com.misaria.naghamat.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		
		String from = intent.getStringExtra("com.misaria.naghamat.extra.FROM_URI");
		String to = intent.getStringExtra("com.misaria.naghamat.extra.TO_PATH");
		String accept = intent.getStringExtra("com.misaria.naghamat.extra.ACCEPT_HEADER");
		boolean autoplay = intent.getBooleanExtra("com.misaria.naghamat.extra.AUTOPLAY", false);
		ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.misaria.naghamat.extra.UNACCEPTABLE_MIME_TYPES");
		
		if(from == null || from.length() == 0 || to == null || to.length() == 0) {
			broadcastError(from, "Nothing to download");
			return;
		}
		
		// remove both tests and clears the mark, so a cancel applies to one queued request only.
		if(cancelledUris.remove(from)) {
			broadcastCancelled(from);
			return;
		}
		
		// Reset before each download so a cancel aimed at the previous download does not stop this
		// one.
		cancelled = false;
		currentUri = from;
		
		try {
			download(from, to, accept, autoplay, unacceptable);
		}
		finally {
			// Cleared in finally so a CANCEL arriving after the download ended goes to the queued
			// set instead of the flag.
			currentUri = null;
		}
	}
	
	private void download(String from, String to, String accept, boolean autoplay, ArrayList<String> unacceptable) {
		
		File file = new File(to);
		HttpURLConnection connection = null;
		
		try {
			connection = (HttpURLConnection) new URL(from).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			
			if(accept != null && accept.length() > 0)
				connection.setRequestProperty("Accept", accept);
			
			// Only 200 counts as success; a 206, for example, is reported as an ERROR whose
			// message starts with "HTTP 206".
			int code = connection.getResponseCode();
			
			if(code != HttpURLConnection.HTTP_OK) {
				broadcastError(from, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			
			String type = connection.getContentType();
			
			if(type != null && unacceptable != null) {
				
				// Drops parameters and case, so "Audio/MPEG; charset=x" becomes "audio/mpeg"
				// before it is matched against the list.
				String mime = type.split(";")[0].trim().toLowerCase(Locale.US);
				
				if(unacceptable.contains(mime)) {
					broadcastError(from, "Unacceptable content type " + mime);
					return;
				}
			}
			
			broadcastDownloading(from, to);
			
			// When the folders cannot be made, the failure surfaces as an IOException once
			// FileOutputStream opens the file.
			File parent = file.getParentFile();
			if(parent != null)
				parent.mkdirs();
			
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			
			try {
				byte[] buffer = new byte[8192];
				int count;
				
				// cancelled is tested before each read, so a cancel takes effect within one 8 KB
				// chunk, or once a blocked read returns or fails after TIMEOUT.
				while(!cancelled && (count = in.read(buffer)) != -1)
					out.write(buffer, 0, count);
			}
			finally {
				out.close();
				in.close();
			}
			
			// A cancelled copy leaves a partial file, so it is deleted before CANCELLED is sent.
			if(cancelled) {
				file.delete();
				broadcastCancelled(from);
			}
			else
				broadcastDownloaded(from, to, autoplay);
		}
		catch(IOException e) {
			
			// A failed or interrupted transfer removes whatever part was written; the cancelled
			// flag decides whether CANCELLED or ERROR is reported.
			file.delete();
			
			if(cancelled)
				broadcastCancelled(from);
			else
				broadcastError(from, e.toString());
		}
		finally {
			if(connection != null)
				connection.disconnect();
		}
	}
	
	// BROADCASTS
	
	private void broadcastDownloading(String from, String to) {
		
		Intent response = new Intent();
		response.setAction("com.misaria.naghamat.FileDownloader.broadcast.DOWNLOADING");
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra("com.misaria.naghamat.extra.FROM_URI", from);
		response.putExtra("com.misaria.naghamat.extra.TO_PATH", to);
		
		sendBroadcast(response);
	}
	
	/**
	 * autoplay is passed back so a receiver can tell whether playback of the finished file was
	 * asked for.
	 */
	private void broadcastDownloaded(String from, String to, boolean autoplay) {
		
		Intent response = new Intent();
		response.setAction("com.misaria.naghamat.FileDownloader.broadcast.DOWNLOADED");
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra("com.misaria.naghamat.extra.FROM_URI", from);
		response.putExtra("com.misaria.naghamat.extra.TO_PATH", to);
		response.putExtra("com.misaria.naghamat.extra.AUTOPLAY", autoplay);
		
		sendBroadcast(response);
	}
	
	private void broadcastCancelled(String from) {
		
		Intent response = new Intent();
		response.setAction("com.misaria.naghamat.FileDownloader.broadcast.CANCELLED");
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra("com.misaria.naghamat.extra.FROM_URI", from);
		
		sendBroadcast(response);
	}
	
	private void broadcastError(String from, String message) {
		
		Intent response = new Intent();
		response.setAction("com.misaria.naghamat.FileDownloader.broadcast.ERROR");
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra("com.misaria.naghamat.extra.FROM_URI", from);
		response.putExtra("com.misaria.naghamat.extra.ERROR_MESSAGE", message);
		
		sendBroadcast(response);
	}
}
