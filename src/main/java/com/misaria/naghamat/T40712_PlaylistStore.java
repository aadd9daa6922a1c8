/*
 * Saves a Playlist to a stream as one UTF-8 JSON object and reads such an object back from an
 * app-private file into package-visible fields. save() needs the Playlist given to the
 * constructor. load() fills timestamp, id, name, source, language, category, author, the two modes
 * and items, for use on an instance made with the no-argument constructor. load() records its
 * progress in the volatile state, which other code in the package may set to CANCELLED to stop the
 * item loop.
 */
package com.misaria.naghamat;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class T40712_PlaylistStore {
	// Members
	volatile E40712_Operation	state		= E40712_Operation.PENDING;
	/**
	 * Milliseconds at which save() ran, read back by load().
	 */
	long						timestamp;
	String						id, name, language, category, author;
	PlaylistSource				source;
	RepeatMode					repeatMode;
	ShuffleMode					shuffleMode;
	List<AudioItem>				items;
	private Playlist			playlist;
	
	// Constructors
	// ---------------------------------------------------------------------------------------
	public T40712_PlaylistStore() {
	}
	
	public T40712_PlaylistStore(Playlist playlist) {
		this.playlist = playlist;
	}
	
	// Non static methods
	// ---------------------------------------------------------------------------------------
	boolean isCancelled() {
		return this.state == E40712_Operation.CANCELLED;
	}
	
	// Writes the playlist as JSON, stamped with the time of saving
	void save(DataOutputStream output) throws IOException {
		try {
			JSONObject json = new JSONObject();
			// Stamped with the time of saving, not taken from the playlist.
			json.put("timestamp", System.currentTimeMillis());
			json.put("id", this.playlist.getId());
			json.put("name", this.playlist.getName());
			// org.json removes a key whose value is null, so a playlist with no source is saved
			// without a source key, which load() reads back as null.
			json.put("source", this.playlist.getSource());
			json.put("language", this.playlist.getLanguage());
			json.put("category", this.playlist.getCategory());
			json.put("author", this.playlist.getAuthor());
			// Enum values are written as text; load() rebuilds them with valueOf, so that text
			// must be the constant's name.
			json.put("repeatMode", this.playlist.getRepeatMode());
			json.put("shuffleMode", this.playlist.getShuffleMode());
			
			JSONArray items = new JSONArray();
			for (int i = 0; i < this.playlist.size(); i++) {
				AudioItem item = this.playlist.getItem(i);
				JSONObject itemJson = new JSONObject();
				itemJson.put("path", item.getPath());
				itemJson.put("title", item.getTitle());
				itemJson.put("description", item.getDescription());
				itemJson.put("type", item.getTrackType());
				itemJson.put("album", item.getAlbum());
				itemJson.put("artist", item.getArtist());
				itemJson.put("year", item.getYear());
				items.put(itemJson);
			}
			json.put("items", items);
			// Raw bytes with no length prefix; load() reads the file to its end, so one file holds
			// one playlist.
			output.write(json.toString().getBytes("UTF-8"));
		}
		catch (JSONException e) {
			throw new IOException(e);
		}
	}
	
	// Reads a saved playlist; FileNotFoundException when there is none
	void load(Context context, String fileName) throws IOException {
		this.state = E40712_Operation.RUNNING;
		
		// The whole file is gathered before decoding, so a UTF-8 character split across two
		// 4096-byte reads still decodes.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		FileInputStream input = null;
		try {
			input = context.openFileInput(fileName);
			byte buffer[] = new byte[4096];
			int count;
			while ((count = input.read(buffer)) != -1)
				bytes.write(buffer, 0, count);
		}
		catch (IOException e) {
			this.state = E40712_Operation.ERROR;
			throw e;
		}
		finally {
			// Closed after success and after failure alike.
			if (input != null)
				input.close();
		}
		
		try {
			JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			this.timestamp		= json.getLong("timestamp");
			this.id				= json.getString("id");
			this.name			= json.getString("name");
			// source is optional, and text that names no constant throws IllegalArgumentException,
			// caught below; language, category and author become null when absent.
			this.source			= json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
			this.language		= json.optString("language", null);
			this.category		= json.optString("category", null);
			this.author			= json.optString("author", null);
			this.repeatMode		= RepeatMode.valueOf(json.getString("repeatMode"));
			this.shuffleMode	= ShuffleMode.valueOf(json.getString("shuffleMode"));
			
			JSONArray itemsJson = json.getJSONArray("items");
			this.items = new ArrayList<AudioItem>();
			// Stops early once state is CANCELLED, leaving the items read so far in items.
			for (int i = 0; i < itemsJson.length()  &&  this.state != E40712_Operation.CANCELLED; i++) {
				JSONObject itemJson = itemsJson.getJSONObject(i);
				AudioItem item = new AudioItem(itemJson.getString("path"), itemJson.getString("title"),
												itemJson.getString("description"), TrackType.valueOf(itemJson.getString("type")));
				item.album	= itemJson.getString("album");
				item.artist	= itemJson.getString("artist");
				item.year	= itemJson.getString("year");
				this.items.add(item);
			}
		}
		catch (JSONException e) {
			// Bad JSON and unknown enum names both mark ERROR and surface as IOException, the one
			// checked exception load() declares.
			this.state = E40712_Operation.ERROR;
			throw new IOException(e);
		}
		catch (IllegalArgumentException e) {
			this.state = E40712_Operation.ERROR;
			throw new IOException(e);
		}
		
		// Only a run still RUNNING becomes DONE; a CANCELLED state is kept.
		if (this.state == E40712_Operation.RUNNING)
			this.state = E40712_Operation.DONE;
	}
}
