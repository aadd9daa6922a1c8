package com.misaria.naghamat;

// After a load, the loaded map's changes reach the service through its loader receiver
final class LoadedCacheListener extends ServiceCacheListener {
	
	LoadedCacheListener(AudioCacheLoaderReceiver receiver) {
		super(receiver.service);
	}
}
