/*
 * Told by AudioCacheMap.setStatus whenever an item's status actually changes.
 */
package com.misaria.naghamat;

interface CacheListener {
	
	void onStatusChanged(String path, ItemStatus status);
}
