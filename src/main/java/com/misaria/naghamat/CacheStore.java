/*
 * Operations on the cache index that AudioCacheMap implements. They cover getters and setters for
 * each URI's path, status, progress and flag, and the mapping from a remote URI to a local file
 * name and path.
 */
package com.misaria.naghamat;

interface CacheStore {
	
	CacheItem getItem(String path);
	
	String getCacheDirectory();
	
	void setListener(CacheListener listener);
	
	void setProgress(String path, int progress);
	
	void setProgressStatus(String path, int progress, ItemStatus status);
	
	void setStatus(String path, ItemStatus status);
	
	void setPath(String from, String to);
	
	void setFlagged(String path, boolean flagged);
	
	boolean isTracked(String path);
	
	boolean isCached(String path);
	
	ItemStatus getStatus(String path);
	
	String getPath(String from);
	
	String getLocalName(String from);
	
	String createPath(String from);
}
