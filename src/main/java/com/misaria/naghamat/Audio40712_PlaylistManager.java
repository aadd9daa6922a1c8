/*
 * Loads, expands and saves one shared playlist as background work, and reports each outcome
 * through broadcast intents. Each step also writes a status name to private shared preferences.
 * onHandleIntent dispatches on the intent action: LOAD reads a stored playlist through a store
 * object and checks its age, EXPAND builds a new playlist from four string-array resources through
 * an expander, and SAVE writes the current playlist to a private file. A playlist that loads or
 * expands successfully becomes the static current playlist, which later SAVE and EXPAND requests
 * read. CANCEL is handled in onStartCommand as soon as it arrives: it flags the store and expander
 * and stops the service.
 */
package com.misaria.naghamat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio40712_PlaylistManager extends IntentService {
	// Members
	private volatile E40712_PlaylistStatus		status		= E40712_PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by every load and save, so onDestroy and CANCEL act on the store of the latest
	 * operation.
	 */
	private volatile T40712_PlaylistStore		store;
	private volatile T40712_PlaylistExpander	expander;
	/**
	 * Written by onStartCommand on the main thread and read by the worker thread, hence volatile;
	 * nothing resets it once it is true.
	 */
	private volatile boolean			cancelled;
    /**
     * Static, so it outlives each service instance and is shared with other classes through the
     * accessors below.
     */
    private static  Playlist					currentPlaylist;
    
	// Constructor
	// ---------------------------------------------------------------------------------------
	public Audio40712_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio40712_PlaylistManager");
	}
	
	// Non static methods
	// ---------------------------------------------------------------------------------------
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Marks a pending or running store as CANCELLED unless the status is SAVING, so a save under
	 * way keeps its own state; an expander that is running or done is cancelled either way.
	 */
	@Override
	public void onDestroy() {
		// Set cancelled status operation (except in case of saving)
		if (this.status != E40712_PlaylistStatus.SAVING &&
			this.store != null  &&
			(this.store.state == E40712_Operation.PENDING ||
			 this.store.state == E40712_Operation.RUNNING) ) {
				this.store.state = E40712_Operation.CANCELLED;
		}
		
		// If running or done, cancel the expander
		if (this.expander != null  &&
			(this.expander.isRunning()  ||  this.expander.isDone()) ) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
    /**
     * Runs on the worker thread, one queued intent at a time, so LOAD, EXPAND and SAVE requests
     * never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String	action;
        String	fileName;
        long	maxAgeMilliSeconds;
        Intent	loadedIntent;
        
        // A null intent does nothing.
        if (intent != null) {
        	action = intent.getAction();
	        
	        // Action LOAD
	        if ("com.misaria.naghamat.Audio40712.PlaylistManager.action.LOAD".equals(action)) {
	        	// LOADING is persisted before any work so isLoadingOrExpanding reports it while
	        	// the load runs.
	        	this.setStatus(E40712_PlaylistStatus.LOADING);
	        	
	        	// Get the needed parameters
	        	fileName = intent.getStringExtra("com.misaria.naghamat.PlaylistManager.extra.FILENAME");
	        	// With no MAX_AGE extra, a stored playlist older than one day counts as stale.
	        	maxAgeMilliSeconds = intent.getLongExtra("com.misaria.naghamat.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
	        	
	            Playlist playlist	= null;
	            
	            if ((fileName != null)  &&  !"".equals(fileName)) {
	            	// Load the playlist
		            playlist	= this.loadPlaylist(fileName, maxAgeMilliSeconds);
			        
			        // Cancellation can come from the flag, the store or the expander, and it wins
			        // over any playlist that was loaded.
			        if (this.cancelled  ||
			        		this.store != null  &&  this.store.isCancelled() ||
			        		this.expander != null  &&  this.expander.isCancelled() ) {
			        	this.setStatus(E40712_PlaylistStatus.CANCELLED_LOADING);
			        	this.broadcastError(fileName, null);
		            }
			        else {
			            if (playlist != null) {
			        		// Broadcast the result : loaded playlist
				            loadedIntent = new Intent();
				            loadedIntent.setAction("com.misaria.naghamat.Audio40712.PlaylistManager.broadcast.PLAYLIST_LOADED");
				            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            
				            // Set the playlist as current
				            Audio40712_PlaylistManager.setCurrentPlaylist(playlist);
				            
				            // Add information in the broadcast
				            loadedIntent.putExtra("com.misaria.naghamat.PlaylistManager.extra.FILENAME", fileName);
				            this.sendBroadcast(loadedIntent);
				        }
				        else {
				        	// Broadcast the result : playlist not loaded
				        	loadedIntent = new Intent();
				            // A null playlist leaves the status at NOT_FOUND, STALE or
				            // ERROR_LOADING, or at LOADING if the store ended in error; the STATUS
				            // extra lets receivers tell these apart.
				            loadedIntent.setAction("com.misaria.naghamat.Audio40712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            
				            // Add information in the broadcast
				            loadedIntent.putExtra("com.misaria.naghamat.PlaylistManager.extra.STATUS", this.status.name());
				            loadedIntent.putExtra("com.misaria.naghamat.PlaylistManager.extra.FILENAME", fileName);
				            this.sendBroadcast(loadedIntent);
				        }
			        }
	            }
	            else {
	            	this.setStatus(E40712_PlaylistStatus.ERROR_LOADING);
	            	this.broadcastError(fileName, null);
	            }
	        }
	        
	        // Action EXPAND
	        else if ("com.misaria.naghamat.Audio40712.PlaylistManager.action.EXPAND".equals(action)) {
	        	this.setStatus(E40712_PlaylistStatus.EXPANDING);
	        	// This local variable hides the static field of the same name.
	        	Playlist	playlist, currentPlaylist	= Audio40712_PlaylistManager.getCurrentPlaylist();
	        	int			filesResId, titlesResId, descriptionsResId, trackTypesResId;
	        	String		playlistId		= null;
	        	boolean		saveAfterExpanding	= false;
	        	
	        	if (currentPlaylist != null) {
	        		playlistId = currentPlaylist.getId();
	        	
		        	// Get the expanding parameters
		        	filesResId			= intent.getIntExtra("com.misaria.naghamat.PlaylistManager.extra.FILES_RES_ID",			0); 
		        	// Each missing resource id extra becomes 0; Resources.getStringArray throws
		        	// Resources.NotFoundException for id 0.
		        	titlesResId			= intent.getIntExtra("com.misaria.naghamat.PlaylistManager.extra.TITLES_RES_ID",		0);
		        	descriptionsResId	= intent.getIntExtra("com.misaria.naghamat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",	0);
		        	trackTypesResId		= intent.getIntExtra("com.misaria.naghamat.PlaylistManager.extra.TRACK_TYPES_RES_ID",	0);
		        	fileName			= intent.getStringExtra("com.misaria.naghamat.PlaylistManager.extra.FILENAME");
		        	// A null filename passes this test, but savePlaylist then rejects it and
		        	// reports ERROR_SAVING.
		        	if (!"".equals(fileName))
		        		saveAfterExpanding	= intent.getBooleanExtra("com.misaria.naghamat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		        	
		        	// Load the playlist resources and expand the playlist
		        	if (this.cancelled) {
		        		playlist	= null;
		        		this.setStatus(E40712_PlaylistStatus.CANCELLED_EXPANDING);
		        		// This branch sends its own error broadcast, so the later checks send
		        		// nothing more for a cancelled request.
		        		this.broadcastError(null, currentPlaylist.getId());
		        	}
		        	else if (currentPlaylist != null) {
			        	Resources resources = this.getResources();
			        	if (resources != null) {
				        	// The new expander replaces any earlier one, so onDestroy and CANCEL
				        	// reach the one now building.
				        	this.expander = new T40712_PlaylistExpander(currentPlaylist.getId(), currentPlaylist.getName());
					        
				        	if (this.expander != null) {
					        	String filesArr[]			= resources.getStringArray(filesResId);
					        	String titlesArr[]			= resources.getStringArray(titlesResId);
					        	String descriptionsArr[]	= resources.getStringArray(descriptionsResId);
					        	String trackTypesArr[]		= resources.getStringArray(trackTypesResId);
					        	
					        	playlist = 
					        			this.expander
					        				.setSource(currentPlaylist.getSource())
					        				.setLanguage(currentPlaylist.getLanguage())
					        				.setCategory(currentPlaylist.getCategory())
					        				.setAuthor(currentPlaylist.getAuthor())
					        				.setResources(filesArr, titlesArr, descriptionsArr, trackTypesArr)
					        				.build();
				        	}
					        else playlist = null;
			        	}
			        	else playlist = null;
		        	}
		        	else playlist = null;
		            
			        // A cancelled expander takes precedence over whatever build returned.
			        if (this.expander != null  &&  this.expander.isCancelled()) {
		            	this.setStatus(E40712_PlaylistStatus.CANCELLED_EXPANDING);
		            	this.broadcastError(null, playlistId);
		            }
			        else if (playlist != null) {
			        	this.setStatus(E40712_PlaylistStatus.EXPANDED);
			        	
			        	if (playlist != null) {
			        		// Broadcast the result : expanded playlist
				            loadedIntent = new Intent();
				            loadedIntent.setAction("com.misaria.naghamat.Audio40712.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            
				            // Set the playlist as current
				            Audio40712_PlaylistManager.setCurrentPlaylist(playlist);
				            
				            // Add information in the broadcast
				            loadedIntent.putExtra("com.misaria.naghamat.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
				            this.sendBroadcast(loadedIntent);
				        }
			        	
			        	// The save runs after the EXPANDED broadcast, so the status moves on to
			        	// SAVING and then SAVED or ERROR_SAVING.
			        	if (saveAfterExpanding)
			        		this.savePlaylist(playlist, fileName);	        	
			        }
			        else if (!this.cancelled) {
		            	// Only reached when the cancelled flag is clear; with the flag set, the
		            	// error was already broadcast above.
		            	this.setStatus(E40712_PlaylistStatus.ERROR_EXPANDING);
		            	this.broadcastError(null, playlistId);
		            }
	        	}
	        	else {
	        		// No current playlist to expand
	        		this.setStatus(E40712_PlaylistStatus.ERROR_EXPANDING);
	        		// No playlist exists, so the error carries neither filename nor playlist id.
	        		this.broadcastError(null, null);
	        	}
	        }
	        
	        // Saving the playlist
	        else if ("com.misaria.naghamat.Audio40712.PlaylistManager.action.SAVE".equals(action)) {
	        	this.setStatus(E40712_PlaylistStatus.SAVING);
	        	
	        	fileName = intent.getStringExtra("com.misaria.naghamat.PlaylistManager.extra.FILENAME");
	        	// A null current playlist or an empty filename ends in ERROR_SAVING inside
	        	// savePlaylist.
	        	this.savePlaylist(Audio40712_PlaylistManager.getCurrentPlaylist(), fileName);
	        }
	        
	        // Cancel operation
	        else if ("com.misaria.naghamat.Audio40712.PlaylistManager.action.CANCEL".equals(action)) {
	        	// Cancelling is handled in onStartCommand
	        }
        }
    }
	
	/**
	 * Creates a fresh store for every call and returns a playlist only when the store loaded
	 * without cancellation or error and its timestamp is within the age limit. Otherwise it
	 * returns null, with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING
	 * when the store is cancelled or errored.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSeconds) {
		Playlist	playlist	= null;
		
		// Create the playlist store
    	this.store	= new T40712_PlaylistStore();
    	if (this.store != null) {
    		try {
    			// Taken before the load, so the time spent reading does not add to the age.
    			long now = System.currentTimeMillis();
    			this.store.load(this, fileName);
    			
    			// An error occurred when loading the store
    			if (this.store.isCancelled()  ||  this.store.state == E40712_Operation.ERROR)
    				playlist = null;
    			
    			// Check age
    			else {
    				long age = now - this.store.timestamp;
    				// A maximum of zero or less turns the check off. With the one-day default
    				// (86,400,000 ms) and a timestamp three hours old, age is 10,800,000 and the
    				// playlist is fresh. A timestamp in the future gives a negative age and counts
    				// as stale.
    				if (maxAgeMilliSeconds <= 0  ||  (age >= 0  &&  age <= maxAgeMilliSeconds) ) {
    					playlist = new Playlist(this.store, this);
    					this.setStatus(E40712_PlaylistStatus.FRESH);
    				}
    				else {
    					this.setStatus(E40712_PlaylistStatus.STALE);
    					playlist = null;
    				}
    			}
    		} 
    		catch (FileNotFoundException e) {
            	// The file does not exist, set status of not found
            	this.setStatus(E40712_PlaylistStatus.NOT_FOUND);
            } 
    		catch (IOException e) {
    			// Any IOException other than a missing file ends as ERROR_LOADING.
    			e.printStackTrace();
            	this.setStatus(E40712_PlaylistStatus.ERROR_LOADING);
			}
    	}
    	
		return playlist;
	}
	
	/**
	 * Lets other components read the status last persisted by setStatus; it returns UNKNOWN when
	 * no status was ever written.
	 */
	static E40712_PlaylistStatus readStatus(ContextWrapper wrapper) {
		E40712_PlaylistStatus	status = E40712_PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = wrapper.getSharedPreferences(
    											"com.misaria.naghamat.Audio40712.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null  &&  prefs.contains("STATUS"))
    		status = E40712_PlaylistStatus.valueOf(prefs.getString("STATUS", E40712_PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
    /**
     * Writes the playlist through a new store into an app-private file, then broadcasts
     * PLAYLIST_SAVED. A null playlist, a null or empty filename, or any IOException while writing,
     * flushing or closing ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null  &&  fileName != null  &&  !"".equals(fileName)) {
        	T40712_PlaylistStore store;
        	
        	this.setStatus(E40712_PlaylistStatus.SAVING);
        	
        	// Create the playlist store
        	this.store	= new T40712_PlaylistStore(playlist);
        	store		= this.store;
        	try {
	        	if (store != null) {
	        		// Save
	        		store.state = E40712_Operation.RUNNING;
	        		
	        		DataOutputStream output	= null;
	        		try {
	        			output = new DataOutputStream(new BufferedOutputStream(
	        												this.openFileOutput(fileName, Context.MODE_PRIVATE)) );
	        			store.save(output);
	        			store.state = E40712_Operation.DONE;
	        		}
	        		catch (IOException e) {
	    	           	store.state = E40712_Operation.ERROR;
	    	           	// Rethrown after the store is marked ERROR so the outer catch reports
	    	           	// ERROR_SAVING.
	    	           	throw e;
	    	        }
	    			finally {
	    				if (output != null) {
	    					try {
	    						// The nested finally closes the stream even when the flush fails;
	    						// a failure in either one reaches the outer catch.
	    						output.flush();
							} finally {
								output.close();
							}
	    				}
	    			}
	        		
	    			// Set the status of saved
	    	       	this.setStatus(E40712_PlaylistStatus.SAVED);
	    	       	
	    	       	// Broadcast the result : saved playlist
	    	       	Intent saveIntent = new Intent();
	    	        saveIntent.setAction("com.misaria.naghamat.Audio40712.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	        
	    	        // Add information in the broadcast
	    	        saveIntent.putExtra("com.misaria.naghamat.PlaylistManager.extra.FILENAME", fileName);
	    	        this.sendBroadcast(saveIntent);
	        	}
	        	// Skips the error report at the end of the method on success.
	        	return;
        	}
        	catch (IOException e) {
        		e.printStackTrace();
        	}
        }
        
        // Problem when saving
        this.setStatus(E40712_PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }
    
    /**
     * commit writes synchronously, so the status is in the preferences before the next step runs
     * on the worker thread.
     */
    private void setStatus(E40712_PlaylistStatus status) {
    	this.status = status;
    	
    	SharedPreferences prefs = this.getSharedPreferences("com.misaria.naghamat.Audio40712.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null) {
    		Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("STATUS", status.name());
    			editor.commit();
    		}
    	}
    }
    
    /**
     * STATUS is always sent; FILENAME and PLAYLIST_ID only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
		// Broadcast the result : errored loading, save, or expanding
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.misaria.naghamat.Audio40712.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Add information in the broadcast
        errorIntent.putExtra("com.misaria.naghamat.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null)
        	errorIntent.putExtra("com.misaria.naghamat.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
        	errorIntent.putExtra("com.misaria.naghamat.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.sendBroadcast(errorIntent);
    }
    
    /**
     * Runs on the main thread as each start request arrives, even while the worker is busy, so
     * CANCEL acts at once instead of waiting behind queued work.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.misaria.naghamat.Audio40712.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled	= true;
				
				if (this.store != null)
					this.store.state = E40712_Operation.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();

				this.stopSelf();
			}
		}
		
		// The CANCEL intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

    // Status queries from the stored preferences
    // ---------------------------------------------------------------------------------------
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    	// These queries read the persisted status rather than the field, so they also work from
    	// components that hold no reference to the service.
    	E40712_PlaylistStatus status = Audio40712_PlaylistManager.readStatus(wrapper);
    	return (status == E40712_PlaylistStatus.SAVING  ||
    			status == E40712_PlaylistStatus.EXPANDING );
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    	E40712_PlaylistStatus status = Audio40712_PlaylistManager.readStatus(wrapper);
    	return (status == E40712_PlaylistStatus.LOADING  ||
    			status == E40712_PlaylistStatus.EXPANDING );
    }
    
    static boolean isExpanding(ContextWrapper wrapper) {
    	E40712_PlaylistStatus status = Audio40712_PlaylistManager.readStatus(wrapper);
    	return (status == E40712_PlaylistStatus.EXPANDING );
    }
    
    // Current playlist accessors
    // ---------------------------------------------------------------------------------------
    static Playlist getCurrentPlaylist() {
		return Audio40712_PlaylistManager.currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		// Written from the worker thread without synchronization and without volatile.
		Audio40712_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
}
