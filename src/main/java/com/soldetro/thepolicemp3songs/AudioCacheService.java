/*
 * A bound and started Android service that owns a map of audio cache entries keyed by remote URI
 * and drives three helper services: a file downloader, a cache loader and a cache saver. Requests
 * arrive as onStartCommand actions or as direct calls from bound clients; each starts a helper
 * with startService, and the matching inner receiver takes the helper's broadcast, updates the
 * shared map and re-broadcasts the result under the AudioCache action names. The loading and
 * saving flags and their pending names are shared between the request methods and the receivers,
 * so replies for any other file name are ignored. onCreate registers the receivers; onDestroy
 * unregisters them, saves the current cache file and then drops the map.
 */
package com.soldetro.thepolicemp3songs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.soldetro.thepolicemp3songs.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheBindingRef by handing each call to the wrapped map, so bound clients can query
 * and change entries through the service; every delegate returns an empty default such as "", NONE
 * or false once the map is null.
 */
public class AudioCacheService extends Service implements CacheBindingRef {

	/**
	 * Set by a bound client; the status listeners installed on the map in onCreate and after a
	 * load call it after broadcasting each status change.
	 */
	private CacheBindingRef.StatusListener statusListener;
	
	//broadcast receiver to monitor downloads
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Receivers are created and registered once in onCreate, and unregistered and set to null in
	 * onDestroy; the null checks keep registration from happening twice.
	 */
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	
	/**
	 * Set when loadCache starts the loader, and cleared when the loader replies or the service is
	 * destroyed.
	 */
	private boolean loading;
	/**
	 * Acts as the key for the current load: loadCache drops a request for this same name, and the
	 * loader receiver ignores replies naming any other file.
	 */
	private String loadingFileName;
	/**
	 * Set when saveCache starts the saver, and cleared on any saver reply or on destroy.
	 */
	private boolean saving;
	/**
	 * Key for the save in progress; the saver receiver acts only on replies naming this file.
	 */
	private String pendingSaveName;
	
	/**
	 * Name of the last cache file loaded successfully; onDestroy saves to it, and while it is
	 * still empty saveCache returns at once, so nothing is written.
	 */
	String currentCacheFile = "";
	
	/**
	 * A load to run once the current save ends; each of the saver receiver's three outcomes starts
	 * it and then clears it.
	 */
	String pendingLoadName = "";
	
	/**
	 * Replaced as a whole when a load completes and set to null in onDestroy, which is why every
	 * delegate checks for null first.
	 */
	CacheBindingRef cache = new AudioCacheMap();
	
	@Override
	public final CacheItem getItem(final String fileName) {
		return this.cache == null ? CacheItem.empty() : this.cache.getItem(fileName);
	}

	@Override
	public final void updateItem(final String fileName, final int value) {
		if(this.cache != null) { this.cache.updateItem(fileName, value); }
	}

	@Override
	public final void updateItem(final String fileName, final int value, final CacheState state) {
		if(this.cache != null) { this.cache.updateItem(fileName, value, state); }
	}

	@Override
	public final void setState(final String fileName, final CacheState state) {
        if(this.cache != null) { this.cache.setState(fileName, state); }

	}

	@Override
	public final void setFilePath(final String fileName, final String filePath) {
		if(this.cache != null) { this.cache.setFilePath(fileName, filePath); }
	}

	@Override
	public final void setDownloaded(final String fileName, final boolean downloaded) {
		if(this.cache != null) { this.cache.setDownloaded(fileName, downloaded); }
	}

	@Override
	public final void setStatusListener(final CacheBindingRef.StatusListener listener) {
		
		this.statusListener = listener;
		
	}
	
	@Override
	public final boolean hasItem(final String fileName) {
		return (this.cache != null) && this.cache.hasItem(fileName);
	}
	
	/**
	 * Generic failure notice with an empty FILE extra and no message; used by the loader and saver
	 * error paths and by download errors that carry no message.
	 */
	final void broadcastError() {
		
		final Intent intent = new Intent();
		intent.setAction("com.soldetro.thepolicemp3songs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.soldetro.thepolicemp3songs.extra.FILE", "");
		this.sendBroadcast(intent);
		
	}
	
	/**
	 * The state travels as its enum name, so a receiver can turn it back into a CacheState with
	 * valueOf.
	 */
	final void broadcastStatusChange(String fileName, CacheState newState) {
		
		final Intent intent = new Intent();
		intent.setAction("com.soldetro.thepolicemp3songs.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.soldetro.thepolicemp3songs.extra.STATUS", newState.name());
		intent.putExtra("com.soldetro.thepolicemp3songs.extra.FILE", fileName);
		this.sendBroadcast(intent);
		
	} 

	@Override
	public final boolean isDownloaded(final String fileName) {
		return (this.cache != null) && this.cache.isDownloaded(fileName);
	}

	@Override
	public final CacheState getState(final String fileName) {
		return this.cache == null ? CacheState.NONE : this.cache.getState(fileName);
	}

	@Override
	public final String getFilePath(final String fileName) {
		return this.cache == null ? "" : this.cache.getFilePath(fileName);
	}

	@Override
	public final String getFileName(final String fileName) {
		return this.cache == null ? "" : this.cache.getFileName(fileName);
	}

	@Override
	public final String buildFilePath(final String fileName) {
		return this.cache == null ? "" : this.cache.buildFilePath(fileName);
	}

	/**
	 * Returns true when the request was handled, either by the already-cached shortcut or by
	 * starting the downloader, and false for a null map, a null or empty URI, or a disabled cache.
	 * Example: with overwrite false, an entry marked downloaded whose file still exists is set to
	 * READY and reported as ALREADY_IN_CACHE without any network work; if that file was removed
	 * from disk, the method goes on and downloads it again.
	 */
	public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay) {

        if((this.cache == null) || (fromUri == null) || (fromUri.length() <= 0)) { return false; }
		
        // The downloaded flag alone is not enough for the shortcut; the stored path must also
        // still exist on disk.
        if(!overwrite && this.cache.isDownloaded(fromUri)) {
        	
        	final String toFilePath = this.cache.getFilePath(fromUri);
			if(new File(toFilePath).exists()) {
				
				this.cache.setState(fromUri, CacheState.READY);
				final Intent intent = new Intent();
				intent.setAction("com.soldetro.thepolicemp3songs.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.soldetro.thepolicemp3songs.extra.FROM_URI", fromUri);
				intent.putExtra("com.soldetro.thepolicemp3songs.extra.TO_PATH", toFilePath);
				intent.putExtra("com.soldetro.thepolicemp3songs.extra.AUTOPLAY", autoplay);
				this.sendBroadcast(intent);
				return true;
			}
			
        }
        
		// The cache setting is checked only after the shortcut, so files already on disk are still
		// served while caching is disabled.
		if(!CacheSettings.isCacheEnabled()) { return false; }
		
		// QUEUED marks the entry before the helper starts; the downloader receiver later moves it
		// to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
		this.cache.setState(fromUri, CacheState.QUEUED);
		
		//ensure destination directory exists
		new File(this.cache.getCacheDirectory()).mkdirs();
		
		// The target path is built and stored on the entry before the intent is sent, so the
		// TO_PATH extra below reads back the same stored value that later getFilePath calls
		// return.
		final String toPath = this.cache.buildFilePath(fromUri);
		this.cache.setFilePath(fromUri, toPath);
		
		//send intent to download file!
		final Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.soldetro.thepolicemp3songs.extra.FROM_URI", fromUri);
		intent.putExtra("com.soldetro.thepolicemp3songs.extra.TO_PATH", this.cache.getFilePath(fromUri));
		intent.putExtra("com.soldetro.thepolicemp3songs.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.soldetro.thepolicemp3songs.extra.AUTOPLAY", autoplay);
		// The overwrite argument also decides whether the already-cached fast path above is skipped.
		intent.putExtra("com.soldetro.thepolicemp3songs.extra.OVERWRITE", overwrite);
		
		final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		unacceptableMimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.soldetro.thepolicemp3songs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		this.startService(intent);
		
		return true;  
		
	}
	
	@Override
	public final String getCacheDirectory() {
		return this.cache == null ? "" : this.cache.getCacheDirectory();
	}
	
	/**
	 * Sends the whole map, as a parcelable extra, to the saver service under the given name; empty
	 * names and a repeat of the save still pending are ignored, and the saver receiver later
	 * matches the reply against pendingSaveName.
	 */
	final void saveCache(String fileName) {

		if((fileName == null) || (fileName.length() <= 0) || (this.cache == null)) { return; }
		
		// A different name replaces pendingSaveName, so replies about the earlier save no longer
		// match and are dropped.
		if(fileName.equals(this.pendingSaveName)) { return; }
		
		final Intent intent = new Intent(this, AudioCacheSaver.class);
		// The cast holds because every value ever assigned to cache in this class is an
		// AudioCacheMap.
		intent.putExtra("com.soldetro.thepolicemp3songs.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
		intent.putExtra("com.soldetro.thepolicemp3songs.extra.FILENAME", fileName);
		
		//we must be sure to not have another saving operation in progress or pending
		this.saving = true;
		this.pendingSaveName = fileName;
		
		//let's start our service
		this.startService(intent);
		
	}
	
	/**
	 * Asks the loader service to read the named cache file; the new map arrives later in the
	 * LOADED broadcast handled by AudioCacheLoaderReceiver.
	 */
	final void loadCache(String fileName) {

		if((fileName == null)
		|| (fileName.length() <= 0)
		|| (this.cache == null)
		|| fileName.equals(this.loadingFileName)) { return; }
		
		//start our service
		final Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.soldetro.thepolicemp3songs.extra.FILENAME", fileName);
		
		//we must be sure to not have another loading operation in progress or pending
		this.loading = true;
		this.loadingFileName = fileName;
		
		//let's start our service
		this.startService(intent);
		
		// If this load was the deferred one, it is now running, so the deferred name is cleared.
		if(fileName.equals(this.pendingLoadName)) { this.pendingLoadName = ""; }
		
	}
	
	/**
	 * Returns false unless the map exists, the URI is non-empty, caching is enabled and the entry
	 * is marked downloaded. Otherwise it returns true at once: the real file deletion runs in a
	 * DeleteTask, and its outcome comes back later through the callback as a DELETED or ERROR
	 * broadcast.
	 */
	public final boolean deleteFromCache(final String fromUri) {

		if((this.cache == null)
		|| (fromUri == null)
		|| (fromUri.length() <= 0)
		|| !CacheSettings.isCacheEnabled()
		|| !this.cache.isDownloaded(fromUri)
		)
		{ return false; }
		
		final String toFilePath = this.cache.getFilePath(fromUri);

		// With no stored path there is nothing to delete; the method reports success and leaves
		// the entry's flags unchanged.
		if((toFilePath == null) || (toFilePath.length() <= 0)) { return true; }

		if(new File(toFilePath).exists()) {
			
			//create our callback for this request
			final DeleteTask.DeleteCallback deleteCallback = new DeleteTask.DeleteCallback() {
				@Override
				public void onDeleted(final boolean success) {
					// On success the entry goes back to not downloaded with state READY, so a
					// later download fetches the file again.
					if(success) {
						AudioCacheService.this.setDownloaded(fromUri, false);
						AudioCacheService.this.setState(fromUri, CacheState.READY);

						//warn the receiver that we deleted this file
						final Intent intent = new Intent();
						intent.setAction("com.soldetro.thepolicemp3songs.AudioCache.broadcast.DELETED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.soldetro.thepolicemp3songs.extra.FROM_URI", fromUri);
						intent.putExtra("com.soldetro.thepolicemp3songs.extra.TO_PATH", toFilePath);
						AudioCacheService.this.sendBroadcast(intent);
						
					}
					else {

						//warn the receiver that we could not delete this file
						final Intent intent = new Intent();
						intent.setAction("com.soldetro.thepolicemp3songs.AudioCache.broadcast.ERROR");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						// The message is built from the unable_to_delete_file string resource with
						// the local path filled in, while FILE carries the URI.
						intent.putExtra("com.soldetro.thepolicemp3songs.extra.ERROR_MESSAGE", AudioCacheService.this.getString(R.string.unable_to_delete_file, toFilePath));
						intent.putExtra("com.soldetro.thepolicemp3songs.extra.FILE", fromUri);
						AudioCacheService.this.sendBroadcast(intent);
						
					}
				}
			};

			final DeleteTask deleteTask = new DeleteTask(deleteCallback);
			
			//execute the delete task
			deleteTask.execute(toFilePath);
			
		} else {
			// The file is already missing from disk, so the flags are corrected right away, with
			// no task and no DELETED broadcast.
			this.cache.setDownloaded(fromUri, false);
			this.cache.setState(fromUri, CacheState.READY);
		}
		
		return true;
		
	}

	/**
	 * Turns saver service replies into AudioCache broadcasts; each branch acts only when the reply
	 * names pendingSaveName, and every outcome clears the save state and then starts any deferred
	 * load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {

			final String action = intent.getAction();

			if("com.soldetro.thepolicemp3songs.AudioCacheSaver.broadcast.SAVED".equals(action)) {

				final String fileName = intent.getStringExtra("com.soldetro.thepolicemp3songs.extra.FILENAME");

				if((fileName != null) && fileName.equals(AudioCacheService.this.pendingSaveName)) {

					//warn the receiver that we succeeded
					final Intent respIntent = new Intent();
					respIntent.setAction("com.soldetro.thepolicemp3songs.AudioCache.broadcast.SAVED");
					respIntent.addCategory(Intent.CATEGORY_DEFAULT);
					respIntent.putExtra("com.soldetro.thepolicemp3songs.extra.FILENAME", fileName);
					AudioCacheService.this.sendBroadcast(respIntent);

					// Save bookkeeping is reset before the deferred load starts, so the receiver
					// is ready for the next saveCache call.
					AudioCacheService.this.saving = false;
					AudioCacheService.this.pendingSaveName = "";

					// if we had a pending load name, let's start it!
					if((AudioCacheService.this.pendingLoadName != null) && (AudioCacheService.this.pendingLoadName.length() > 0)) {
						AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadName);
						AudioCacheService.this.pendingLoadName = "";
					}

				}

			}

			else if("com.soldetro.thepolicemp3songs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

				final String fileName = intent.getStringExtra("com.soldetro.thepolicemp3songs.extra.FILENAME");

				if((fileName != null) && fileName.equals(AudioCacheService.this.pendingSaveName)) {

					//warn the receiver that we cancelled the request to save the cache
					AudioCacheService.this.broadcastCancelled(fileName);

					AudioCacheService.this.saving = false;
					AudioCacheService.this.pendingSaveName = "";

					// if we had a pending load name, let's start it!
					if((AudioCacheService.this.pendingLoadName != null) && (AudioCacheService.this.pendingLoadName.length() > 0)) {
						AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadName);
						AudioCacheService.this.pendingLoadName = "";
					}

				}

			}

			else if("com.soldetro.thepolicemp3songs.AudioCacheSaver.broadcast.ERROR".equals(action)) {

				final String fileName = intent.getStringExtra("com.soldetro.thepolicemp3songs.extra.FILENAME");

				if((fileName != null) && fileName.equals(AudioCacheService.this.pendingSaveName)) {

					//warn the receiver that we have an error
					AudioCacheService.this.broadcastError();


					AudioCacheService.this.saving = false;
					AudioCacheService.this.pendingSaveName = "";

					// if we had a pending load name, let's start it!
					if((AudioCacheService.this.pendingLoadName != null) && (AudioCacheService.this.pendingLoadName.length() > 0)) {
						AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadName);
						AudioCacheService.this.pendingLoadName = "";
					}

				}

			}

		}

	}

	/**
	 * Handles loader service replies for the file in loadingFileName; only LOADED changes the map.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {

			final String action = intent.getAction();

			if("com.soldetro.thepolicemp3songs.AudioCacheLoader.broadcast.LOADED".equals(action)) {

				final String fileName = intent.getStringExtra("com.soldetro.thepolicemp3songs.extra.FILENAME");

				if((fileName != null) && fileName.equals(AudioCacheService.this.loadingFileName)) {

					// warn the receiver that we succeeded
					final Intent respIntent = new Intent();

					AudioCacheService.this.currentCacheFile = fileName;
					// The whole map is replaced by the parcelled copy from the loader. The status
					// listener set on the old map is not carried over, so a new one is attached
					// below, and currentCacheFile is updated so onDestroy saves back to this file.
					AudioCacheService.this.cache = (AudioCacheMap) intent.getParcelableExtra("com.soldetro.thepolicemp3songs.extra.AUDIO_CACHE");

					//if we had a pending load name, let's ignore it, we have a new loaded cache!
					if(fileName.equals(AudioCacheService.this.pendingLoadName)) { AudioCacheService.this.pendingLoadName = ""; }
					
					
					//reattach our cache listener to the new cache
					AudioCacheService.this.cache.setStatusListener(new CacheBindingRef.StatusListener() {
						@Override
						public void onStatusChanged(final String url, final CacheState cacheState) {
							
							//broadcast the status!
							AudioCacheService.this.broadcastStatusChange(url, cacheState);
							
							if(AudioCacheService.this.statusListener != null) { AudioCacheService.this.statusListener.onStatusChanged(url, cacheState); }
							
						}
					});

					// LOADED is announced only after the new map has its listener, so clients
					// reacting to it see status changes forwarded.
					respIntent.setAction("com.soldetro.thepolicemp3songs.AudioCache.broadcast.LOADED");
					respIntent.addCategory(Intent.CATEGORY_DEFAULT);
					respIntent.putExtra("com.soldetro.thepolicemp3songs.extra.FILENAME", fileName);
					AudioCacheService.this.sendBroadcast(respIntent);

					// Loading state is cleared last, after the new map is in place.
					AudioCacheService.this.loading = false;
					AudioCacheService.this.loadingFileName = "";

				}

			}

			else if("com.soldetro.thepolicemp3songs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

				final String fileName = intent.getStringExtra("com.soldetro.thepolicemp3songs.extra.FILENAME");

				if((fileName != null) && fileName.equals(AudioCacheService.this.loadingFileName)) {

					//warn the receiver that we cancelled the request to load the cache
					AudioCacheService.this.broadcastCancelled(fileName);

					AudioCacheService.this.loading = false;
					AudioCacheService.this.loadingFileName = "";

				}

			}

			else if("com.soldetro.thepolicemp3songs.AudioCacheLoader.broadcast.ERROR".equals(action)) {

				final String fileName = intent.getStringExtra("com.soldetro.thepolicemp3songs.extra.FILENAME");

				if((fileName != null) && fileName.equals(AudioCacheService.this.loadingFileName)) {

					//warn the receiver that we have an error
					AudioCacheService.this.broadcastError();

					AudioCacheService.this.loading = false;
					AudioCacheService.this.loadingFileName = "";

				}

			}

		}

	}

	/**
	 * Maps downloader broadcasts to entry state changes and AudioCache broadcasts; URIs missing
	 * from the current map are ignored, for example after a load has swapped the map while a
	 * download was running.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {

			final String action = intent.getAction();

			if("com.soldetro.thepolicemp3songs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

				final String fromUri = intent.getStringExtra("com.soldetro.thepolicemp3songs.extra.FROM_URI");

				if((fromUri == null) || (fromUri.length() <= 0) || !AudioCacheService.this.cache.hasItem(fromUri)) { return; }

				final String toPath = intent.getStringExtra("com.soldetro.thepolicemp3songs.extra.TO_PATH");

				//mark the item as downloading
				AudioCacheService.this.cache.setState(fromUri, CacheState.DOWNLOADING);

				//send our broadcast message!
				final Intent respIntent = new Intent();
				respIntent.setAction("com.soldetro.thepolicemp3songs.AudioCache.broadcast.DOWNLOADING");
				respIntent.addCategory(Intent.CATEGORY_DEFAULT);
				respIntent.putExtra("com.soldetro.thepolicemp3songs.extra.FROM_URI", fromUri);
				respIntent.putExtra("com.soldetro.thepolicemp3songs.extra.TO_PATH", toPath);
				AudioCacheService.this.sendBroadcast(respIntent);

			}

			// Handled independently of the DOWNLOADING check above; one action string cannot match
			// both.
			if("com.soldetro.thepolicemp3songs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

				final String fromUri = intent.getStringExtra("com.soldetro.thepolicemp3songs.extra.FROM_URI");

				if((fromUri == null) || (fromUri.length() <= 0) || !AudioCacheService.this.cache.hasItem(fromUri)) { return; }

				final String toPath = intent.getStringExtra("com.soldetro.thepolicemp3songs.extra.TO_PATH");

				//mark the item as downloaded
				AudioCacheService.this.cache.setDownloaded(fromUri, true);
				// The downloaded flag is set first, so the entry already counts as downloaded by
				// the time its state becomes DOWNLOADED.
				AudioCacheService.this.cache.setState(fromUri, CacheState.DOWNLOADED);

				// Autoplay goes from the original download request to the downloader and comes
				// back here, so the DOWNLOADED broadcast can tell clients whether to start
				// playback.
				final boolean autoplay = intent.getBooleanExtra("com.soldetro.thepolicemp3songs.extra.AUTOPLAY", false);
				final Intent respIntent = new Intent();
				respIntent.setAction("com.soldetro.thepolicemp3songs.AudioCache.broadcast.DOWNLOADED");
				respIntent.addCategory(Intent.CATEGORY_DEFAULT);
				respIntent.putExtra("com.soldetro.thepolicemp3songs.extra.FROM_URI", fromUri);
				respIntent.putExtra("com.soldetro.thepolicemp3songs.extra.TO_PATH", toPath);
				respIntent.putExtra("com.soldetro.thepolicemp3songs.extra.AUTOPLAY", autoplay);
				AudioCacheService.this.sendBroadcast(respIntent);

			}

			else if("com.soldetro.thepolicemp3songs.FileDownloader.broadcast.CANCELLED".equals(action)) {

				final String fromUri = intent.getStringExtra("com.soldetro.thepolicemp3songs.extra.FROM_URI");

				if((fromUri == null) || (fromUri.length() <= 0)) { return; }

				//if we can't handle this fromUrl, ignore it
				if(!AudioCacheService.this.cache.hasItem(fromUri)) { return; }

				// Only the entry's state changes here; this branch sends no AudioCache broadcast
				// itself.
				AudioCacheService.this.cache.setState(fromUri, CacheState.CANCELLED);

			}

			else if("com.soldetro.thepolicemp3songs.FileDownloader.broadcast.ERROR".equals(action)) {

				final String fromUri = intent.getStringExtra("com.soldetro.thepolicemp3songs.extra.FROM_URI");

				if((fromUri == null) || (fromUri.length() <= 0)) { return; }

				//if we can't handle this fromUrl, ignore it
				if(!AudioCacheService.this.cache.hasItem(fromUri)) { return; }

				AudioCacheService.this.cache.setState(fromUri, CacheState.ERROR);

				final String errorMessage = intent.getStringExtra("com.soldetro.thepolicemp3songs.extra.ERROR_MESSAGE");

				// A non-empty message is forwarded along with the URI as FILE; otherwise the
				// generic error with an empty FILE is sent.
				if((errorMessage != null) && (errorMessage.length() > 0)) {

					//warn the receiver of the error!
					final Intent respIntent = new Intent();
					respIntent.setAction("com.soldetro.thepolicemp3songs.AudioCache.broadcast.ERROR");
					respIntent.addCategory(Intent.CATEGORY_DEFAULT);
					respIntent.putExtra("com.soldetro.thepolicemp3songs.extra.ERROR_MESSAGE", errorMessage);
					respIntent.putExtra("com.soldetro.thepolicemp3songs.extra.FILE", fromUri);
					AudioCacheService.this.sendBroadcast(respIntent);

				}
				else { AudioCacheService.this.broadcastError(); }

			}

		}

	}

	/**
	 * Shared by the loader and saver receivers to report a cancelled cache file operation by name.
	 */
	final void broadcastCancelled(final String fileName) {

		final Intent intent = new Intent();
		intent.setAction("com.soldetro.thepolicemp3songs.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.soldetro.thepolicemp3songs.extra.FILENAME", fileName);
		this.sendBroadcast(intent);

	}

	@Override
	public IBinder onBind(final Intent intent) {
		
		// Bound clients get a binder wrapping this instance and call the public methods directly,
		// without intents.
		return new ServiceBinder<AudioCacheService>(AudioCacheService.this);
		
	}
	
	private final Handler handler = new Handler();
	
	/**
	 * From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED so only broadcasts from
	 * this app reach it; older versions use the two-argument call, which has no such flag.
	 */
	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(receiver, filter);
		}
	}
	
	@Override
	public void onCreate() {
		
		// A null map or the shared EMPTY constant is replaced by a new map, so entry updates never
		// reach that shared instance.
		if(this.cache == null || this.cache == AudioCacheMap.EMPTY) { this.cache = new AudioCacheMap(); }
		
		// The listener turns each reported status change into a STATUS_CHANGE broadcast and then
		// passes it to the bound client's listener, if there is one.
		this.cache.setStatusListener(new CacheBindingRef.StatusListener() {
			@Override
			public void onStatusChanged(final String fileName, final CacheState newState) {
				
				AudioCacheService.this.broadcastStatusChange(fileName, newState);
				
				if(AudioCacheService.this.statusListener != null) { AudioCacheService.this.statusListener.onStatusChanged(fileName, newState); }
			
			}
		});
		
		
		//create the receiver to get downloads!
		if (this.downloaderReceiver == null) {
			
			// One receiver covers all four downloader outcomes; the filter must list every action
			// the receiver handles.
			final IntentFilter filter = new IntentFilter("com.soldetro.thepolicemp3songs.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.soldetro.thepolicemp3songs.FileDownloader.broadcast.DOWNLOADING"); 
			filter.addAction("com.soldetro.thepolicemp3songs.FileDownloader.broadcast.CANCELLED"); 
			filter.addAction("com.soldetro.thepolicemp3songs.FileDownloader.broadcast.ERROR"); 
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null) {
				this.registerAppReceiver(this.downloaderReceiver, filter);
			}
			
		}
		
		//create the receiver to monitor cache saving
		if (this.saverReceiver == null) {
			
			final IntentFilter filter = new IntentFilter("com.soldetro.thepolicemp3songs.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.soldetro.thepolicemp3songs.AudioCacheSaver.broadcast.CANCELLED"); 
			filter.addAction("com.soldetro.thepolicemp3songs.AudioCacheSaver.broadcast.ERROR");  
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null) {
				
				this.registerAppReceiver(this.saverReceiver, filter);
				
				//just in case
				this.saving = false;
				this.pendingSaveName = "";
				
			}
			
		}
		
		//create the receiver to get the cache
		if (this.loaderReceiver == null) {
			
			final IntentFilter filter = new IntentFilter("com.soldetro.thepolicemp3songs.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.soldetro.thepolicemp3songs.AudioCacheLoader.broadcast.CANCELLED");  
			filter.addAction("com.soldetro.thepolicemp3songs.AudioCacheLoader.broadcast.ERROR");  
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null) {
				
				this.registerAppReceiver(this.loaderReceiver, filter);
				
				//just in case
				this.loading = false;
				this.loadingFileName = "";
				
			}
			
		}
		
		
	}
	
	@Override
	public boolean onUnbind(final Intent intent) {
	
		// Returning true asks the system to call onRebind when clients bind again, rather than
		// onBind.
		return true;   
		
	}

	/**
	 * Dispatches on the intent action; START and SET_ITEM only ensure the service is running.
	 * START_NOT_STICKY means the system does not recreate the service after killing it until it is
	 * explicitly started again.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		final String action = intent.getAction();

		if(action.equals("com.soldetro.thepolicemp3songs.AudioCache.action.START")) {

			//nothing to do

		}

		else if(action.equals("com.soldetro.thepolicemp3songs.AudioCache.action.SAVE_CACHE")) {

			final String fileName = intent.getStringExtra("com.soldetro.thepolicemp3songs.extra.FILENAME");

			// Example: a SAVE_CACHE intent with no FILENAME extra saves to the default cache file
			// name.
			final String finalFileName = (fileName == null || fileName.length() == 0)? "com.soldetro.thepolicemp3songs_cache.dat" : fileName;

			this.saveCache(finalFileName);

		}

		else if(action.equals("com.soldetro.thepolicemp3songs.AudioCache.action.LOAD_CACHE")) {

			final String fileName = intent.getStringExtra("com.soldetro.thepolicemp3songs.extra.FILENAME");

			// LOAD_CACHE uses the same default name, so a save and a load with no name refer to
			// the same file.
			final String finalFileName = (fileName == null || fileName.length() == 0)? "com.soldetro.thepolicemp3songs_cache.dat" : fileName;

			this.loadCache(finalFileName);

		}

		else if(action.equals("com.soldetro.thepolicemp3songs.AudioCache.action.SET_ITEM")) {

			//nothing to do

		}

		else if(action.equals("com.soldetro.thepolicemp3songs.AudioCache.action.DOWNLOAD")) {

			//request to download a remote file
			final String fromUrl = intent.getStringExtra("com.soldetro.thepolicemp3songs.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.soldetro.thepolicemp3songs.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.soldetro.thepolicemp3songs.extra.AUTOPLAY", false);
			// The boolean result is dropped here; started callers learn the outcome only from the
			// broadcasts.
			this.download(fromUrl, overwrite, autoplay);

		}

		else if(action.equals("com.soldetro.thepolicemp3songs.AudioCache.action.DELETE")) {

			final String fromUrl = intent.getStringExtra("com.soldetro.thepolicemp3songs.extra.FROM_URI");
			this.deleteFromCache(fromUrl);

		}

		return Service.START_NOT_STICKY;
		
	}
	
	/**
	 * The receivers are unregistered first and pendingSaveName is cleared, so the final saveCache
	 * is not skipped as a duplicate; the saver's reply will no longer reach this instance. The
	 * save must come before cache is set to null, because saveCache returns early on a null map.
	 */
	@Override
	public void onDestroy() {
		
		if(this.downloaderReceiver != null) {
			this.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		
		if(this.saverReceiver != null) {
			this.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			
			//just in case! 
			this.saving = false;
			this.pendingSaveName = "";
			
		}
		
		if(this.loaderReceiver != null) {
			this.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			
			//just in case! 
			this.loading = false;
			this.loadingFileName = "";
			
		}
		
		//let's save our cache before leaving!
		this.saveCache(this.currentCacheFile);

		// Detaching the listener stops the map from calling back into this destroyed service.
		if(this.cache != null) { this.cache.setStatusListener(null); }

		this.cache = null;

	}
	
}
