package com.fennorex.chilatalilbriki;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.fennorex.chilatalilbriki.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;

/** Service qui entretient un cache qui stocke des fichiers audio d'Internet (implémente l'interface CacheStore) */
public class AudioCacheService extends Service implements CacheStore {

	// données membres
	private CacheStore cache = new AudioCacheMap();
	private CacheStatusListener listener; // à appeler si les statuts des items changent
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
    private final Handler handler = new Handler();
    
    // cache courante (chargée en mémoire) ainsi que le cache en cours de chargement ou sauvegarde
    private String loadedFileName = ""; // nom du fichier du cache actuellement chargé en mémoire 
	private String loadingFileName; // nom du fichier du cache en cours de chargement
	private String savingFileName; // nom du fichier du cache en cours de sauvegarde
	private boolean loading;
	private boolean saving;
	private String pendingFileName = ""; // cache à charger une fois l'enregistrement du cache courant terminé
	

	/**
	 * Clients get the service instance itself through LocalBinder and call its methods directly.
	 */
	@Override public IBinder onBind(Intent intent) { return new LocalBinder<AudioCacheService>(this); }

	// enregistre un récepteur qui n'écoute que les broadcasts de l'application
	private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From Android 13, a runtime-registered receiver must declare whether it is exported.
		// NOT_EXPORTED limits delivery to broadcasts from this application.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else registerReceiver(receiver, filter);
	}
    
	// enregistre la cache courante dans le fichier passé en paramètre
    private void saveCache(String fileName) {
    	// Saving is refused for an empty name or for the file already being saved. A different
    	// name starts another saver even if one is still running.
    	if ((fileName != null) && (fileName.length() > 0) && (cache != null) && (! fileName.equals(this.savingFileName))) {
	    	Intent saverIntent = new Intent(this, AudioCacheSaver.class); 
	    	// The cache is passed by value inside the Intent, so the saver works on a snapshot
	    	// taken at this moment.
	    	saverIntent.putExtra("com.fennorex.chilatalilbriki.extra.AUDIO_CACHE", (AudioCacheMap) cache); // AudioCacheMap est Parcelable
	    	saverIntent.putExtra("com.fennorex.chilatalilbriki.extra.FILENAME", fileName);
	    	this.saving = true;
	    	this.savingFileName = fileName;
	    	startService(saverIntent); // Cela aura le comportement classique de création du service
    	}
    }
	
	// --------------------------------------------------------------------------
	// implémentation de l'interface CacheStore
	
    @Override public final CacheItem getItem(String fileName) { return ((this.cache != null) ? this.cache.getItem(fileName) : CacheItem.empty()); }
    /**
     * These delegations return neutral values when no cache exists, rather than failing.
     */
    @Override public final String getCacheFolder() { return ((this.cache != null) ? this.cache.getCacheFolder() : ""); }
    @Override public final void setListener(CacheStatusListener listener) { this.listener = listener; }
    @Override public final void setProgress(String fileName, int progress) { if (this.cache != null) this.cache.setProgress(fileName, progress); }
    @Override public final void setStatusAndProgress(String fileName, int progress, CacheStatus status) { if (this.cache != null) this.cache.setStatusAndProgress(fileName, progress, status); }
    @Override final public void setStatus(String fileName, CacheStatus status) { if (this.cache != null) this.cache.setStatus(fileName, status); }
    @Override final public void setFilePath(String fileName, String filePath) { if (this.cache != null) this.cache.setFilePath(fileName, filePath); }
    @Override final public void setDownloaded(String fileName, boolean isDownloaded) { if (this.cache != null) this.cache.setDownloaded(fileName, isDownloaded);  }
    
    // ------------------------------------------------
    // interface spéciale en plus de CacheStore: download()
    
    // télécharger les données (sur un autre Thread)
    public final boolean download(String uri, boolean forceReload, boolean autoPlay) {
    	// This returns false without any side effect for an empty or null uri, or once the cache
    	// has been released in onDestroy.
    	if ((this.cache == null) || (uri == null) || uri.length() <= 0) return false;
    	if (! forceReload) { // essayer une version en cache d'abord si on ne force pas le rechargement
	    	if (this.cache.isCached(uri)) {
		    	String filePath = this.cache.getFilePath(uri); // si l'élément est en cache et que l'on ne force pas le rechargement alors lire
		    	// A cache entry whose file has disappeared from disk falls through to a fresh
		    	// download instead of reporting ALREADY_IN_CACHE.
		    	if (new File(filePath).exists()) {
		    		this.cache.setStatus(uri, CacheStatus.READY);
					Intent alertIntent = new Intent();
					alertIntent.setAction("com.fennorex.chilatalilbriki.AudioCache.broadcast.ALREADY_IN_CACHE");
					alertIntent.addCategory(Intent.CATEGORY_DEFAULT);
					alertIntent.putExtra("com.fennorex.chilatalilbriki.extra.FROM_URI", uri);
					alertIntent.putExtra("com.fennorex.chilatalilbriki.extra.TO_PATH", filePath);
					alertIntent.putExtra("com.fennorex.chilatalilbriki.extra.AUTOPLAY", autoPlay);
					sendBroadcast(alertIntent);
					return true;
				}
	    	}
    	}
    	// l'élément n'est pas en cache ou en cache mais forcer le rechargement (se réactualiser)
		if (ConnectivityChecker.isConnected() == false) return false; // vérifier d'abord soi-même la connectivité Internet
		// QUEUED is set before the downloader starts. The downloader's DOWNLOADING broadcast later
		// moves the item on.
		this.cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);
		// mkdirs is harmless when the folder already exists.
		new File(this.cache.getCacheFolder()).mkdirs(); // s'assurer que le dossier de cache existe
    	// The destination path is stored in the item before the request is sent. The receiver only
    	// accepts uris the cache already contains.
    	String filePath = this.cache.createFileName(uri); // obtenir le chemin de la destination
    	this.cache.setFilePath(uri, filePath); // sauvegarder le chemin de fichier
		Intent downloadServiceIntent = new Intent(this, FileDownloader.class); // cela utilisera le comportement classique de création du service
		downloadServiceIntent.putExtra("com.fennorex.chilatalilbriki.extra.FROM_URI", uri);
		downloadServiceIntent.putExtra("com.fennorex.chilatalilbriki.extra.TO_PATH", this.cache.getFilePath(uri));
		downloadServiceIntent.putExtra("com.fennorex.chilatalilbriki.extra.ACCEPT_HEADER", "audio/*"); // n'accepter que les fichiers audio
		downloadServiceIntent.putExtra("com.fennorex.chilatalilbriki.extra.AUTOPLAY", autoPlay);
		downloadServiceIntent.putExtra("com.fennorex.chilatalilbriki.extra.OVERWRITE", false);
		ArrayList<String> unacceptableMimeTypes = new ArrayList<String>(); // types MIME refusés
		unacceptableMimeTypes.add("text/html");
		downloadServiceIntent.putStringArrayListExtra("com.fennorex.chilatalilbriki.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		startService(downloadServiceIntent);
    	return true; // succès: le service a été lancé
    }
	
    /**
     * The status is sent as the enum constant name, so receivers must map it back with valueOf.
     */
    final void broadcastStatus(String uri, CacheItem.CacheStatus status) {
    	Intent statusIntent = new Intent();
		statusIntent.setAction("com.fennorex.chilatalilbriki.AudioCache.broadcast.STATUS_CHANGE");
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra("com.fennorex.chilatalilbriki.extra.STATUS", status.name());
		statusIntent.putExtra("com.fennorex.chilatalilbriki.extra.FILE", uri);
		sendBroadcast(statusIntent);
    }
    
    /**
     * FILE is sent empty because there is no specific item to report.
     */
    final void broadcastError() {
    	Intent alertIntent = new Intent();
		alertIntent.setAction("com.fennorex.chilatalilbriki.AudioCache.broadcast.ERROR");
		alertIntent.addCategory(Intent.CATEGORY_DEFAULT);
		alertIntent.putExtra("com.fennorex.chilatalilbriki.extra.FILE", "");
		sendBroadcast(alertIntent);
    }
    
    // Pouvoir interroger le cache avant de faire une demande d'audio
    @Override public final boolean contains(String uri) { return((this.cache != null) ? this.cache.contains(uri) : false); }
    @Override public final boolean isCached(String uri) { return((this.cache != null) ? this.cache.isCached(uri) : false); }
    @Override public final CacheStatus getStatus(String uri) { return ((this.cache != null) ? this.cache.getStatus(uri) : CacheItem.CacheStatus.NONE); }

    @Override public final String getFilePath(String uri) { return ((this.cache != null) ? this.cache.getFilePath(uri) : ""); }
    @Override public final String getCacheName(String uri) { return ((this.cache != null) ? this.cache.getCacheName(uri) : ""); }
    @Override public final String createFileName(String uri) { return ((this.cache != null) ? this.cache.createFileName(uri) : ""); }
    
	// --------------------------------------------------------------------------
    
    final void loadCache(String fileName) { // charger une nouvelle cache dans la mémoire (Thread UI)
    	// A second request for the file already being loaded is ignored, so two loader services
    	// never race to replace the cache with the same file.
    	if ((fileName != null) && (fileName.length() > 0) && (this.cache != null) && (! fileName.equals(this.loadingFileName))) {
        	Intent myIntent = new Intent(this, AudioCacheLoader.class);
        	myIntent.putExtra("com.fennorex.chilatalilbriki.extra.FILENAME", fileName);
        	this.loading = true;
        	this.loadingFileName = fileName;
        	startService(myIntent); // Cela aura le comportement classique de création du service
        	// This clears the pending name when it is the file now being loaded, so the saver
        	// callbacks do not start the same load again.
        	if (fileName.equals(this.pendingFileName)) this.pendingFileName = ""; // le fichier en attente est maintenant en cours de chargement
    	}
    }    
    
    // interface (contract) cache
    public final void requestCache(String fileName) { // demander la liste d'items du cache (Thread UI)
     	if (fileName.length() <= 0) return;
    	
     	// With nothing loaded yet there is nothing to save first, so the load starts at once.
     	if ((this.loadedFileName == null) || this.loadedFileName.length() == 0) { // pas de cache chargée pour le moment
    		loadCache(fileName);
    		return;
    	}
     	
        // Switching to another cache file is done in two steps. The file currently in memory is
        // saved first, and the requested file is only remembered in pendingFileName. The actual
        // load starts when the saver reports back, so unsaved state is never overwritten by the
        // new load.
        if (! fileName.equals(this.loadedFileName)) { // placer la cache actuellement en mémoire sur le disque avant de charger la nouvelle
        	// Only the latest request is kept. If a second switch arrives while saving, it
        	// replaces the first pending name.
        	this.pendingFileName = fileName; // cache d'abord ce fichier à charger
        	saveCache(this.loadedFileName);
       	} else {
       		// The requested cache is already in memory. Any older pending request is dropped so it
       		// cannot override this one later.
       		this.pendingFileName = ""; // le cache demandé est déjà chargé -- plus rien en attente
       	}
    }
	
    public final void cancelDownload(String uri) { // annule le téléchargement
		if ((this.cache == null) || (uri == null) || (uri.length() <= 0)) return;
	 	// A queued item has no running transfer yet, so nothing is sent. Only a DOWNLOADING item
	 	// produces a CANCEL request, and any other status is a no-op.
	 	if (this.cache.getStatus(uri) == CacheItem.CacheStatus.QUEUED) return; // en attente de téléchargement
		if (this.cache.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING) { // si actuellement en cours de téléchargement, envoyer un intent à la classe
			Intent intent = new Intent("com.fennorex.chilatalilbriki.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.fennorex.chilatalilbriki.extra.FROM_URI", uri);
			startService(intent); // demander au service d'annuler
		}
    }
    
    // supprime le fichier d'un item du cache
    public final boolean deleteFile(final String uri) {
    	if ((this.cache == null) || (uri == null) || (uri.length() <= 0)) return false;
    	// Deletion also requires connectivity. Offline, this returns false and the file stays on
    	// disk.
    	if (ConnectivityChecker.isConnected() == false) return false; // vérifier d'abord soi-même la connectivité Internet
    	if (this.cache.isCached(uri) == false) return false; // l'item ne peut pas être supprimé si n'est pas dans le cache
    	final String filePath = this.cache.getFilePath(uri); // cache complet -- supprimer le fichier
    	if ((filePath != null) && (filePath.length() > 0)) {
	    	// The file is already gone, so only the item state is reset. This path returns true
	    	// synchronously and sends no DELETED broadcast.
	    	if (new File(filePath).exists() == false) { // si le fichier existe déjà plus alors effacer seulement son état dans notre cache
				this.cache.setDownloaded(uri, false); // le fichier n'est plus en rapport avec cette item
				this.cache.setStatus(uri, CacheStatus.READY);
				return true;
			}
	        // The callback runs after the background task ends. It updates the cache and
	        // broadcasts DELETED on success, or ERROR with the path on failure.
	        FileDeleteTask fileDeleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() { // supprimer le fichier local
				@Override public final void onResult(boolean succeeded) { // alerter du résultat de l'effacement
		             if (succeeded) { // effacer avec succès -- mettre à jour le cache
		            	 cache.setDownloaded(uri, false); // maintenant le fichier ne convient plus avec cet item
		            	 cache.setStatus(uri, CacheStatus.READY);
		 				 Intent alertIntent = new Intent();
		 				 alertIntent.setAction("com.fennorex.chilatalilbriki.AudioCache.broadcast.DELETED");
		 				 alertIntent.addCategory(Intent.CATEGORY_DEFAULT);
		 				 alertIntent.putExtra("com.fennorex.chilatalilbriki.extra.FROM_URI", uri);
		 				 alertIntent.putExtra("com.fennorex.chilatalilbriki.extra.TO_PATH", filePath);
		 				 sendBroadcast(alertIntent);
		             } else { // l'effacement a échoué
		 				 Intent alertIntent = new Intent();
		 				 alertIntent.setAction("com.fennorex.chilatalilbriki.AudioCache.broadcast.ERROR");
		 				 alertIntent.addCategory(Intent.CATEGORY_DEFAULT);
		 				 alertIntent.putExtra("com.fennorex.chilatalilbriki.extra.ERROR_MESSAGE", getString(R.string.unable_to_delete_file, filePath));
		 				 alertIntent.putExtra("com.fennorex.chilatalilbriki.extra.FILE", uri);
		 				 sendBroadcast(alertIntent);
		             }
				}
	        });

	        fileDeleter.execute(filePath); // lance la tâche qui supprime le fichier
    	}
    	// True here only means the deletion was started, or there was no path to delete. The real
    	// outcome arrives later through the callback broadcasts.
    	return true;
    }
    
    final void broadcastCancelled(String fileName) {
    	Intent alertIntent = new Intent();
		alertIntent.setAction("com.fennorex.chilatalilbriki.AudioCache.broadcast.CANCELLED");
		alertIntent.addCategory(Intent.CATEGORY_DEFAULT);
		alertIntent.putExtra("com.fennorex.chilatalilbriki.extra.FILENAME", fileName);
		sendBroadcast(alertIntent);
    }
    
	// --------------------------------------------------------------------------
	// cycle de création du Service
    
	@Override public void onCreate() {
		// The service may be recreated. An empty placeholder map is replaced by a real one so
		// setters have somewhere to store state.
		if ((this.cache == null) || (this.cache == AudioCacheMap.EMPTY)) this.cache = new AudioCacheMap(); // créer le dictionnaire
		this.cache.setListener(new CacheStatusListener() { // enregistrer un écouteur au cache -- alerter l'UI
			@Override public final void onStatusChanged(String fileName, CacheStatus status) {
				// The UI broadcast is sent first, then the listener registered through setListener
				// is notified.
				broadcastStatus(fileName, status); // tout d'abord émettre l'intent pour alerter l'UI
	            // ensuite appeler l'écouteur du Service
	            if (listener != null) listener.onStatusChanged(fileName, status);

			}
        });
		
		if (this.downloaderReceiver == null) { // créer un récepteur Broadcast pour recevoir des informations de l'intent service FileDownloader
			IntentFilter statusIntentFilter = new IntentFilter("com.fennorex.chilatalilbriki.FileDownloader.broadcast.DOWNLOADED");
			statusIntentFilter.addAction("com.fennorex.chilatalilbriki.FileDownloader.broadcast.DOWNLOADING");
			statusIntentFilter.addAction("com.fennorex.chilatalilbriki.FileDownloader.broadcast.CANCELLED");
			statusIntentFilter.addAction("com.fennorex.chilatalilbriki.FileDownloader.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        this.downloaderReceiver = new FileDownloaderReceiver();
	        if (this.downloaderReceiver != null) registerLocalReceiver(this.downloaderReceiver, statusIntentFilter);
		}
		
		if (this.saverReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter("com.fennorex.chilatalilbriki.AudioCacheSaver.broadcast.SAVED");
			statusIntentFilter.addAction("com.fennorex.chilatalilbriki.AudioCacheSaver.broadcast.CANCELLED");
			statusIntentFilter.addAction("com.fennorex.chilatalilbriki.AudioCacheSaver.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        this.saverReceiver = new AudioCacheSaverReceiver();
	        if (this.saverReceiver != null) {
	        	registerLocalReceiver(this.saverReceiver, statusIntentFilter);
	        	// The saving and loading flags are reset together with their receiver
	        	// registration, since replies are only observed while a receiver exists.
	        	this.saving = false;
	        	this.savingFileName = "";
	        }
		}
		
		if (this.loaderReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter("com.fennorex.chilatalilbriki.AudioCacheLoader.broadcast.LOADED");
			statusIntentFilter.addAction("com.fennorex.chilatalilbriki.AudioCacheLoader.broadcast.CANCELLED");
			statusIntentFilter.addAction("com.fennorex.chilatalilbriki.AudioCacheLoader.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        this.loaderReceiver = new AudioCacheLoaderReceiver();
	        if (this.loaderReceiver != null) {
	        	registerLocalReceiver(this.loaderReceiver, statusIntentFilter);
	        	this.loading = false;
	        	this.loadingFileName = "";
	        }
		}
	};
	    
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		// START only creates or keeps the service running. The work happens in onCreate.
		if (action.equals("com.fennorex.chilatalilbriki.AudioCache.action.START")) { // (re)-start du service
			;
		} else if (action.equals("com.fennorex.chilatalilbriki.AudioCache.action.SAVE_CACHE")) { // enregistrer la cache actuelle dans le fichier spécifique
			String cacheFileName = intent.getStringExtra("com.fennorex.chilatalilbriki.extra.FILENAME");
			// A missing or empty name falls back to the same default file used by LOAD_CACHE, so
			// SAVE and LOAD without a name refer to one file.
			if ((cacheFileName == null) || (cacheFileName.length() == 0)) cacheFileName = "com.fennorex.chilatalilbriki_cache.dat";
			saveCache(cacheFileName);
		} else if (action.equals("com.fennorex.chilatalilbriki.AudioCache.action.LOAD_CACHE")) { // charger le contenu d'un fichier spécifique en mémoire
			String cacheFileName = intent.getStringExtra("com.fennorex.chilatalilbriki.extra.FILENAME");
			if ((cacheFileName == null) || (cacheFileName.length() == 0)) cacheFileName = "com.fennorex.chilatalilbriki_cache.dat"; // si le nom passé est vide alors utiliser le nom de fichier par défaut
			loadCache(cacheFileName);
		} else if (action.equals("com.fennorex.chilatalilbriki.AudioCache.action.SET_ITEM")) {
			;
		} else if (action.equals("com.fennorex.chilatalilbriki.AudioCache.action.DOWNLOAD")) { // télécharger un item dans le cache ou réactualiser (reset) un fichier pour le remplacer
			String contentUri = intent.getStringExtra("com.fennorex.chilatalilbriki.extra.FROM_URI");
			boolean forceReload = intent.getBooleanExtra("com.fennorex.chilatalilbriki.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.fennorex.chilatalilbriki.extra.AUTOPLAY", false);
			download(contentUri, forceReload, autoPlay);
		} else if (action.equals("com.fennorex.chilatalilbriki.AudioCache.action.DELETE")) { // supprimer le fichier accompagnant l'item du système de fichiers
			String contentUri = intent.getStringExtra("com.fennorex.chilatalilbriki.extra.FROM_URI");
			deleteFile(contentUri);
		}
		// NOT_STICKY means the system does not restart the service on its own after it is killed.
		// A new start command is needed.
		return START_NOT_STICKY;
	}
	
	// Classe Broadcaster qui recevra les intents depuis le service de téléchargeur
	// (les notifications reçues sont ré-émises vers l'application)
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.fennorex.chilatalilbriki.FileDownloader.broadcast.DOWNLOADING".equals(action)) { // téléchargement en cours
				final String uri = intent.getStringExtra("com.fennorex.chilatalilbriki.extra.FROM_URI");
		   		// Progress for a uri the cache does not contain is dropped. This can happen after
		   		// a different cache file has been loaded.
		   		if ((uri == null) || (uri.length() <= 0) || (! cache.contains(uri))) return;
		   		final String filePath = intent.getStringExtra("com.fennorex.chilatalilbriki.extra.TO_PATH");
		   		cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
			   	Intent alertIntent = new Intent();
				alertIntent.setAction("com.fennorex.chilatalilbriki.AudioCache.broadcast.DOWNLOADING");
				alertIntent.addCategory(Intent.CATEGORY_DEFAULT);
				alertIntent.putExtra("com.fennorex.chilatalilbriki.extra.FROM_URI", uri);
				alertIntent.putExtra("com.fennorex.chilatalilbriki.extra.TO_PATH", filePath);
				sendBroadcast(alertIntent);
			}
			if ("com.fennorex.chilatalilbriki.FileDownloader.broadcast.DOWNLOADED".equals(action)) { // téléchargement complété
				final String uri = intent.getStringExtra("com.fennorex.chilatalilbriki.extra.FROM_URI");
		   		if ((uri == null) || (uri.length() <= 0) || (! cache.contains(uri))) return;
		   		final String filePath = intent.getStringExtra("com.fennorex.chilatalilbriki.extra.TO_PATH");
		   		// The downloaded flag is set before the status. The status listener fires on
		   		// setStatus and will then see a consistent item.
		   		cache.setDownloaded(uri, true); // fichier téléchargé avec succès
	    	    cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
	    		boolean autoPlay = intent.getBooleanExtra("com.fennorex.chilatalilbriki.extra.AUTOPLAY", false);
	    	    Intent alertIntent = new Intent();
				alertIntent.setAction("com.fennorex.chilatalilbriki.AudioCache.broadcast.DOWNLOADED");
				alertIntent.addCategory(Intent.CATEGORY_DEFAULT);
				alertIntent.putExtra("com.fennorex.chilatalilbriki.extra.FROM_URI", uri);
				alertIntent.putExtra("com.fennorex.chilatalilbriki.extra.TO_PATH", filePath);
				alertIntent.putExtra("com.fennorex.chilatalilbriki.extra.AUTOPLAY", autoPlay);
				sendBroadcast(alertIntent);
			} else if ("com.fennorex.chilatalilbriki.FileDownloader.broadcast.CANCELLED".equals(action)) { // téléchargement annulé
				final String uri = intent.getStringExtra("com.fennorex.chilatalilbriki.extra.FROM_URI");
		   		if ((uri == null) || (uri.length() <= 0) || (! cache.contains(uri))) return;
		   		cache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
			} else if ("com.fennorex.chilatalilbriki.FileDownloader.broadcast.ERROR".equals(action)) { // erreur technique lors du téléchargement
				final String uri = intent.getStringExtra("com.fennorex.chilatalilbriki.extra.FROM_URI");
		   		if ((uri == null) || (uri.length() <= 0) || (! cache.contains(uri))) return;
		   		cache.setStatus(uri, CacheItem.CacheStatus.ERROR);
		   		final String errorMessage = intent.getStringExtra("com.fennorex.chilatalilbriki.extra.ERROR_MESSAGE");
		   		// The downloader's explanatory message travels in the FILE extra of the ERROR
		   		// broadcast. Without a message, FILE is sent empty.
		   		if ((errorMessage != null) && (errorMessage.length() > 0)) { // le FileDownloader a envoyé un message explicatif d'erreur
			   		Intent alertIntent = new Intent();
					alertIntent.setAction("com.fennorex.chilatalilbriki.AudioCache.broadcast.ERROR");
					alertIntent.addCategory(Intent.CATEGORY_DEFAULT);
					alertIntent.putExtra("com.fennorex.chilatalilbriki.extra.FILE", errorMessage);
					sendBroadcast(alertIntent);
		   		} else broadcastError();
			}
		}
	}
	
	// ------------------------------------------------
	// Classe Broadcaster pour recevoir les intents depuis le service AudioCacheSaver
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	 		if ("com.fennorex.chilatalilbriki.AudioCacheSaver.broadcast.SAVED".equals(action)) { // enregistrement de fichier complété
	 			final String fileName = intent.getStringExtra("com.fennorex.chilatalilbriki.extra.FILENAME");
				// Broadcasts for any file other than the one being saved are ignored. This way, a
				// late reply from an earlier save cannot clear the current saving state or start
				// the pending load twice.
				if ((fileName == null) || (! fileName.equals(savingFileName))) return;
	 			Intent alertIntent = new Intent();
				alertIntent.setAction("com.fennorex.chilatalilbriki.AudioCache.broadcast.SAVED");
				alertIntent.addCategory(Intent.CATEGORY_DEFAULT);
				alertIntent.putExtra("com.fennorex.chilatalilbriki.extra.FILENAME", fileName);
				sendBroadcast(alertIntent);
				saving = false;
				savingFileName = "";
	 			// The pending load is triggered whether the save ended as SAVED, CANCELLED or
	 			// ERROR. A failed save therefore still lets the requested cache load.
	 			if ((pendingFileName != null) && (pendingFileName.length() > 0)) { // une requête de caching a été faite pendant l'enregistrement du cache -- charger le nouveau cache maintenant
	 				loadCache(pendingFileName);
	 				pendingFileName = "";
	 			}
	 		} else if ("com.fennorex.chilatalilbriki.AudioCacheSaver.broadcast.CANCELLED".equals(action)) { // annulation de l'enregistrement
	 			final String fileName = intent.getStringExtra("com.fennorex.chilatalilbriki.extra.FILENAME"); 
	 			if ((fileName == null) || (! fileName.equals(savingFileName))) return;
	 			broadcastCancelled(fileName);
	 			saving = false;
	 			savingFileName = "";
	 			if ((pendingFileName != null) && (pendingFileName.length() > 0)) { // une requête de caching a été faite pendant l'enregistrement du cache -- charger le nouveau cache maintenant
	 				loadCache(pendingFileName);
	 				pendingFileName = "";
	 			}
	 		} else if ("com.fennorex.chilatalilbriki.AudioCacheSaver.broadcast.ERROR".equals(action)) { // erreur technique d'enregistrement de fichier
	 			final String fileName = intent.getStringExtra("com.fennorex.chilatalilbriki.extra.FILENAME"); 
	 			if ((fileName == null) || (! fileName.equals(savingFileName))) return;
	 			broadcastError();
	 			saving = false;
	 			savingFileName = "";
	 			if ((pendingFileName != null) && (pendingFileName.length() > 0)) { // une requête de caching a été faite pendant l'enregistrement du cache -- charger le nouveau cache maintenant
	 				loadCache(pendingFileName);
	 				pendingFileName = "";
	 			}
	 		}
		}
	}
	
	// ------------------------------------------------	
	// Classe Broadcaster pour recevoir les intents depuis le service AudioCacheLoader
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
	 		if ("com.fennorex.chilatalilbriki.AudioCacheLoader.broadcast.LOADED".equals(action)) { // chargement complété
	 			final String fileName = intent.getStringExtra("com.fennorex.chilatalilbriki.extra.FILENAME");
				// The same filtering applies to the loader. A result for a file that is no longer
				// the one being loaded leaves the cache untouched.
				if ((fileName == null) || (! fileName.equals(loadingFileName))) return; // ce n'est pas un Broadcast en rapport avec une cache en cours de chargement
				loadedFileName = fileName; // définir le nom de fichier de la cache chargée
				// The loader hands back a new parcelled map that replaces the whole in-memory
				// cache. Nothing from the previous map carries over, including its listener, which
				// is why a listener is attached again just below.
				cache = (AudioCacheMap) intent.getParcelableExtra("com.fennorex.chilatalilbriki.extra.AUDIO_CACHE"); // replacer la cache avec le nouveau contenu du dictionnaire unique
				// If the file just loaded was also pending, forget it, so it is not loaded a
				// second time after the next save.
				if (fileName.equals(pendingFileName)) pendingFileName = ""; // si la cache que nous venons de charger était en attente; alors nous n'aurons pas besoin de la charger de nouveau
				// This must run on every load. Without it, status changes on the newly loaded map
				// would reach neither the UI broadcast nor the Service listener.
				cache.setListener(new CacheStatusListener() { // réaffecter l'écouteur
		 			@Override public final void onStatusChanged(String fileName, CacheStatus status) {
		 				broadcastStatus(fileName, status); // tout d'abord émettre l'intent pour alerter l'UI
		 	            // ensuite appeler l'écouteur du Service
		 	            if (listener != null) listener.onStatusChanged(fileName, status);
		 			}
			    });
		 		Intent alertIntent = new Intent();
				alertIntent.setAction("com.fennorex.chilatalilbriki.AudioCache.broadcast.LOADED");
				alertIntent.addCategory(Intent.CATEGORY_DEFAULT);
				alertIntent.putExtra("com.fennorex.chilatalilbriki.extra.FILENAME", fileName);
				sendBroadcast(alertIntent);
				loading = false;
				loadingFileName = "";
			} else if ("com.fennorex.chilatalilbriki.AudioCacheLoader.broadcast.CANCELLED".equals(action)) { // annulation du chargement 
				final String fileName = intent.getStringExtra("com.fennorex.chilatalilbriki.extra.FILENAME"); 
				if ((fileName == null) || (! fileName.equals(loadingFileName))) return; // ce n'est pas un Broadcast en rapport avec une cache en cours de chargement
				broadcastCancelled(fileName);
				loading = false;
				loadingFileName = "";
			} else if ("com.fennorex.chilatalilbriki.AudioCacheLoader.broadcast.ERROR".equals(action)) {   // erreur technique de chargement de fichier
				final String fileName = intent.getStringExtra("com.fennorex.chilatalilbriki.extra.FILENAME"); 
				if ((fileName == null) || (! fileName.equals(loadingFileName))) return; // ce n'est pas un Broadcast en rapport avec une cache en cours de chargement
				broadcastError();
				loading = false;
				loadingFileName = "";
			}
		}
	}
	

	// On enregistre le cache courant avant la destruction du Service
	@Override public void onDestroy() {
		// Receivers are unregistered before the final save.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		
		// sauvegardes
		saveCache(this.loadedFileName);
		// The listener is detached so that no status broadcasts come from a cache being released.
		if (cache != null) cache.setListener(null); // arrêter le rappel de l'écouteur
		// After this, every CacheStore accessor returns its fallback: an empty item, an empty
		// string, false or NONE.
		cache = null;
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again after all have
	 * unbound.
	 */
	@Override public boolean onUnbind(Intent intent) { return true; } // true: onRebind() sera appelé lors des liaisons suivantes
	
}
