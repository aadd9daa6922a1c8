/*
 * Keeps, for each remote URI, the local file path, download status, progress and flag. The index
 * travels to other components as a Parcel and to disk as a DataOutputStream. Setters create an
 * item on first use through track, while getters return defaults for untracked URIs without adding
 * them. Only a status that differs from the stored one reaches the listener. write and read must
 * agree on the field order: key, path, status name, progress, flag.
 */
package com.misaria.naghamat;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

// The cache index: one CacheItem per remote URI. Its methods are synchronized because
// CacheSyncTask and AudioCacheSaver use it off the main thread.
public class AudioCacheMap implements CacheStore, Parcelable {
	
	public static final AudioCacheMap EMPTY = new AudioCacheMap();
	
	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	
	private CacheListener listener;
	
	public AudioCacheMap() {
	}
	
	// The item of path, tracked from now on
	private CacheItem track(String path) {
		
		// track is not synchronized itself. Its synchronized callers hold the map's lock, and read
		// and createFromParcel call it on a new map that no other thread holds yet.
		CacheItem item = items.get(path);
		
		if(item == null) {
			item = new CacheItem();
			items.put(path, item);
		}
		
		return item;
	}

	@Override
	public synchronized CacheItem getItem(String path) {
		
		CacheItem item = items.get(path);
		
		if(item != null)
			return item;
		
		// A fresh item on each call, so changes made to it are never kept in the map.
		return CacheItem.empty();
	}

	@Override
	public String getCacheDirectory() {
		// The app's folder on external storage; createPath puts every local file under it.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.misaria.naghamat/cache";
	}

	@Override
	public synchronized void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized void setProgress(String path, int progress) {
		track(path).progress = progress;
	}

	@Override
	public synchronized void setProgressStatus(String path, int progress, ItemStatus status) {
		// Progress is stored before the status, so a listener that reads the item when the status
		// changes already finds the new progress.
		setProgress(path, progress);
		setStatus(path, status);
	}

	@Override
	public synchronized void setStatus(String path, ItemStatus status) {
		
		CacheItem item = track(path);
		
		// Setting the same status again changes nothing and calls no listener, so a repeated
		// status is never reported twice.
		if(item.status == status)
			return;
		
		item.status = status;
		
		// The listener runs while this map's lock is held.
		if(listener != null)
			listener.onStatusChanged(path, status);
	}

	@Override
	public synchronized void setPath(String from, String to) {
		track(from).path = to;
	}

	@Override
	public synchronized void setFlagged(String path, boolean flagged) {
		track(path).flagged = flagged;
	}

	@Override
	public synchronized boolean isTracked(String path) {
		return items.containsKey(path);
	}

	@Override
	public synchronized boolean isCached(String path) {
		
		CacheItem item = items.get(path);
		
		// Cached means the item has a non-empty local path; an item that is only tracked, with its
		// default path, is not cached.
		return item != null && item.path != null && item.path.length() > 0;
	}

	@Override
	public synchronized ItemStatus getStatus(String path) {
		
		CacheItem item = items.get(path);
		
		if(item != null)
			return item.status;
		
		return ItemStatus.NONE;
	}

	@Override
	public synchronized String getPath(String from) {
		
		CacheItem item = items.get(from);
		
		if(item != null && item.path != null)
			return item.path;
		
		// Untracked URIs and items with a null path both give an empty string.
		return "";
	}

	// The hash of the URI keeps apart files of the same name; the last path segment keeps the extension
	@Override
	public String getLocalName(String from) {
		
		String name = from.substring(from.lastIndexOf('/') + 1);
		
		int query = name.indexOf('?');
		if(query >= 0)
			name = name.substring(0, query);
		
		// The hash goes first, in hex; a negative hashCode prints as its eight-digit
		// two's-complement form. Characters other than letters, digits, dot, underscore and hyphen
		// become underscores.
		return Integer.toHexString(from.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	@Override
	public String createPath(String from) {
		return getCacheDirectory() + "/" + getLocalName(from);
	}
	
	// FILE (AudioCacheSaver, AudioCacheLoader)
	
	synchronized void write(DataOutputStream out) throws IOException {
		
		// The count comes first, so read knows how many records follow.
		out.writeInt(items.size());
		
		for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
			
			CacheItem item = entry.getValue();
			
			out.writeUTF(entry.getKey());
			// writeUTF rejects null, so a null path is stored as an empty string and comes back
			// empty, not null.
			out.writeUTF(item.path == null ? "" : item.path);
			out.writeUTF(item.status.name());
			out.writeInt(item.progress);
			out.writeBoolean(item.flagged);
		}
	}
	
	static AudioCacheMap read(DataInputStream in) throws IOException {
		
		AudioCacheMap map = new AudioCacheMap();
		
		int size = in.readInt();
		
		for(int i = 0; i < size; i++) {
			
			// Keys go through track, so if a key repeats in the stream only its last record is
			// kept.
			CacheItem item = map.track(in.readUTF());
			
			item.path = in.readUTF();
			// Status is stored by name, so renaming an ItemStatus constant makes files saved
			// before the rename unreadable.
			item.status = ItemStatus.valueOf(in.readUTF());
			item.progress = in.readInt();
			item.flagged = in.readBoolean();
		}
		
		return map;
	}
	
	// PARCELABLE
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags) {
		
		dest.writeInt(items.size());
		
		for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
			
			CacheItem item = entry.getValue();
			
			dest.writeString(entry.getKey());
			// writeString accepts null, so unlike write, a null path survives the parcel as null.
			dest.writeString(item.path);
			dest.writeString(item.status.name());
			dest.writeInt(item.progress);
			// The flag travels as an int, 1 or 0, and createFromParcel reads any non-zero value as
			// true.
			dest.writeInt(item.flagged ? 1 : 0);
		}
	}
	
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			
			AudioCacheMap map = new AudioCacheMap();
			
			int size = source.readInt();
			
			for(int i = 0; i < size; i++) {
				
				CacheItem item = map.track(source.readString());
				
				item.path = source.readString();
				item.status = ItemStatus.valueOf(source.readString());
				item.progress = source.readInt();
				item.flagged = source.readInt() != 0;
			}
			
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
