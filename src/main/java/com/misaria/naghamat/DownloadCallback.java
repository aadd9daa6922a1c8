/*
 * Runs the wrapped Runnable, unchanged, each time it is itself run.
 */
package com.misaria.naghamat;

final class DownloadCallback implements Runnable {
	
	final Runnable task;
	
	DownloadCallback(Runnable task) {
		this.task = task;
	}
	
	@Override
	public void run() {
		task.run();
	}
}
