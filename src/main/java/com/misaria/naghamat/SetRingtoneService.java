/*
 * Makes an app track the device's ringtone, notification or alarm sound on a worker thread.
 * Afterwards it broadcasts RINGTONE_SET or ERROR, along with the sound type, so the screen can
 * report the result. The item, its asset folder and the type arrive as extras. setAsSound copies
 * the audio into the type's public directory, registers it in the media store and sets it as the
 * default. Any IOException or SecurityException it throws becomes the ERROR reply.
 */
package com.misaria.naghamat;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

public class SetRingtoneService extends IntentService {
	// Constructor
	// ---------------------------------------------------------------------------------------
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	// Non static methods
	// ---------------------------------------------------------------------------------------
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent carries nothing to set, so no reply is sent.
		if (intent == null)
			return;

		AudioItem	item	= intent.getParcelableExtra("com.misaria.naghamat.SetRingtoneService.AUDIO_ITEM");
		String		folder	= intent.getStringExtra("com.misaria.naghamat.SetRingtoneService.AUDIO_FOLDER");
		// The type is a RingtoneManager TYPE_ constant. When absent it is 0, which matches none of
		// them, so setAsSound rejects it.
		int			type	= intent.getIntExtra("com.misaria.naghamat.SetRingtoneService.RINGTONE_TYPE", 0);
		Intent		result	= new Intent();

		try {
			this.setAsSound(item, folder, type);
			result.setAction("com.misaria.naghamat.SetRingtoneService.RINGTONE_SET");
		}
		catch (IOException | SecurityException e) {
			result.setAction("com.misaria.naghamat.SetRingtoneService.ERROR");
		}

		// The category and type are added after either outcome, so the receiver can name the sound
		// in both messages.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.misaria.naghamat.SetRingtoneService.RINGTONE_TYPE", type);
		this.sendBroadcast(result);
	}

	/**
	 * Copies the item's asset or remote file to the type's public directory, adds it to the media store
	 * and makes it the type's default sound
	 */
	private void setAsSound(AudioItem item, String folder, int type) throws IOException {
		String	directoryType;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				directoryType	= Environment.DIRECTORY_RINGTONES;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				directoryType	= Environment.DIRECTORY_NOTIFICATIONS;
				break;
			case RingtoneManager.TYPE_ALARM:
				directoryType	= Environment.DIRECTORY_ALARMS;
				break;
			default:
				// An unknown type travels the same IOException path as a failed copy, so the
				// caller replies with ERROR.
				throw new IOException("Invalid type: " + type);
		}

		// Copy the asset
		File directory = Environment.getExternalStoragePublicDirectory(directoryType);
		directory.mkdirs();
		// Only the last path segment names the copy; sounds/bell.mp3 becomes bell.mp3, and a file
		// of that name already in the directory is overwritten.
		File file = new File(directory, new File(item.getPath()).getName());

		// Assets are opened under the playlist's folder; any other track is fetched by treating
		// its path as a URL.
		InputStream in = item.isAsset() ? this.getAssets().open(folder + "/" + item.getPath())
				: new URL(item.getPath()).openStream();
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				// Copies up to 8192 bytes at a time until read returns -1 at the end of the
				// stream.
				while ((count = in.read(buffer)) != -1)
					out.write(buffer, 0, count);
			}
			finally {
				out.close();
			}
		}
		finally {
			// Both streams close even when the copy throws; the output is closed before the input.
			in.close();
		}

		// Add it to the media store, replacing an earlier entry of the same file
		String path = file.getAbsolutePath();
		String name = file.getName();
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		// Exactly one of the three sound flags is true, and it matches the type that chose the
		// directory.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		ContentResolver resolver = this.getContentResolver();
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		// Rows with the same file path are removed first, so setting the same track again leaves
		// one media store entry.
		resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		Uri uri = resolver.insert(contentUri, values);
		// insert returns null when the provider refuses the row, and that becomes an ERROR reply.
		if (uri == null)
			throw new IOException("Unable to add " + path + " to the media store");

		// Make it the default sound
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
	}
}
