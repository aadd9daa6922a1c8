/*
 * Mutable cache record. Its defaults are an empty path, NONE, progress 0 and not flagged.
 */
package com.misaria.naghamat;

final class CacheItem {
	
	String path = "";
	ItemStatus status = ItemStatus.NONE;
	int progress;
	boolean flagged;
	
	static CacheItem empty() {
		return new CacheItem();
	}
	
	boolean isFlagged() {
		return flagged;
	}
	
	ItemStatus getStatus() {
		return status;
	}
}
