/*
 * Turns four parallel string arrays into a Playlist of AudioItems, one item per index, carrying
 * the id and name given at construction and the source, language, category and author set through
 * the chained setters. The setters, setResources above all, must run before build(), which reads
 * the fields as they stand. build() works on the calling thread, while cancel() may change the
 * shared volatile state from another thread. The status methods read that same state.
 */
package com.misaria.naghamat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class T40712_PlaylistExpander {
	// Members
	private volatile E40712_Operation	state	= E40712_Operation.PENDING;
	private final String				id;
	private final String				name;
	private PlaylistSource				source;
	private String						language, category, author;
	private String						files[], titles[], descriptions[], trackTypes[];
	
	// Constructor
	// ---------------------------------------------------------------------------------------
	public T40712_PlaylistExpander(String id, String name) {
		this.id		= id;
		this.name	= name;
	}
	
	// Builder methods
	// ---------------------------------------------------------------------------------------
	T40712_PlaylistExpander setSource(PlaylistSource source) {
		this.source = source;
		return this;
	}
	
	T40712_PlaylistExpander setLanguage(String language) {
		this.language = language;
		return this;
	}
	
	T40712_PlaylistExpander setCategory(String category) {
		this.category = category;
		return this;
	}
	
	T40712_PlaylistExpander setAuthor(String author) {
		this.author = author;
		return this;
	}
	
	T40712_PlaylistExpander setResources(String files[], String titles[], String descriptions[], String trackTypes[]) {
		this.files			= files;
		this.titles			= titles;
		this.descriptions	= descriptions;
		this.trackTypes		= trackTypes;
		return this;
	}
	
	// Builds one item from each line of the parallel arrays; null when they don't match
	// or when cancelled
	Playlist build() {
		// Locked so a cancel that came before build() is not replaced by RUNNING; build() then
		// returns null at the first item or, with empty arrays, at the final check.
		synchronized (this) {
			if (this.state != E40712_Operation.CANCELLED)
				this.state = E40712_Operation.RUNNING;
		}
		
		// All four arrays must exist and share one length: files of 3 with titles of 2 ends in
		// ERROR and null. Empty arrays pass and give an empty playlist.
		if (this.files == null  ||  this.titles == null  ||  this.descriptions == null  ||  this.trackTypes == null  ||
			this.titles.length != this.files.length  ||
			this.descriptions.length != this.files.length  ||
			this.trackTypes.length != this.files.length) {
			this.state = E40712_Operation.ERROR;
			return null;
		}
		
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (int i = 0; i < this.files.length; i++) {
			// Checked once per item, so a cancel stops the loop early.
			if (this.state == E40712_Operation.CANCELLED)
				return null;
			
			TrackType type;
			try {
				// Trimmed and upper-cased with a fixed locale, so " stream " gives STREAM whatever
				// the device language; any other text ends the build in ERROR.
				type = TrackType.valueOf(this.trackTypes[i].trim().toUpperCase(Locale.US));
			}
			catch (IllegalArgumentException e) {
				this.state = E40712_Operation.ERROR;
				return null;
			}
			items.add(new AudioItem(this.files[i], this.titles[i], this.descriptions[i], type));
		}
		
		// The check and the set happen under the lock that cancel() takes, so a cancel can't land
		// between them and be replaced by DONE.
		synchronized (this) {
			if (this.state == E40712_Operation.CANCELLED)
				return null;
			this.state = E40712_Operation.DONE;
		}
		// A built playlist always starts with repeat off and sequential order.
		return new Playlist(this.id, this.name, this.source, this.language, this.category, this.author,
							items, RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
	}
	
	// Status
	// ---------------------------------------------------------------------------------------
	boolean isRunning() {
		return this.state == E40712_Operation.RUNNING;
	}
	
	boolean isDone() {
		return this.state == E40712_Operation.DONE;
	}
	
	boolean isCancelled() {
		return this.state == E40712_Operation.CANCELLED;
	}
	
	// May be called from another thread while build() runs
	synchronized void cancel() {
		this.state = E40712_Operation.CANCELLED;
	}
}
