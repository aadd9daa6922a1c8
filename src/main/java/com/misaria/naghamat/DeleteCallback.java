package com.misaria.naghamat;

// Run by DeleteFileTask once the cached file of uri is deleted
final class DeleteCallback implements Runnable {
	
	final AudioCacheService service;
	final String uri;
	final String path;
	
	DeleteCallback(AudioCacheService service, String uri, String path) {
		this.service = service;
		this.uri = uri;
		this.path = path;
	}
	
	@Override
	public void run() {
		
		service.setFlagged(uri, false);
		service.setStatus(uri, ItemStatus.READY);
		
		service.broadcastDeleted(uri, path);
	}
}
