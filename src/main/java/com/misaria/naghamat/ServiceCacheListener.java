/*
 * Turns each status change of the cache map into a broadcast from AudioCacheService.
 */
package com.misaria.naghamat;

class ServiceCacheListener implements CacheListener {
	
	final AudioCacheService service;
	
	ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}
	
	@Override
	public void onStatusChanged(String path, ItemStatus status) {
		service.broadcastStatusChange(path, status);
	}
}
