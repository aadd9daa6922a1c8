/*
 * Cache and playback states of a track; AudioCacheMap stores them by name.
 */
package com.misaria.naghamat;

enum ItemStatus {
	NONE,
	QUEUED,
	DOWNLOADING,
	DOWNLOADED,
	READY,
	CANCELLED,
	ERROR,
	PLAYING,
	STREAMING,
	PAUSED,
	STOPPED
}
