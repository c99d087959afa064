package com.draderen.michaellearnstorockofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

//----------------------------------------------------------------------------
/**
* Loads, expands and saves playlist files in the background. Results are
* sent as local broadcasts: PLAYLIST_LOADED or PLAYLIST_NOT_LOADED after
* loading, PLAYLIST_EXPANDED after expanding, PLAYLIST_SAVED after saving,
* and ERROR whenever an operation fails or is cancelled. The current status
* is also kept in shared preferences so that other components can query it.
*
* A loaded playlist is stale once it is older than the maximum age given
* with the LOAD action; a maximum age of 0 or less disables expiry.
*/
public class Audio471013_PlaylistManager extends IntentService {

    // -------------------------------------------------------------------------
    /**
     * Creates a new Intent to load a playlist file that never expires.
     * @param context used by the IntentService constructor.
     * @param filename the file to load.
     * @return an intent that is ready to be sent to the PlaylistManager.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // A maximum age of 0 disables expiry. Without this extra, onHandleIntent falls back to one
        // day.
        final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Audio471013_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // -------------------------------------------------------------------------
    /**
     * Loads the playlist from the given file, returns null if not loaded. This method
     * must be called from within the IntentService and from a background thread.
     * @param filename the source file
     * @param maxAgeMillis time after which the playlist expires.
     * @return a Playlist object, or null if the playlist could not be loaded.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        
    	// local variable(s)
        Playlist    p;
        
        // initialize the return value
        
        p = null;
        
        // if there is an object that can handle the file ...
    	
        if ((loader = new Playlist.PlaylistFile()) != null) {
        
        	// The time is read before loading, so the age is measured from when the request
        	// started.
        	try {
	            
        		// load from file
                
        		final long now = System.currentTimeMillis();
                loader.load(this, filename);
   
                // do not process on cancellation or if not done loading
                    
                if (loader.isCancelled() || loader.hasFailed()) {
                    // A cancellation is reported by the caller; content that is not a playlist
                    // is an error.
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return p;
                }
                    
                // check that the load date is valid
                final long age = (now - loader.timestamp);
                    
                // if the load date has expiry mode on and the load date is
                // older than the maxAge ...
                    
                if (    (maxAgeMillis > 0)
                     && ((age < 0) || (age > maxAgeMillis))) {
                	
                    // mark this file as stale

                    setStatus(PlaylistStatus.STALE);
                } else {
    	
                    // create a new playlist using the data from the playlist file
                    
                    p = loader.toPlaylist(Audio471013_PlaylistManager.this);
                        
                    // mark this file as fresh
                    
                    setStatus(PlaylistStatus.FRESH);

                    // update the service with the new playlist
                    
                    AudioService.onPlaylistLoaded(p);
                }
                    
                
            } catch (FileNotFoundException fnf) {
                
                // mark this file as not found

                setStatus(PlaylistStatus.NOT_FOUND);
                    
            } catch (IOException io) {
                
                // mark this file as unable to load

            	io.printStackTrace();
                // FileNotFoundException is a subclass of IOException, so its catch must stay first
                // to be reported as NOT_FOUND.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        // return the playlist
        
    	return p;
    } // loadPlaylist
    
    // -------------------------------------------------------------------------
    /**
     * Returns the saved status of the PlaylistManager, or PlaylistStatus.UNKNOWN
     * if no status has been saved.
     * @title  Get PlaylistStatus of the PlaylistManager
     * @param  c the context used to read the saved preferences.
     * @return the saved status.
     */
    static PlaylistStatus getStatus(final ContextWrapper c) {
        
    	// local variable(s)
    	
    	PlaylistStatus s;            // playlist status
    	// getSharedPreferences
    	SharedPreferences p;         // saved preferences
    	
    	// initialize the return value
    	
    	s = PlaylistStatus.UNKNOWN;
    	
    	// get the saved preferences
    	
    	p = c.getSharedPreferences(STATS_PREFS, Context.MODE_PRIVATE);
    	
    	// Stored names must remain PlaylistStatus constants; valueOf throws
    	// IllegalArgumentException for any other string.
    	if ((p != null) && p.contains(STATUS_KEY)) { 
    		s  = PlaylistStatus.valueOf(p.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    	}
        return s;
    } // getStatus
    
    // -------------------------------------------------------------------------
    /**
     * Prefix of the service's actions and broadcasts.
     * @title Get the Action Prefix
     * @return String object.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    } // getActionPrefix
    
    // -------------------------------------------------------------------------
    /**
     * Sets the current playlist.
     * @title Set the Current Playlist
     * @param p a Playlist object.
     */
    static void setCurrentPlaylist(final Playlist p) {
    	// Static, so the playlist is shared by every service instance and by callers outside the
    	// service.
    	currentPlaylist = p;
    } // setCurrentPlaylist

    // -------------------------------------------------------------------------
    /**
     * Default constructor. 
     */
    public Audio471013_PlaylistManager() {
        // IntentService handles queued intents one at a time on a worker thread with this name.
        super("Audio471013_PlaylistManager");
        status  = PlaylistStatus.UNKNOWN;
    }
    
    // -------------------------------------------------------------------------
    /**
     * Save the given playlist to file.
     * @param p the playlist to save to file.
     * @param filename the filename to save to.
     */
    private void savePlaylist(final Playlist p, final String filename) {

    	// local variable(s)
    	Intent i;             // intent for broadcasts
    	
    	// if there is an invalid playlist spec ...
    	
    	if ((p == null) || (filename == null) || ("".equals((filename)))) {
    		
    		// mark the error status and send an error message
	
	        setStatus(PlaylistStatus.ERROR_SAVING);
	        // The status is set first because broadcastError copies the current status into the
	        // broadcast. A null filename is left out of the extras.
	        broadcastError(filename, null);
    	} else {
    		
    		// mark the save process in progress
    		
    		setStatus(PlaylistStatus.SAVING);

    		// create a new playlist file
    		
	        loader = new Playlist.PlaylistFile(p);
			// The new loader replaces any previous one, so onDestroy and cancel act on this save
			// from now on.
			if (loader == null) {
			    return;
			}

	        // request that the playlist be saved
				try {
					// SAVED is set only when save returns without an IOException.
					loader.save(this, filename);
	
					// mark the save complete
					setStatus(PlaylistStatus.SAVED);
	            	
	            	// send the message
	            	
	            	i = new Intent();
	                i.setAction(PLAYLIST_SAVED_BROADCAST_ACTION); 
	                i.addCategory(Intent.CATEGORY_DEFAULT);
	                i.putExtra(EXTRA_FILENAME, filename);
	                broadcastManager.sendBroadcast(i);
	               
					
				} catch (IOException io) {
	                io.printStackTrace();
	                
	                // mark the error status and send an error message
	
	                setStatus(PlaylistStatus.ERROR_SAVING);
	                // Status is set before broadcastError for the same reason as above.
	                broadcastError(filename, null);
			}
    	}
    } // savePlaylist
    
    // -------------------------------------------------------------------------
    /**
     * Sets the playlist manager status.
     * @title Set the Playlist Manager Status
     * @param newStatus the status to set.
     */
    private void setStatus(final PlaylistStatus newStatus) {
    	SharedPreferences p;         // saved preferences
    	SharedPreferences.Editor e;  // editor
    	
    	// set the global status for current instance
    	
    	status = newStatus;
    	
    	// save the status so that other components can read it

    	p = getSharedPreferences(STATS_PREFS, Context.MODE_PRIVATE);
    	
    	if (p != null) {
    		// The status is stored by name so any component can read it with getStatus, even after
    		// this instance is gone.
    		e  = p.edit();
    		
    		// store the status name
    		
    		if (e != null) {
    			e.putString(STATUS_KEY, newStatus.name());
        		// commit writes synchronously, so the stored status is current before any
        		// broadcast that follows.
        		e.commit();
        	}
    	}
    } // setStatus
    
    // -------------------------------------------------------------------------
    /**
     * Broadcast any errors encountered.
     * @param filename the filename intended only for loading and saving.
     * @param playlistID the playlistID intended only for expanding tracks.
     */
    private void broadcastError(final String filename, final String playlistID) {

    	// local variable(s)
    	Intent i;             // intent for broadcasts
    	
    	// send the error message
    	
    	i = new Intent();
        // Reads the status field, so every caller must call setStatus before this.
        i.setAction(PLAYLIST_ERROR_BROADCAST_ACTION); 
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        // Only non-null identifiers are added, so receivers must allow either extra to be absent.
        if (filename != null) {
        	i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
        	i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(i);
    } // broadcastError
    
    // -------------------------------------------------------------------------
    /**
     * Returns the current playlist or null if there is none.
     * @return a Playlist object or null;
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    // -------------------------------------------------------------------------
    /**
     * Returns true if this service is expanding tracks.
     * @param c Context required
     * @return true if tracks are expanding; false otherwise.
     */
    static boolean isExpanding(final ContextWrapper c) {
    	// These checks read the stored status, not this instance's field. A status left by an
    	// ended process stays until the next setStatus.
    	return (getStatus(c) == PlaylistStatus.EXPANDING);
    }
    
    // -------------------------------------------------------------------------
    /**
     * Returns true if this service is loading or expanding tracks.
     * @param c Context required
     * @return true if loading or expanding; false otherwise.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper c) {
        
        // local variable(s)
        PlaylistStatus status;
        
        status = getStatus(c);
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    // -------------------------------------------------------------------------
    /**
     * Returns true if this service is saving or expanding tracks.
     * @param c Context required
     * @return true if saving or expanding; false otherwise.
     */
    static boolean isSavingOrExpanding(final ContextWrapper c) {

        // local variable(s)
        PlaylistStatus status;
        
        status = getStatus(c);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    // -------------------------------------------------------------------------
    /**
     * Initialize the local broadcast manager.
     */
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast manager is only available after onCreate. All uses are in onHandleIntent,
		// which runs after it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    // -------------------------------------------------------------------------
    /**
     * Stops any loading or expanding still in progress.
     */
	@Override
	public void onDestroy() {
		// A save in progress is never cancelled here, only loading or parsing.
		if (    (status != PlaylistStatus.SAVING)
             && (loader != null)
             && (loader.isPending() || loader.isRunning())) {
	            
    		loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
	    }
	    if (    (expander != null)
             && (expander.isRunning() || expander.isPending())) {
	            
	        expander.cancel();
	    }
        super.onDestroy();
    }
    
    // -------------------------------------------------------------------------
    /**
     * Called when a new intent is added to the queue.
     * @param intent the intent the queue processes.
     */
	@Override
    protected void onHandleIntent(final Intent intent) {
		
		// local variable(s)
		String action;        // action
		String filename;      // file to load
		long maxAge;          // the maximum age of a file until considered stale
		Playlist p;           // the playlist
		Intent i;             // intent for broadcasts
		
		// A null intent carries no action, so there is nothing to do.
		if (intent == null) {
			return;
		}
		
		// initialize working variables
		
		action = intent.getAction();
		
		// if a playlist file is to be loaded ...
		
		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			
			// mark the load process in progress
			
			setStatus(PlaylistStatus.LOADING);
			
			// initialize the parameters (default maximum age: one day)
			
			filename = intent.getStringExtra(EXTRA_FILENAME);
        	// One day, used only when the extra is absent.
        	maxAge   = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
        			                       DateUtils.DAY_IN_MILLIS);
        	
        	// if the parameters are invalid ...
        	
        	if (    (filename == null)
		         || ("".equals(filename))) {
        		
        		// mark the error status and send an error message

                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
        	} else {
        		p = loadPlaylist(filename, maxAge);
	    		// Cancellation wins even if a playlist was returned, and it is also checked
	    		// through the expander.
	    		if (    cancelled
	    		     || ((loader != null) && loader.isCancelled())
	    		     || ((expander != null) && expander.isCancelled())) {

	    			// mark the status as cancelled on loading
	    			
	    			setStatus(PlaylistStatus.CANCELLED_LOADING);

	                // send a cancellation message
	                
	                broadcastError(filename, null);
	    		} else if (p != null) {
	    			if (p != null) {
	    			
	    				// send the results on success

	    				i = new Intent();
	    				i.setAction(PLAYLIST_LOADED_BROADCAST_ACTION); 
	    				i.addCategory(Intent.CATEGORY_DEFAULT);

	    				// currentPlaylist is set before the broadcast so receivers calling
	    				// getCurrentPlaylist see the new playlist.
	    				currentPlaylist = p;
	    				i.putExtra(EXTRA_FILENAME, filename);
	    				i.putExtra(EXTRA_PLAYLIST_ID, p.id);
	    				broadcastManager.sendBroadcast(i);
	    			}
	    		} else {
	    			
	    			// send the results on failure
	    			
	    			i = new Intent();
	    			i.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION); 
	    			i.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
	    			broadcastManager.sendBroadcast(i);
	    		}	
			}
			
		} else if (ACTION_EXPAND_TRACKS.equals(action)) {
			
			// mark the playlist expanding process in progress
			
			setStatus(PlaylistStatus.EXPANDING);
			
			// work with the playlist that is current at this point
			
			final Playlist current = currentPlaylist;
			
			// if there is no playlist to expand ...
			
			if (current == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// Captured up front so error broadcasts name the playlist that was being expanded.
			final String playlistID       = current.id;
			
			// local variable(s)
			final int filesResId               = intent.getIntExtra(
					EXTRA_FILES_RES_ID, 0);
			final int titlesResId              = intent.getIntExtra(
					EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId        = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId          = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			
			// initialize working variables
			
		    Playlist                 pp           = null;
		    String[]                 aTracks      = null;
		    String[]                 aTitles      = null;
		    String[]                 aDescs       = null;
		    String[]                 aTypes       = null;
        	filename                              = intent.getStringExtra(EXTRA_FILENAME);
	        // An empty filename turns saving off. A null filename keeps the extra's value and then
	        // fails in savePlaylist with ERROR_SAVING.
	        final boolean saveAfterExpanding      = ("".equals(filename))
	                                                ? false
	                                                : intent.getBooleanExtra(
	                                                        EXTRA_SAVE_AFTER_EXPANDING, false);
	        
    		if (cancelled) {
    			
    			// mark the status as cancelled on expanding
				
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			
    			// send a cancellation message
                
                broadcastError(null, current.id);
                return;
    		} else {
    			final Resources       resources       = getResources();
			
    			// create a new playlist expander
    			
    			if ((    (current != null)
    			      && (resources != null))
		             && ((expander = new Playlist.PlaylistExpander(
    	                                 current.id, current.title)) != null)) {
		
    	            // Each id must name a string-array resource; an absent extra gives 0, and
    	            // getStringArray then throws Resources.NotFoundException.
    	            aTracks =  resources.getStringArray(filesResId);
		            aTitles = resources.getStringArray(titlesResId);
		            aDescs =  resources.getStringArray(descriptionsResId);
		            aTypes =  resources.getStringArray(trackTypesResId);  
		            
		            // Metadata is copied from the current playlist so the expanded playlist keeps
		            // it.
		            expander.description = current.description;
		            expander.album  = current.album;
		            expander.artist    = current.artist;
		            expander.artwork    = current.artwork;
                      
                    // now, add new ones to this playlist
                    pp = expander
                            .expand(aTracks, aTitles, aDescs, aTypes)
                            .build();
		        }
    		}
			// Cancellation is checked even after a playlist was built, and it takes precedence
			// over success.
			if (    (expander != null)
	             && expander.isCancelled()) {

    		    // mark the status as cancelled on expanding
    				
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                // send a cancellation message
                
                broadcastError(null, playlistID);
			} else if (pp != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				// The playing session takes up the expanded playlist.
				AudioService.onPlaylistExpanded(pp);
    			if (pp != null) {
    			
    				// send the results on success

    				i = new Intent();
    				i.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION); 
    				i.addCategory(Intent.CATEGORY_DEFAULT);

    				currentPlaylist = pp;
    				i.putExtra(EXTRA_PLAYLIST_ID, pp.id);
    				broadcastManager.sendBroadcast(i);
    			}
				
				// Saving runs after the EXPANDED broadcast and moves the status on to SAVING, then
				// SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
		            savePlaylist(pp, filename);
				}
			} else {
    			
    			// send the results on failure
    			
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			
    			broadcastError(null, playlistID);
    		}	
    	// just save the current playlist
		} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			
			// mark the save process in progress
			
			setStatus(PlaylistStatus.SAVING);
			
			filename = intent.getStringExtra(
					EXTRA_FILENAME);
			
			// Saves whatever playlist is current when this intent is handled; a null playlist ends
			// in ERROR_SAVING.
			p = currentPlaylist;
	    	savePlaylist(p, filename);
		} else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
			
			// cancellation is handled in onStartCommand
			
		}
	} // onHandleIntent
	
	// -------------------------------------------------------------------------
    /**
     * Handles cancel requests as soon as they arrive, before they are queued.
     * @param intent the intent to process.
     * @param flags the start flags.
     * @param startId the start id.
     * @return the result of the superclass.
     */
	@Override
    public int onStartCommand(final Intent intent, final int flags,
                                final int startId) {
        
        // if the intent is to cancel an operation in progress ...
    	
		if ((intent != null)
	         && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
			// This runs on the main thread as the intent arrives, so it reaches a load or
			// expansion already running on the worker thread. That is why these fields are
			// volatile.
			cancelled = true;
			
			// stop any load or expansion in progress
    		
    	    if (loader != null) {
    	        loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
    	    }
    	    if (expander != null) {
    	        expander.cancel();
    	    }

    		// stop the service
    		
    		stopSelf();
		}
        // The cancel intent is still queued; onHandleIntent takes no action for it.
        return super.onStartCommand(intent, flags, startId);
    }

    // -------------------------------------------------------------------------
    /**
     * The current loader or null if there is none.
     */
    private volatile Playlist.PlaylistFile loader;
    
    // -------------------------------------------------------------------------
    /**
     * The current expander or null if there is none.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    // -------------------------------------------------------------------------
    /**
     * Whether a cancel request was received.
     */
    private volatile boolean cancelled;
    
    // -------------------------------------------------------------------------
    /** 
     * The prefix for the service's actions.
     */
    private static final String ACTION_PREFIX =  
            "com.appmaker.michaellearnstorockofflinealbums.Audio471013.PlaylistManager.";

    // -------------------------------------------------------------------------
    /** 
     * The prefix for the service's extras.
     */
    private static final String EXTRA_PREFIX =  
            "com.appmaker.michaellearnstorockofflinealbums.PlaylistManager.";

    // -------------------------------------------------------------------------
    /** 
     * Action to load the playlist.
     */
    private static final String ACTION_LOAD_PLAYLIST = 
            ACTION_PREFIX
            + "action.LOAD";
    
    // -------------------------------------------------------------------------
    /** 
     * Action to expand the currently loaded playlist.
     */
    private static final String ACTION_EXPAND_TRACKS = 
            ACTION_PREFIX
            + "action.EXPAND";
    
    // -------------------------------------------------------------------------
    /** 
     * Action to save the currently loaded playlist.
     */
    private static final String ACTION_SAVE_PLAYLIST = 
            ACTION_PREFIX
            + "action.SAVE";
    
    // -------------------------------------------------------------------------
    /** 
     * Action to cancel loading or expanding a playlist.
     */
    private static final String ACTION_CANCEL_PLAYLIST = 
            ACTION_PREFIX
            + "action.CANCEL";
    
    // -------------------------------------------------------------------------
    /**
     * Maximum age in milliseconds after which the playlist will be stale.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = 
            EXTRA_PREFIX
            + "extra.MAX_AGE_MILLISECS";

    // -------------------------------------------------------------------------
    /**
     * Status of the service.
     */
    private static final String EXTRA_STATUS = 
            EXTRA_PREFIX
            + "extra.STATUS";
    
    // -------------------------------------------------------------------------
    /**
     * Filename of the intended playlist file.
     */
    private static final String EXTRA_FILENAME = 
            EXTRA_PREFIX
            + "extra.FILENAME";
    
    // -------------------------------------------------------------------------
    /**
     * Whether to save the playlist after expanding it.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
            EXTRA_PREFIX
            + "extra.SAVE_AFTER_EXPANDING";
    
    // -------------------------------------------------------------------------
    /**
     * ID of the playlist.
     */
    private static final String EXTRA_PLAYLIST_ID = 
            EXTRA_PREFIX
            + "extra.PLAYLIST_ID";

    // -------------------------------------------------------------------------
    /**
     * String array resource of tracks to expand from.
     */
    private static final String EXTRA_FILES_RES_ID = 
            EXTRA_PREFIX
            + "extra.FILES_RES_ID";

    // -------------------------------------------------------------------------
    /**
     * String array resource of titles to expand from.
     */
    private static final String EXTRA_TITLES_RES_ID = 
            EXTRA_PREFIX
            + "extra.TITLES_RES_ID";

    // -------------------------------------------------------------------------
    /**
     * String array resource of descriptions to expand from.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
            EXTRA_PREFIX
            + "extra.DESCRIPTIONS_RES_ID";

    // -------------------------------------------------------------------------
    /**
     * String array resource of track types to expand from.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
            EXTRA_PREFIX
            + "extra.TRACK_TYPES_RES_ID";

    // -------------------------------------------------------------------------
    /**
     * Sent when a playlist has been loaded.
     */
    private static final String PLAYLIST_LOADED_BROADCAST_ACTION = 
            ACTION_PREFIX
            + "broadcast.PLAYLIST_LOADED";
    
    // -------------------------------------------------------------------------
    /**
     * Sent when a playlist could not be loaded or has expired.
     */
    private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = 
            ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    
    // -------------------------------------------------------------------------
    /**
     * Sent whenever a PlaylistManager operation results in an error.
     */
    private static final String PLAYLIST_ERROR_BROADCAST_ACTION = 
            ACTION_PREFIX
            + "broadcast.ERROR";
    
    // -------------------------------------------------------------------------
    /**
     * Sent when a playlist has been expanded.
     */
    private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = 
            ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    
    // -------------------------------------------------------------------------
    /**
     * Sent when a playlist has been saved.
     */
    private static final String PLAYLIST_SAVED_BROADCAST_ACTION = 
            ACTION_PREFIX
            + "broadcast.PLAYLIST_SAVED";
       
    // -------------------------------------------------------------------------
    /**
     * Name of the saved base preference map.
     */
    private static final String STATS_PREFS = "com.appmaker.michaellearnstorockofflinealbums.Audio471013.PlaylistManager";
    
    // -------------------------------------------------------------------------
    /**
     * The key for the PlaylistManager status.
     */
    private static final String STATUS_KEY = "STATUS";
    
    // -------------------------------------------------------------------------
    /**
     * The current status of this service.
     */

    private volatile PlaylistStatus status;
    
    // -------------------------------------------------------------------------
    /**
     * The current loaded playlist or null if there isn't one.
     */
    private static Playlist currentPlaylist;
    
    // -------------------------------------------------------------------------
    /**
     * Broadcast manager.
     */
    private  LocalBroadcastManager broadcastManager;
} // PlaylistManager
