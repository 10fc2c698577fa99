package com.mivoro.surahalbaqara;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Owns the audio cache map and passes every PlayerLoader call through to it. Downloading,
 * deleting, loading and saving are handed to separate services, and their results come back
 * through the three receivers and are sent on as this class's broadcasts.
 */
public class AudioCacheService extends Service implements PlayerLoader
{
	public static final String ACTION_DOWNLOAD = "com.mivoro.surahalbaqara.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.mivoro.surahalbaqara.AudioCache.action.DELETE";
    public static final String ACTION_LOAD_CACHE = "com.mivoro.surahalbaqara.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.mivoro.surahalbaqara.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM = "com.mivoro.surahalbaqara.AudioCache.action.SET_ITEM";

    private static final String ACTION_START = "com.mivoro.surahalbaqara.AudioCache.action.START";

 	public static final String BROADCAST_ITEM_DOWNLOADED = "com.mivoro.surahalbaqara.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.mivoro.surahalbaqara.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ITEM_DELETED = "com.mivoro.surahalbaqara.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivoro.surahalbaqara.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_ERROR = "com.mivoro.surahalbaqara.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_SAVED = "com.mivoro.surahalbaqara.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.mivoro.surahalbaqara.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.mivoro.surahalbaqara.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_STATUS_CHANGE = "com.mivoro.surahalbaqara.AudioCache.broadcast.STATUS_CHANGE";
 
	public static final String EXTRA_FROM_URI = "com.mivoro.surahalbaqara.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivoro.surahalbaqara.extra.TO_PATH";
	public static final String EXTRA_AUTOPLAY = "com.mivoro.surahalbaqara.extra.AUTOPLAY";
	public static final String EXTRA_OVERWRITE = "com.mivoro.surahalbaqara.extra.OVERWRITE";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivoro.surahalbaqara.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivoro.surahalbaqara.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_AUDIO_CACHE = "com.mivoro.surahalbaqara.extra.AUDIO_CACHE";
    public static final String EXTRA_FILENAME = "com.mivoro.surahalbaqara.extra.FILENAME";
    public static final String EXTRA_FILE = "com.mivoro.surahalbaqara.extra.FILE";
    public static final String EXTRA_STATUS = "com.mivoro.surahalbaqara.extra.STATUS";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivoro.surahalbaqara.extra.ERROR_MESSAGE";

	private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;

	private AudioCacheService$FileDownloaderReceiver downloaderReceiver;

	private AudioCacheService$AudioCacheSaverReceiver saverReceiver;

	CacheListener listener;

    boolean loading;

    String loadingFilename;

    String loadedFilename = "";

    PlayerLoader cache;

    String pendingFilename = "";

    boolean saving;

    String savingFilename;

    private final Handler handler = new Handler();

    public AudioCacheService() {
		// A map exists from construction, so the pass-through methods work before onCreate.
		// onDestroy sets it to null, which is why every one of them checks for null.
		this.cache = new AudioCacheMap();
	}

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        // From API 33 a receiver registered at runtime must say whether other apps may reach it.
        // These receivers only take the app's own broadcasts, so they are not exported.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    private void saveCache(String filename)
    {
        // A second save of the file already being saved is not started. savingFilename is cleared
        // again when the saver reports SAVED, CANCELLED or ERROR.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map travels as an intent extra, so the cache must be an AudioCacheMap; any other
            // PlayerLoader makes this cast throw.
            intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
            intent.putExtra(EXTRA_FILENAME, filename);
            saving = true;
            savingFilename = filename;
            this.startService(intent);
        }
    }

    @Override
	public final CacheItem getItem(String uri) {
		return cache != null ? cache.getItem(uri) : CacheItem.empty();
	}

	@Override
	public final String getCacheDir() {
		return cache != null ? cache.getCacheDir() : "";
	}

	@Override
	public final void setListener(CacheListener l) {
		this.listener = l;
	}

	@Override
	public final void setProgress(String uri, int progress) {
		if (cache != null)
			cache.setProgress(uri, progress);
	}

    @Override
	public final void setProgressStatus(String uri, int progress, CacheState status) {
		if (cache != null)
			 cache.setProgressStatus(uri, progress, status);
	}

    @Override
	public final void setStatus(String uri, CacheState status)
	{
		if (cache != null)
			cache.setStatus(uri, status);
	}

    @Override
	public final void setPath(String uri, String path)
	{
		if (cache != null)
			 cache.setId(uri, path);
	}

    final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ITEM_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(intent);
    }

    @Override
	public final void setDownloaded(String uri, boolean downloaded) {
		if (cache != null)
			 cache.setDownloaded(uri, downloaded);
	}

	/**
	 * Returns true when a cached copy was reported or a download was queued. Returns false when
	 * there is no cache, the uri is empty, or there is no connection. With force set, the cache
	 * check is skipped and the file is fetched again.
	 */
	public final boolean downloadAudio(String uri, boolean force, boolean autoplay)
	{
		if (cache == null || uri == null || uri.length() == 0)
			return false;

        if (!force) {
            if (cache.isCached(uri)) {
                String path = cache.getFilePath(uri);
                File file = new File(path);

                // An entry can still be marked cached after its file is gone. In that case the
                // code falls through and downloads again.
                if (file.exists())
                {
                    cache.setStatus(uri, CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
                    intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
                    intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
                    sendBroadcast(intent);

                    return true;
                }
            }
        }

        if (ConnectionState.isConnected()) {
            // QUEUED lasts until the downloader broadcasts DOWNLOADING for this uri.
            cache.setStatus(uri, CacheState.QUEUED);
            File dir = new File(cache.getCacheDir());
            dir.mkdirs();
            String filename = cache.createFileName(uri);
            // The name must be stored first, because TO_PATH below is read back through
            // getFilePath.
            cache.setId(uri, filename);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, uri);
            intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(uri));
            intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoplay);
            // Existing files are never overwritten by the downloader, even when force is set here.
            intent.putExtra(EXTRA_OVERWRITE, false);
            // A text/html reply, such as an error page served in place of audio, is rejected
            // instead of being saved as the audio file.
            ArrayList<String> unacceptable = new ArrayList<String>();
            unacceptable.add("text/html");
            intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
            this.startService(intent);
            return true;
        }
        else
            return false;
	}

	final void broadcastError()
	{
        Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
 		sendBroadcast(intent);
	}

	final void broadcastStatusChange(String file, CacheState status)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
        intent.putExtra(AudioCacheService.EXTRA_FILE, file);
		sendBroadcast(intent);
	}

	final void broadcastDownloading(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
 	    intent.putExtra(EXTRA_TO_PATH, toPath);
 		sendBroadcast(intent);
	}

	@Override
	public final boolean hasItem(String uri) {
		return cache != null ? cache.hasItem(uri) : false;
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ITEM_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
 		sendBroadcast(intent);
	}

	@Override
	public final boolean isCached(String uri) {
		return cache != null ? cache.isCached(uri) : false;
	}

	@Override
	public final CacheState getStatus(String uri) {
		return cache != null ? cache.getStatus(uri) : CacheState.NONE;
	}

	final void broadcastErrorMessage(String file, String message)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(AudioCacheService.EXTRA_FILE, file);
		sendBroadcast(intent);
	}

    @Override
    public final String getFilePath(String uri) {
        return cache != null ? cache.getFilePath(uri): "";
    }

    @Override
    public final String getFileName(String uri) {
        return cache != null ? cache.getFileName(uri): "";
    }

    @Override
    public final String createFileName(String uri) {
        return cache != null ? cache.createFileName(uri) : "";
    }

    final void loadCache(String filename)
    {
        // A repeat request for the file currently loading is ignored. A different file may still
        // start while another load is running.
        if (filename == null || filename.length() == 0 || cache == null || filename.equals(loadingFilename))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        loading = true;
        loadingFilename = filename;
        this.startService(intent);
        if (filename.equals(pendingFilename))
            pendingFilename = "";
    }

    /**
     * When nothing is loaded yet, this loads directly. Otherwise it saves the loaded cache first
     * and keeps the new name in pendingFilename. The saver receiver loads it once the save ends,
     * whatever the outcome. Asking for the file that is already loaded drops any pending switch.
     */
    public final void switchCache(String filename)
    {
        if (filename == null || filename.length() == 0)
            return;

        if (loadedFilename == null || loadedFilename.length() == 0)
            loadCache(filename);
        else if (!filename.equals(loadedFilename))
        {
            // save the current cache first; the pending one is loaded once saving ends
            pendingFilename = filename;
            // If a save of this file is already running, no new save starts here. The pending load
            // still follows when that save ends.
            saveCache(loadedFilename);
        }
        else
            pendingFilename = "";
    }

    /**
     * Only an item in DOWNLOADING state is sent a cancel request; items in any other state are
     * left as they are.
     */
    public final void cancelDownload(String uri)
	{
		if (cache == null || uri == null || uri.length() == 0)
			return;
		
		CacheState status = cache.getStatus(uri);
		
		if (status == CacheState.QUEUED)
		{
		}
		else if (status == CacheState.DOWNLOADING)
		{
			Intent intent = new Intent("com.mivoro.surahalbaqara.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
			intent.putExtra(EXTRA_FROM_URI, uri);
			this.startService(intent);
		}
	}

    /**
     * Returns false and does nothing when there is no cache, the uri is empty, there is no
     * connection, or the item is not cached. Otherwise it returns true, even when the stored path
     * is empty and nothing is removed.
     */
    public final boolean deleteCache(String uri)
    {
        boolean result = true;

        if (cache != null && uri != null && uri.length() > 0 && ConnectionState.isConnected() && cache.isCached(uri)) {
            String path = cache.getFilePath(uri);

            if (path != null && path.length() > 0) {
                File file = new File(path);

                if (file.exists()) {
                    // The file is removed asynchronously; DeleteCallback receives the uri and path
                    // to finish the update.
                    FileDeleteTask task = new FileDeleteTask(new DeleteCallback(this, uri, path));
                    task.execute(new String[] { path });
                }
                else {
                    // With the file already gone, the entry is reset straight away, with no delete
                    // task and no broadcast.
                    cache.setDownloaded(uri, false);
                    cache.setStatus(uri, CacheState.READY);
                }
            }
        }
        else
            result = false;
        return result;
    }

    final void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    final void broadcastFileError(String file)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, file);
		sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder(this);
	}

    @Override
    public void onCreate()
    {
   		// A fresh map replaces null or the shared EMPTY instance, so the listener is never
   		// attached to EMPTY.
   		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();
		cache.setListener(new ServiceCacheListener(this));
        // Each receiver is registered only once. The saving and loading flags are reset together
        // with their receivers, so stale state cannot block the first save or load.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivoro.surahalbaqara.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivoro.surahalbaqara.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivoro.surahalbaqara.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivoro.surahalbaqara.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivoro.surahalbaqara.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivoro.surahalbaqara.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivoro.surahalbaqara.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                saving = false;
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivoro.surahalbaqara.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivoro.surahalbaqara.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivoro.surahalbaqara.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFilename = "";
            }
        }
    }

	@Override
	public void onDestroy()
	{
        // The receivers are unregistered before the final save below, so that save's result is not
        // handled here.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFilename = "";
        }
        // savingFilename was just cleared, so this save is not skipped as a duplicate. If nothing
        // was ever loaded, loadedFilename is empty and no save starts.
        saveCache(loadedFilename);
		if (cache != null)
             cache.setListener((CacheListener) null);
		// From here on, the pass-through methods return their empty defaults.
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
 		String action = intent.getAction();
		
		if (action.equals(ACTION_START))
		{
		}
		else if (action.equals(ACTION_SAVE_CACHE))
		{
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty name falls back to the default cache file.
            if (filename == null || filename.length() == 0)
                filename = "com.mivoro.surahalbaqara_cache.dat";
            saveCache(filename);
		}
		else if (action.equals(ACTION_LOAD_CACHE))
		{
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0)
                filename = "com.mivoro.surahalbaqara_cache.dat";
            loadCache(filename);
		}
		else if (action.equals(ACTION_SET_ITEM))
		{
  		}
		else if (action.equals(ACTION_DOWNLOAD))
		{
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			downloadAudio(uri, overwrite, autoplay);
 		}
		else if (action.equals(ACTION_DELETE))
		{
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCache(uri);
		}
	   
		// START_NOT_STICKY: if the process is killed, the service is not restarted unless a new
		// start request arrives.
		return START_NOT_STICKY;
	}

    @Override
    public boolean onUnbind (Intent intent) {
        // Returning true makes the system call onRebind, instead of onBind, when clients bind
        // again.
        return true;
    }
}
