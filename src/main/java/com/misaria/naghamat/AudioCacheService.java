/*
 * Runs a service that owns the in-memory audio cache map and also acts as a CacheStore. It
 * forwards each store call to the current map, or returns a neutral default (empty item, empty
 * string, false, NONE) when the map is null. Downloads, saves and loads are handed to other
 * services through startService. Their outcomes come back as broadcasts to the three receivers
 * registered in onCreate, which write directly into the package-private fields below and cause the
 * service to re-announce results under its own AudioCache actions. Switching files runs
 * requestLoad, saveCache, the saver receiver, loadCache and then the loader receiver.
 */
package com.misaria.naghamat;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
	
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * A flag is true while a save or load started here has not yet reported back; the matching
	 * name holds that file, or is empty when idle.
	 */
	boolean saving, loading;
	String savingFile, loadingFile;
	
	/**
	 * Holds the file the current map came from. It stays empty until a load succeeds, and while it
	 * is empty requestLoad loads directly without saving first.
	 */
	String loadedFile = "";
	/**
	 * Holds the file to load once the running save reports back; it is empty when nothing is
	 * waiting.
	 */
	String pendingFile = "";
	
	/**
	 * The loader receiver replaces this map and onDestroy sets it to null, so each forwarding
	 * method checks it for null first.
	 */
	CacheStore cache = new AudioCacheMap();
	
	/**
	 * setListener stores the listener only in this field; the map's own listener is attached
	 * separately in onCreate and by the loader receiver.
	 */
	CacheListener listener;
	
	private final Handler handler = new Handler();
	
	/**
	 * On API 33 (TIRAMISU) and later, the flag form with RECEIVER_NOT_EXPORTED limits delivery to
	 * broadcasts from this app; older releases use the plain overload.
	 */
	private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}
	
	/**
	 * Starts AudioCacheSaver with the whole map as a parcelable extra. It returns early for an
	 * empty name, a null map, or the name already being saved, so repeated requests for one file
	 * start a single save.
	 */
	private void saveCache(String file) {
		
		if(file == null || file.length() == 0 || cache == null || file.equals(savingFile))
			return;
	
		Intent intent = new Intent(this, AudioCacheSaver.class);
		intent.putExtra("com.misaria.naghamat.extra.AUDIO_CACHE", (AudioCacheMap)cache);
		intent.putExtra("com.misaria.naghamat.extra.FILENAME", file);
		
		// The state is set before startService so that the saver receiver's name check matches
		// when the result arrives.
		saving = true;
		savingFile = file;
		
		startService(intent);
	}
	
	@Override
	public final CacheItem getItem(String path) {
		
		if(cache != null)
			return cache.getItem(path);
		
		return CacheItem.empty();
	}

	@Override
	public final String getCacheDirectory() {
		
		if(cache != null)
			return cache.getCacheDirectory();
		
		return "";
	}

	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setProgress(String path, int progress) {
		
		if(cache != null)
			cache.setProgress(path, progress);
	}

	@Override
	public final void setProgressStatus(String path, int progress, ItemStatus status) {
		
		if(cache != null)
			cache.setProgressStatus(path, progress, status);
	}

	@Override
	public final void setStatus(String path, ItemStatus status) {
		
		if(cache != null)
			cache.setStatus(path, status);
	}

	@Override
	public final void setPath(String from, String to) {
		
		if(cache != null)
			cache.setPath(from, to);
	}
	
	/**
	 * FileDownloaderReceiver calls this. AUTOPLAY carries through the flag that was first given to
	 * download.
	 */
	final void broadcastDownloaded(String file, String local, boolean play) {
		Intent response = new Intent();
		response.setAction("com.misaria.naghamat.AudioCache.broadcast.DOWNLOADED");
		response.addCategory(Intent.CATEGORY_DEFAULT);
		
		response.putExtra("com.misaria.naghamat.extra.FROM_URI", file);
		response.putExtra("com.misaria.naghamat.extra.TO_PATH", local);
		response.putExtra("com.misaria.naghamat.extra.AUTOPLAY", play);
		
		sendBroadcast(response);
	}

	@Override
	public final void setFlagged(String path, boolean flagged) {

		if(cache != null)
			cache.setFlagged(path, flagged);
	}
	
	/**
	 * Returns false for a null map, an empty URI, or no network. It returns true when the file is
	 * already present or a download has started. Without overwrite, an item the map reports as
	 * cached, whose file still exists on disk, is set to READY and announced as ALREADY_IN_CACHE.
	 * For example, download(u, false, true) for a cached item whose file was deleted falls through
	 * and downloads it again.
	 */
	public final boolean download(String from, boolean overwrite, boolean autoplay) {
		
		if(cache == null || from == null || from.length() <= 0)
			return false;

		if(!overwrite) {
			
			if(cache.isCached(from)) {
				
				String to = cache.getPath(from);

				File local = new File(to);

				if (local.exists()) {

					cache.setStatus(from, ItemStatus.READY);

					Intent response = new Intent();
					response.setAction("com.misaria.naghamat.AudioCache.broadcast.ALREADY_IN_CACHE");
					response.addCategory(Intent.CATEGORY_DEFAULT);

					response.putExtra("com.misaria.naghamat.extra.FROM_URI", from);
					response.putExtra("com.misaria.naghamat.extra.TO_PATH", to);
					response.putExtra("com.misaria.naghamat.extra.AUTOPLAY", autoplay);

					sendBroadcast(response);

					return true;

				}

			}
			
		}
		
		// The network is checked only after the cache lookup, so items already on disk are served
		// offline.
		if(!NetworkChecker.isAvailable())
			return false;
		
		// The item is marked QUEUED and given a local path before the downloader starts.
		// FileDownloaderReceiver later moves it to DOWNLOADING, then to DOWNLOADED, CANCELLED or
		// ERROR.
		cache.setStatus(from, ItemStatus.QUEUED);
		
		// Creates the cache directory and any missing parents before the downloader writes into
		// it.
		new File(cache.getCacheDirectory()).mkdirs();
		
		String to = cache.createPath(from);
		
		cache.setPath(from, to);
		
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.misaria.naghamat.extra.FROM_URI", from);
		// The path is read back from the map, so the downloader gets whatever the map stored for
		// this URI.
		intent.putExtra("com.misaria.naghamat.extra.TO_PATH", cache.getPath(from));
		intent.putExtra("com.misaria.naghamat.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.misaria.naghamat.extra.AUTOPLAY", autoplay);
		// The downloader is always told not to overwrite; the overwrite argument here only decides
		// whether the cache check above is skipped.
		intent.putExtra("com.misaria.naghamat.extra.OVERWRITE", false);

		ArrayList<String> list = new ArrayList<String>();
		list.add("text/html");
		intent.putStringArrayListExtra("com.misaria.naghamat.extra.UNACCEPTABLE_MIME_TYPES", list);

		startService(intent);
		
		return true;
	}
	
	// Queues the item: CacheSyncTask downloads queued items
	public final void enqueue(String file, int progress) {
		setProgressStatus(file, progress, ItemStatus.QUEUED);
	}
	
	/**
	 * Uses the same ERROR action as broadcastErrorMessage and broadcastFileError, but sends an
	 * empty FILE extra and no ERROR_MESSAGE.
	 */
	final void broadcastError() {
		
		Intent response = new Intent();
		response.setAction("com.misaria.naghamat.AudioCache.broadcast.ERROR");
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra("com.misaria.naghamat.extra.FILE", "");
		sendBroadcast(response);
		
	}
	
	/**
	 * The status is sent as its enum name string, not as the enum value.
	 */
	final void broadcastStatusChange(String from, ItemStatus status) {
		
		Intent response = new Intent();
		response.setAction("com.misaria.naghamat.AudioCache.broadcast.STATUS_CHANGE");
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra("com.misaria.naghamat.extra.STATUS", status.name());
		response.putExtra("com.misaria.naghamat.extra.FILE", from);
		sendBroadcast(response);
	}
	
	final void broadcastDownloading(String from, String to) {
		
		Intent response = new Intent();
		response.setAction("com.misaria.naghamat.AudioCache.broadcast.DOWNLOADING");
		response.addCategory(Intent.CATEGORY_DEFAULT);
		
		response.putExtra("com.misaria.naghamat.extra.FROM_URI", from);
		response.putExtra("com.misaria.naghamat.extra.TO_PATH", to);
		
		sendBroadcast(response);
	}
	
	@Override
	public final boolean isTracked(String path) {
		if(cache != null)
			return cache.isTracked(path);
		
		return false;
	}
	
	final void broadcastDeleted(String file, String local) {
		Intent response = new Intent();
		response.setAction("com.misaria.naghamat.AudioCache.broadcast.DELETED");
		response.addCategory(Intent.CATEGORY_DEFAULT);
		
		response.putExtra("com.misaria.naghamat.extra.FROM_URI", file);
		response.putExtra("com.misaria.naghamat.extra.TO_PATH", local);
		
		sendBroadcast(response);
	}
	
	@Override
	public final boolean isCached(String path) {
		if(cache != null)
			return cache.isCached(path);
		
		return false;
	}

	@Override
	public final ItemStatus getStatus(String path) {
		
		if(cache != null)
			return cache.getStatus(path);
		
		return ItemStatus.NONE;
	}
	
	final void broadcastErrorMessage(String file, String message) {
		
		Intent response = new Intent();
		response.setAction("com.misaria.naghamat.AudioCache.broadcast.ERROR");
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra("com.misaria.naghamat.extra.ERROR_MESSAGE", message);
		response.putExtra("com.misaria.naghamat.extra.FILE", file);
		sendBroadcast(response);
		
	}

	@Override
	public final String getPath(String from) {
		
		if(cache != null)
			return cache.getPath(from);
		
		return "";
	}

	@Override
	public final String getLocalName(String from) {
		
		if(cache != null)
			return cache.getLocalName(from);
		
		return "";
	}

	@Override
	public final String createPath(String from) {
		
		if(cache != null)
			return cache.createPath(from);
		
		return "";
	}
	
	/**
	 * Starts AudioCacheLoader for the named file and marks a load as running. The map itself
	 * arrives later through the loader receiver, which replaces cache. A request for the file
	 * already loading is ignored, and after onDestroy the null map blocks any load. pendingFile is
	 * cleared when it names this file, so a saver result cannot start the same load again.
	 */
	final void loadCache(String file) {
		
		if(file == null || file.length() == 0 || cache == null || file.equals(loadingFile))
			return;
	
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.misaria.naghamat.extra.FILENAME", file);
		
		loading = true;
		loadingFile = file;
		
		startService(intent);
		
		if(file.equals(pendingFile))
			pendingFile = "";
	}

	// Loads directly when nothing is loaded yet; otherwise saves the current cache first
	// and loads the requested file once saving has finished.
	public final void requestLoad(String file) {
		
		if(file == null || file.length() <= 0)
			return;
		
		// With nothing loaded, there is nothing to save first. Requesting the file that is already
		// loaded instead drops any pending switch.
		if(loadedFile == null || loadedFile.length() == 0)
			loadCache(file);
		
		else if (!file.equals(loadedFile)) {
			
			// For example, with loadedFile "a", requestLoad("b") stores "b" as pending and saves
			// "a"; the saver receiver then calls loadCache("b").
			pendingFile = file;
			
			saveCache(loadedFile);
		}
		
		else pendingFile = "";
	}
	
	/**
	 * A QUEUED item is marked CANCELLED at once, while a DOWNLOADING item keeps its status until
	 * the downloader reports back. In both cases a CANCEL intent is sent to the downloader, and
	 * items with any other status are left alone.
	 */
	public final void cancelDownload(String uri) {
		
		if(cache == null || uri == null || uri.length() <= 0)
			return;
		
		ItemStatus status= cache.getStatus(uri);
		
		if(status == ItemStatus.QUEUED)
			cache.setStatus(uri, ItemStatus.CANCELLED);
		
		if(status == ItemStatus.QUEUED || status == ItemStatus.DOWNLOADING) {
			
			Intent cancel = new Intent("com.misaria.naghamat.FileDownloader.action.CANCEL");
			cancel.putExtra("com.misaria.naghamat.extra.FROM_URI", uri);
			// setPackage makes the implicit intent explicit to this app, which newer Android
			// releases require for startService.
			cancel.setPackage(getPackageName());
			startService(cancel);
		}
	}
	
	/**
	 * Returns false only for a null map, an empty URI, or an item the map does not report as
	 * cached. Otherwise it returns true, even when the stored path is empty and nothing is
	 * changed. When the file exists, DeleteFileTask runs on the path with a DeleteCallback, so the
	 * result is handled later by that callback.
	 */
	public final boolean deleteItem(String uri) {
		
		if(cache == null || uri == null || uri.length() <= 0)
			return false;
		
		if(!cache.isCached(uri))
			return false;
			
		String path = cache.getPath(uri);
		
		if (path == null || path.length() <= 0)
			return true;
		
		File file = new File(path);
		
		if (file.exists()) {
			
			DeleteCallback callback = new DeleteCallback(this, uri, path);
			new DeleteFileTask(callback).execute(path);
		}

		else {
			
			// When the file is already gone, the entry stays in the map with its flag cleared and
			// its status READY.
			cache.setFlagged(uri, false);
			cache.setStatus(uri, ItemStatus.READY);
		}
		
		return true;
	}
	
	// BROADCAST RESPONSES

	final void broadcastSaved(String file) {
		
		Intent intent = new Intent();
		intent.setAction("com.misaria.naghamat.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.misaria.naghamat.extra.FILENAME", file);
		
		sendBroadcast(intent);
	}
	
	final void broadcastLoaded(String file) {
		
		Intent intent = new Intent();
		intent.setAction("com.misaria.naghamat.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.misaria.naghamat.extra.FILENAME", file);
		
		sendBroadcast(intent);
	}
	
	final void broadcastCancelled(String file) {
		
		Intent intent = new Intent();
		intent.setAction("com.misaria.naghamat.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.misaria.naghamat.extra.FILENAME", file);
		
		sendBroadcast(intent);
	}
	
	final void broadcastFileError(String file) {
		
		Intent intent = new Intent();
		intent.setAction("com.misaria.naghamat.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.misaria.naghamat.extra.FILE", file);
		
		sendBroadcast(intent);
	}
	
	/**
	 * Binding clients receive the service itself, typed as a CacheStore, through ServiceBinder.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<CacheStore>(this);
	}
	
	@Override
	public void onCreate() {
		
		// EMPTY is compared by identity, so a service still holding the shared empty instance gets
		// its own new map before a listener is attached.
		if(cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();
		
		cache.setListener(new ServiceCacheListener(this));
		
		// Each receiver is created and registered only when its field is null, so a second
		// onCreate does not register duplicates.
		if(downloaderReceiver == null) {
		
			IntentFilter filter = new IntentFilter("com.misaria.naghamat.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.misaria.naghamat.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.misaria.naghamat.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.misaria.naghamat.FileDownloader.broadcast.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new FileDownloaderReceiver(this);
			if(downloaderReceiver != null)
				registerLocalReceiver(downloaderReceiver, filter);
		}
		
		if(saverReceiver == null) {
		
			IntentFilter filter = new IntentFilter("com.misaria.naghamat.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.misaria.naghamat.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.misaria.naghamat.AudioCacheSaver.broadcast.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			saverReceiver = new AudioCacheSaverReceiver(this);
			if(saverReceiver != null) {
				registerLocalReceiver(saverReceiver, filter);
				
				// Resetting the flags together with registration means no save counts as running
				// when the receiver starts listening.
				saving = false;
				savingFile = "";
			}
		}

		if(loaderReceiver == null) {
			
			IntentFilter filter = new IntentFilter("com.misaria.naghamat.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.misaria.naghamat.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.misaria.naghamat.AudioCacheLoader.broadcast.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if(loaderReceiver != null) {
				registerLocalReceiver(loaderReceiver, filter);
				
				loading = false;
				loadingFile = "";
			}
		}
		
	}
	
	@Override
	public void onDestroy() {
		
		// The receivers are unregistered before the final save starts, so this service no longer
		// hears that save's result.
		if(downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if(saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			
			saving = false;
			savingFile = "";
		}
		
		if(loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			
			loading = false;
			loadingFile = "";
		}
		
		// This must run before cache is set to null, because saveCache returns early on a null
		// map; it does nothing when no file was ever loaded.
		saveCache(loadedFile);
		
		if(cache != null)
			cache.setListener(null);
			
		cache = null;
	}

	/**
	 * Dispatches on the intent action; START and SET_ITEM do nothing. SAVE_CACHE and LOAD_CACHE
	 * fall back to a default file name when FILENAME is missing or empty. START_NOT_STICKY means
	 * the system does not recreate the service after killing it unless new start intents are
	 * pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String action = intent.getAction();
		
		if(action.equals("com.misaria.naghamat.AudioCache.action.START")) {

		}

		else if(action.equals("com.misaria.naghamat.AudioCache.action.SAVE_CACHE")) {
			
			String file = intent.getStringExtra("com.misaria.naghamat.extra.FILENAME");
			
			if(file == null || file.length() == 0)
				file = "com.misaria.naghamat_cache.dat";
			
			saveCache(file);
		}
		else if(action.equals("com.misaria.naghamat.AudioCache.action.LOAD_CACHE")) {
		
			String file = intent.getStringExtra("com.misaria.naghamat.extra.FILENAME");
			
			if(file == null || file.length() == 0)
				file = "com.misaria.naghamat_cache.dat";
			
			loadCache(file);
		}

		else if(action.equals("com.misaria.naghamat.AudioCache.action.SET_ITEM")) {
			
		}
		
		else if(action.equals("com.misaria.naghamat.AudioCache.action.DOWNLOAD")) {
			
		
			String from = intent.getStringExtra("com.misaria.naghamat.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.misaria.naghamat.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.misaria.naghamat.extra.AUTOPLAY", false);
		
			download(from, overwrite, autoplay);
		}
		
		else if(action.equals("com.misaria.naghamat.AudioCache.action.DELETE")) {
			
			String from = intent.getStringExtra("com.misaria.naghamat.extra.FROM_URI");
			deleteItem(from);
		}

		return START_NOT_STICKY;
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

}
