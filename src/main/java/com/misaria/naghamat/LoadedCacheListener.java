package com.misaria.naghamat;

final class LoadedCacheListener implements CacheListener {
	
	final AudioCacheLoaderReceiver receiver;
	
	LoadedCacheListener(AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}
	
	@Override
	public void onStatusChanged(String path, ItemStatus status) {
		receiver.service.broadcastStatusChange(path, status);
	}
}
