/*
 * Keeps the app's offline download state in static fields of an Android service. downloadList
 * holds the packs that screens show, fullDownloadList holds every known pack and is saved to
 * main.db, and downloadOrder holds the per-user order saved in the cache folder. At most one pack
 * runs at a time as activeGroup, started by startDownload or startNextDownload; the others are
 * queued or paused, and marker files named queueTemp- or pauseTemp- in the cache folder let those
 * states survive a restart. validateDownloads rebuilds everything from the files on disk, the
 * markers and DataManager.movieList, then restores the saved order. Receivers for wifi, storage
 * mounts and mobile data pause or resume the running pack, and most static methods use instance as
 * their Context, so onCreate must have run first.
 */
package com.ralvora.privilege3.download;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ralvora.privilege3.DataManager;
import com.ralvora.privilege3.PMMainActivity;
import com.ralvora.privilege3.ProductDetails;
import com.ralvora.privilege3.ServiceConstants;
import com.ralvora.privilege3.network.data.BaseItem;
import com.ralvora.privilege3.network.data.DownloadUrlRequest;
import com.ralvora.privilege3.network.data.MovieItem;
import com.ralvora.privilege3.network.data.SeriesItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadManager extends Service {
	/**
	 * Order is meaningful: after updateQueue, index 0 is the running or first download, followed
	 * by queued, paused and then completed packs. reorderDownloadList replaces this object, so a
	 * reference kept by a caller can go stale after a rescan.
	 */
	public static List<DownloadPack> downloadList = new ArrayList<DownloadPack>();
	/**
	 * Superset of downloadList that also keeps packs filtered out of the visible list.
	 * saveDownloadData serializes exactly this list, onCreate reads it back, and
	 * getAllDownloadPack searches it so each movie/child pair is added only once.
	 */
	private static List<DownloadPack> fullDownloadList = new ArrayList<DownloadPack>();
	/**
	 * Mirrors downloadList entry for entry after each cacheQueueOrder. reorderDownloadList uses it
	 * to restore positions after validateDownloads clears downloadList.
	 */
	private static List<OrderItem> downloadOrder = new ArrayList<DownloadManager.OrderItem>();
	/**
	 * A non-null activeGroup means a download is running; the isDownloading methods read only this
	 * field. activePack is the pack last handed to a group and is not cleared when the group
	 * stops, so cancelActiveDownload and clearGroup act only when both agree on movie and child
	 * id.
	 */
	private static DownloadGroup activeGroup = null;
	private static DownloadPack activePack = null;
	/**
	 * Set by setStatic from onCreate and cleared by closeDownloadManager. Static helpers that need
	 * a Context, or the files and cache folders, rely on it and fail while it is null.
	 */
	private static DownloadManager instance;
	// Copy-on-write: the network and download threads walk the listeners while screens add and
	// remove themselves on the UI thread.
	private static List<DownloadListener> downloadListeners = new CopyOnWriteArrayList<DownloadListener>();


	/**
	 * Values kept in mDownloadLocation and downloadLocation; downloadedFileCheck records which of
	 * the two roots a file was found under.
	 */
	public static final int INTERNAL_DIRECTORY = 0;
	public static final int EXTERNAL_DIRECTORY = 1;

	/**
	 * Return codes of startDownload and startQueueDownload; the queuing path always reports
	 * DOWNLOAD_SUCCESS.
	 */
	public static final int DOWNLOAD_SUCCESS = 0;
	public static final int DOWNLOAD_FAIL_WIFI = 1;
	public static final int DOWNLOAD_FAIL_DATA = 2;
	public static final int DOWNLOAD_FAIL_SPACE = 3;
	public static final int DOWNLOAD_FAIL_OTHER = 4;
	
	/**
	 * Selectors for getFileName(BaseItem, int, int), separate from the ServiceConstants FILE_TYPE
	 * values stored in DownloadItem.fileType.
	 */
	public static final int FILE_VIDEO = 1;
	public static final int FILE_AUDIO = 2;
	public static final int FILE_SUBTITLE = 3;
	public static final int FILE_TRACK = 4;
	public static final int FILE_FORCED_SUBTITLE = 5;
	
	// Storage directories
	public static File internalDirectory;
	/**
	 * Null whenever no writable secondary volume is known; checkExternal sets it and the storage
	 * receiver clears it on removal or eject.
	 */
	public static File externalDirectory;
	public static File fileDirectory;
	/**
	 * Ends with a slash because findAndDelete joins it to a file name by plain string
	 * concatenation.
	 */
	public static final String folderName = "Privilege Movies/";
	/**
	 * Lives in the service's files folder and holds the serialized fullDownloadList.
	 */
	private static final String MGMT_DATABASE = "main.db";

	// External files path used below API level 19
	private static final String EXTERNAL_PATH_V2 = "/storage/sdcard1/Android/data/com.ralvora.privilege2/files";
	
	/**
	 * Returned from onBind so an in-process client can reach the running service object.
	 */
	private class LocalBinder extends Binder {
		public  DownloadManager getService() {
			return DownloadManager.this;
		}
	}
    
	private IBinder binder = new LocalBinder();

	/**
	 * When wifi is enabled, a running group resumes through restartDownload. When wifi goes down,
	 * the group is paused unless mobile data is allowed and some network is still connected. With
	 * no group running, restartDownload and cancelActiveDownload do nothing, though listeners
	 * still get onWifiLost.
	 */
	private BroadcastReceiver wifiListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// A missing extra reads as WIFI_STATE_UNKNOWN and falls to the default branch, as does
			// WIFI_STATE_ENABLING.
			int extra = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
			
			switch(extra){
			case WifiManager.WIFI_STATE_ENABLED: // Restart the cancelled download
				restartDownload();
				break;
			case WifiManager.WIFI_STATE_DISABLING:
			case WifiManager.WIFI_STATE_DISABLED:
				// Stop the download unless mobile data is allowed and connected
				if(!DataManager.getMobilePref(instance)){
					for(DownloadListener listener : getDownloadListeners()){
						listener.onWifiLost(false);
					}
					// Listeners hear onWifiLost before the cancel, while activeGroup still points
					// at the running group; the mobile-data listener below calls them after the
					// cancel instead.
					cancelActiveDownload(true);
				} else {
					// With mobile data allowed, the download keeps running as long as the active
					// network, wifi or mobile, is connected.
					ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo ninfo = cm.getActiveNetworkInfo();
					if(!(ninfo != null && ninfo.isConnected())){
						for(DownloadListener listener : getDownloadListeners()){
							listener.onWifiLost(false);
						}
						cancelActiveDownload(true);
					}
				}
				break;
			default:
				break;
			}

		}

	};

	

	
	/**
	 * Registered in onCreate for mount, removal and eject with the file scheme. A mount rescans
	 * storage and tells listeners. Removal or eject drops externalDirectory, pauses a running
	 * download that writes to the card, rescans, and then tells listeners.
	 */
	private BroadcastReceiver externalListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Need to check active download....
			String action = intent.getAction();

			if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
				// The order is saved before the rescan because validateDownloads clears
				// downloadList and rebuilds it, and reorderDownloadList then restores positions
				// from downloadOrder.
				cacheQueueOrder(instance);
			    validateDownloads();

				for (DownloadListener listener : getDownloadListeners())
					listener.onSdCardAction(action);

	        	return;
	        }
			// Cleared before the rescan so checkExternal inside validateDownloads decides again
			// whether a card is usable; findAndDelete skips the secondary root while this is null.
			externalDirectory = null;
			
			// Check to see if there was a download in progress to external directory
			if (activeGroup != null
					&& activeGroup.isDownloadingToExternal()) {

				// Cancel the active download and cache the order
				cancelActiveDownload(true);
				cacheQueueOrder(instance);
			    validateDownloads();



			    // Pause the first queued download
			    if(downloadList.size() > 0 && !downloadList.get(0).mIsPaused){
					for(int i = 0; i < downloadList.size(); i++){
					    DownloadPack dlPack = downloadList.get(i);
					    if(dlPack == null)
						continue;
					    if(dlPack.mIsQueued){
						dlPack.setIsQueued(false);
						dlPack.mIsPaused = true;
						dlPack.deleteTempFile("queueTemp-", instance);
						dlPack.createTempFile("pauseTemp-", instance);
						break;
					    }
					}
			    }

			} else {
				cacheQueueOrder(instance);
			    validateDownloads();


			}
			android.util.Log.e("SD Card Listener","list count - "+downloadList.size());

			for (DownloadListener listener : getDownloadListeners())
				listener.onSdCardAction(action);


		}
	};

	/**
	 * Any data state other than DATA_CONNECTED pauses the running download and notifies listeners,
	 * but only when wifi is not connected, so losing mobile data while on wifi changes nothing.
	 */
	private PhoneStateListener networkListener = new PhoneStateListener() {
		@Override
		public void onDataConnectionStateChanged(int state) {
			if (state != TelephonyManager.DATA_CONNECTED) {
				// Mobile data is not connected, stop the download unless wifi is up
				ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (!mWifi.isConnected()) {
					cancelActiveDownload(true);
					for (DownloadListener listener : getDownloadListeners()) {
						listener.onWifiLost(false);
					}
				}
			}
		}
	};
	
	
	/**
	 * The first pack of the movie wins, with -1 on either side acting as a wildcard. Example:
	 * searching (42, 7) skips a pack (42, 5) but returns a pack (42, -1); searching (42, -1)
	 * returns the first pack of movie 42 whatever its child id.
	 */
	public static DownloadPack getDownloadPack(int movieId, int childId){
		for(DownloadPack dlItem : downloadList){
			if(dlItem == null)
				continue;
			if(dlItem.mMovieId == movieId){
				if((childId != -1) && (dlItem.mChildId != -1)){
					if(dlItem.mChildId == childId)
						return dlItem;
				} else 
					return dlItem;
			}
		}
		return null;
	}
	
	/**
	 * Ignores child ids and returns the first pack of the movie in list order, so for a series it
	 * is whichever episode sits highest.
	 */
	public static DownloadPack getDownloadPack(int movieId){
		for(DownloadPack dlItem : downloadList){
			if(dlItem == null)
				continue;
			if(dlItem.mMovieId == movieId){
				return dlItem;
			}
		}
		return null;
	}
	
	/**
	 * Returns a bare file name, relative to folderName under either root, or null when there is no
	 * pack, no such file item, or no item in the wanted language. Movies look up with child -1,
	 * series with the episode's child product id. Audio and forced subtitles are matched against
	 * the item's current audio language, plain subtitles against its current subtitle language.
	 */
	public static String getFileName(BaseItem item, int episode, int fileType){
		DownloadPack pack;
		if (item instanceof MovieItem)
			pack = getDownloadPack(item.mMovieId, -1);
		else
			pack = getDownloadPack(item.mMovieId, ((SeriesItem)item).mEpisodes.get(episode).mAudioOptions.mChildProductId);
		
		if (pack == null)
			return null;
		
		if (fileType == FILE_VIDEO)
			return (pack.mVideoFile == null) ? null : getFileName(pack.mVideoFile);
		else if (fileType == FILE_TRACK)
			return (pack.mTrackFile == null) ? null : getFileName(pack.mTrackFile);
		else if (fileType == FILE_AUDIO){
			for (int i = 0; i < pack.mAudioFiles.size(); i++){
				if (pack.mAudioFiles.get(i).language.equals(item.mCurrentAudioLanguage))
					return getFileName(pack.mAudioFiles.get(i));
			}
		}else if (fileType == FILE_SUBTITLE){
			for (int i = 0; i < pack.mSubFiles.size(); i++){
				if (pack.mSubFiles.get(i).language.equals(item.mCurrentSubLanguage))
					return getFileName(pack.mSubFiles.get(i));
			}
		}
		else if (fileType == FILE_FORCED_SUBTITLE){
			for (int i = 0; i < pack.mForcedSubFiles.size(); i++){
				if (pack.mForcedSubFiles.get(i).language.equals(item.mCurrentAudioLanguage))
					return getFileName(pack.mForcedSubFiles.get(i));
			}
		}
		return null;
	}
	
	/**
	 * True only when the first audio item in that language has downloadedSize at least equal to
	 * totalSize; with no pack or no item in that language the answer is false. Example: 150 of 200
	 * bytes gives false, while 200 of 200 gives true.
	 */
	public static boolean checkIfLanguageDownloaded(BaseItem item, int episode, String audioLanguage){

		DownloadPack pack;
		if (item instanceof MovieItem)
			pack = getDownloadPack(item.mMovieId, -1);
		else
			pack = getDownloadPack(item.mMovieId, ((SeriesItem)item).mEpisodes.get(episode).mAudioOptions.mChildProductId);
		
		if (pack != null){
			for (int i = 0; i < pack.mAudioFiles.size(); i++){
				if (pack.mAudioFiles.get(i).language.equals(audioLanguage))
					return pack.mAudioFiles.get(i).downloadedSize >= pack.mAudioFiles.get(i).totalSize;
			}
		}
		return false;
	}
	
	/**
	 * The isDownloading overloads read only activeGroup, so a queued or paused pack never counts;
	 * in the two-argument form a childId of -1 matches any episode of the movie.
	 */
	public static boolean isDownloading() {
		return activeGroup != null;
	}

	public static boolean isDownloading(int movieId) {
		return activeGroup != null && activeGroup.getMovieId() == movieId;
	}

	public static boolean isDownloading(int movieId, int childId) {
		return activeGroup != null && activeGroup.getMovieId() == movieId
				&& (childId == -1 ||  activeGroup.getChildId() == childId);
	}

	/**
	 * The first pack of the movie decides. It counts as paused when it is not queued and is either
	 * flagged paused or already has some bytes on disk, so the running pack, which has bytes and
	 * is not queued, can also report true here.
	 */
	public static boolean isDownloadingPaused(int movieId) {
		for (DownloadPack dlItem : downloadList) {
			if (dlItem == null)
				continue;
			if (dlItem.mMovieId == movieId)
				return !dlItem.mIsQueued && (dlItem.mIsPaused || dlItem.mTotalDownloadedSize > 0);

		}

		return false;
	}

	/**
	 * Same test narrowed by child id, with -1 matching any child.
	 */
	public static boolean isDownloadingPaused(int movieId, int childId) {
		for (DownloadPack dlItem : downloadList) {
			if (dlItem == null)
				continue;
			if (dlItem.mMovieId == movieId
					&& (childId == -1 || dlItem.mChildId == childId))
				return !dlItem.mIsQueued && (dlItem.mIsPaused || dlItem.mTotalDownloadedSize > 0);

		}

		return false;
	}
	

	/**
	 * Recomputes sizes on every pack it passes, not only on the match, so the result reflects the
	 * files counted by the last validateDownloads.
	 */
	public static boolean isDownloaded(int movieId) {
		for (DownloadPack dlItem : downloadList) {
			if (dlItem == null)
				continue;
			dlItem.calculateSizes();
			if (dlItem.mMovieId == movieId)
				return dlItem.isComplete();

		}

		return false;
	}

	/**
	 * Same as isDownloaded(int) but narrowed by child id; -1 matches any child.
	 */
	public static boolean isDownloaded(int movieId, int childId) {
		for (DownloadPack dlItem : downloadList) {
			if (dlItem == null)
				continue;
			dlItem.calculateSizes();
			if (dlItem.mMovieId == movieId
					&& (childId == -1 || dlItem.mChildId == childId))
				return dlItem.isComplete();

		}

		return false;
	}

	/**
	 * Only the first pack of the movie is checked, so a later queued episode of the same series is
	 * not seen.
	 */
	public static boolean isQueued(int movieId) {
		for (DownloadPack dlItem : downloadList) {
			if (dlItem != null && dlItem.mMovieId == movieId) {
				return dlItem.mIsQueued;
			}

		}

		return false;
	}

	public static boolean isQueued(int movieId, int childId) {
		for (DownloadPack dlItem : downloadList) {
			if (dlItem != null
					&& dlItem.mMovieId == movieId
					&& (childId == -1 || dlItem.mChildId == childId)) {
				return dlItem.mIsQueued;
			}
		}
		return false;
	}
	
	/**
	 * Checks whether any downloads to external storage are paused or queued.
	 * @return true when a download going to the external directory is queued or paused
	 */
	public static boolean isExternalDownloadPausedOrQueued(){
		for(int i = 0; i < downloadList.size(); i++){
			DownloadPack pack = downloadList.get(i);
			if(pack.mDownloadLocation == EXTERNAL_DIRECTORY){
				if(pack.mIsPaused || pack.mIsQueued)
					return true;
			}
		}
		return false;
	}
	
	/**
	 * True for a pack in any state, finished ones included. isDownloaded is reached only when the
	 * pack is not queued, and it calls calculateSizes on the way.
	 */
	public static boolean hasStartedDownloading(int movieId) {
		return isQueued(movieId) || isDownloaded(movieId) || isDownloading(movieId) || isDownloadingPaused(movieId);
	}

	public static boolean hasStartedDownloading(int movieId, int childId) {
		return isQueued(movieId, childId) || isDownloaded(movieId, childId) || isDownloading(movieId, childId) || isDownloadingPaused(movieId, childId);
	}

	/**
	 * Unlike hasStartedDownloading, this ignores the running group and asks only the pack itself
	 * through downloadStarted.
	 */
	public static boolean hasContentStartedDownload(int movieId, int childId) {
		for (DownloadPack dlItem : downloadList) {
			if (dlItem != null
					&& dlItem.mMovieId == movieId
					&& (childId == -1 || dlItem.mChildId == childId)) {
				return dlItem.downloadStarted();
			}
		}
		return false;
	}

	/**
	 * CopyOnWriteArrayList.add accepts duplicates, so registering the same listener twice makes it
	 * receive every callback twice; remove drops one occurrence per call.
	 */
	public static void addDownloadListener(DownloadListener listener){
		downloadListeners.add(listener);
	}

	public static void removeDownloadListener(DownloadListener listener){
		downloadListeners.remove(listener);
	}

	/**
	 * Returns the live copy-on-write list, so a loop over it works on a snapshot even if listeners
	 * are added or removed meanwhile.
	 */
	protected static List<DownloadListener> getDownloadListeners(){
		return downloadListeners;
	}

	/**
	 * Builds a fresh pack with video, track, one audio item for the chosen language, and every
	 * subtitle and forced subtitle in details, summing their sizes into mTotalSize. Example: video
	 * 1000, track 10, audio 200, two subtitles of 5 and one forced subtitle of 3 give 1223. If no
	 * audio track matches the language, an audio item is still added, with language, size and
	 * location left unset.
	 */
	private static DownloadPack setupNewDownloadPack(ProductDetails details, int movieId, int childId,
			String language, int prefLocation) {
		DownloadPack download = new DownloadPack();
		download.mDownloadLocation = prefLocation;
		download.mCurrentLanguage = language;
		download.mMovieId = movieId;
		download.mChildId = childId;
		
		// Set up video file
		download.mVideoFile = new DownloadItem();
		download.mVideoFile.movieId = movieId;
		download.mVideoFile.childId = childId;
		download.mVideoFile.language = null;
		download.mVideoFile.totalSize = details.video.mTotalBytes;
		download.mVideoFile.fileType = details.video.mFileType;
		download.mVideoFile.downloadLocation = prefLocation;
		download.mTotalSize = download.mVideoFile.totalSize;
		
		// Set up track file
		download.mTrackFile = new DownloadItem();
		download.mTrackFile.movieId = movieId;
		download.mTrackFile.childId = childId;
		download.mTrackFile.language = null;
		download.mTrackFile.totalSize = details.track.mTotalBytes;
		download.mTrackFile.fileType = details.track.mFileType;
		download.mTrackFile.downloadLocation = prefLocation;
		download.mTotalSize += download.mTrackFile.totalSize;
		
		// Set up audio files
		DownloadItem audio = new DownloadItem();
		audio.childId = childId;
		audio.movieId = movieId;
		for (int i = 0; i < details.audio.size(); i++){
			if (!details.audio.get(i).mLanguage.equals(language))
				continue;
			audio.totalSize = details.audio.get(i).mTotalBytes;
			audio.fileType = details.audio.get(i).mFileType;
			audio.language = language;
			audio.downloadLocation = prefLocation;
			break;
		}
		
		download.mAudioFiles.add(audio);
		download.mTotalSize += audio.totalSize;

		// Add in all sub files
		for (int i = 0; i < details.subtitles.size(); i++){
			DownloadItem sub = new DownloadItem();
			sub.movieId = movieId;
			sub.childId = childId;
			sub.totalSize = details.subtitles.get(i).mTotalBytes;
			sub.language = details.subtitles.get(i).mLanguage;
			sub.fileType = details.subtitles.get(i).mFileType;
			sub.downloadLocation = prefLocation;
			download.mTotalSize += sub.totalSize;
			download.mSubFiles.add(sub);
		}
		
		for (int i = 0; i < details.forcedSubtitles.size(); i++){
			DownloadItem sub = new DownloadItem();
			sub.movieId = movieId;
			sub.childId = childId;
			sub.totalSize = details.forcedSubtitles.get(i).mTotalBytes;
			sub.language = details.forcedSubtitles.get(i).mLanguage;
			sub.fileType = details.forcedSubtitles.get(i).mFileType;
			sub.downloadLocation = prefLocation;
			// isForced makes getFileName append _F, which keeps forced subtitle files apart from
			// plain ones in the same language.
			sub.isForced = true;
			download.mTotalSize += sub.totalSize;
			download.mForcedSubFiles.add(sub);
		}

		// Video and track stay without a language, being shared by every audio language of the
		// pack.
		download.mTrackFile.language = null;
		download.mVideoFile.language = null;
		
		return download;
	}

	/**
	 * Brings an existing pack in line with fresh details. Audio for the new language is refreshed
	 * or added while items in other languages stay, video and track sizes are refreshed or
	 * created, subtitles no longer offered are dropped and new ones added, and calculateSizes
	 * recomputes the totals. Location fields follow pack.mDownloadLocation, which callers set
	 * before calling.
	 */
	private static void updateDownloadPack(DownloadPack pack,
			ProductDetails details, String lang) {
		
		pack.mCurrentLanguage = lang;
		
		// Setup audio file correctly
		boolean hasAudioItem = false;
		// An exception inside the audio match is printed and skipped; hasAudioItem then keeps the
		// value it had when thrown, so a second audio item for the language may be appended below.
		try {
		for (int i = 0; i < pack.mAudioFiles.size(); i++){
			if (pack.mAudioFiles.get(i).language == null)
				continue;
			if(pack.mAudioFiles.get(i).language.equals(lang)){
				for (int dIte = 0; dIte < details.audio.size(); dIte++){
					if (!details.audio.get(dIte).mLanguage.equals(lang))
						continue;
					pack.mAudioFiles.get(i).totalSize = details.audio.get(dIte).mTotalBytes;
					pack.mAudioFiles.get(i).fileType = details.audio.get(dIte).mFileType;
					pack.mAudioFiles.get(i).downloadLocation  = pack.mDownloadLocation;
					hasAudioItem = true;
					break;
				}
			}
		}
		} catch (Exception e){
			e.printStackTrace();
		}
		
		// Reached when no existing item has the language; as in setupNewDownloadPack, an item is
		// added even if details offers no audio in that language.
		if (!hasAudioItem){
			DownloadItem audio = new DownloadItem();
			audio.movieId = pack.mMovieId;
			audio.childId = pack.mChildId;
			for (int i = 0; i < details.audio.size(); i++){
				if (!details.audio.get(i).mLanguage.equals(lang))
					continue;
				audio.totalSize = details.audio.get(i).mTotalBytes;
				audio.fileType = details.audio.get(i).mFileType;
				audio.language = lang;
				audio.movieId = pack.mMovieId;
				audio.childId = pack.mChildId;
				audio.downloadLocation = pack.mDownloadLocation;
				break;
			}
			pack.mAudioFiles.add(audio);
		}
		
		// Update the reference size of video and track
		if (pack.mVideoFile != null){
			pack.mVideoFile.totalSize = details.video.mTotalBytes;
			pack.mVideoFile.downloadLocation = pack.mDownloadLocation;
		} else {
			pack.mVideoFile = new DownloadItem();
			pack.mVideoFile.totalSize = details.video.mTotalBytes;
			pack.mVideoFile.fileType = details.video.mFileType;
			pack.mVideoFile.movieId = pack.mMovieId;
			pack.mVideoFile.childId = pack.mChildId;
			pack.mVideoFile.downloadLocation = pack.mDownloadLocation;
			pack.mVideoFile.language = null;
		}

		if (pack.mTrackFile != null){
			pack.mTrackFile.totalSize = details.track.mTotalBytes;
			pack.mTrackFile.downloadLocation = pack.mDownloadLocation;
		} else {
			pack.mTrackFile = new DownloadItem();
			pack.mTrackFile.totalSize = details.track.mTotalBytes;
			pack.mTrackFile.fileType = details.track.mFileType;
			pack.mTrackFile.movieId = pack.mMovieId;
			pack.mTrackFile.childId = pack.mChildId;
			pack.mTrackFile.downloadLocation = pack.mDownloadLocation;
			pack.mTrackFile.language = null;
		}
		
		// Setup Subtitles
		for (int sIte = 0; sIte < pack.mSubFiles.size(); sIte++){
			DownloadItem sub = pack.mSubFiles.get(sIte);
			boolean found = false;
			for (int i = 0; i < details.subtitles.size(); i++){
				DownloadUrlRequest.Response.ProductTrack product = details.subtitles.get(i);
				if ((sub.language != null) && sub.language.equals(product.mLanguage)){
					found = true;
					break;
				}
			}
			if (!found){
				pack.mSubFiles.remove(sIte);
				sIte--;
			} 
		}
		
		// New subtitles are collected separately and appended after the loop, so the inner search
		// never matches an item added in the same pass; the list is then cleared and reused for
		// forced subtitles.
		ArrayList<DownloadItem> newSubs = new ArrayList<DownloadItem>();
		for (int sIte = 0; sIte < details.subtitles.size(); sIte++){
			DownloadUrlRequest.Response.ProductTrack product = details.subtitles.get(sIte);
			boolean found = false;
			for (int i = 0; i < pack.mSubFiles.size(); i++){
				DownloadItem sub = pack.mSubFiles.get(i);
				if ((sub.language != null) && sub.language.equals(product.mLanguage)){
					sub.movieId = pack.mMovieId;
					sub.childId = pack.mChildId;
					sub.totalSize = product.mTotalBytes;
					sub.language = product.mLanguage;
					sub.fileType = product.mFileType;
					sub.downloadLocation = pack.mDownloadLocation;
					found = true;
					break;
				} 
			}
			
			if (!found){
				DownloadItem sub = new DownloadItem();
				sub.movieId = pack.mMovieId;
				sub.childId = pack.mChildId;
				sub.totalSize = product.mTotalBytes;
				sub.language = product.mLanguage;
				sub.fileType = product.mFileType;
				sub.downloadLocation = pack.mDownloadLocation;
				newSubs.add(sub);
			}
		}
		pack.mSubFiles.addAll(newSubs);
		newSubs.clear();

		for (int sIte = 0; sIte < pack.mForcedSubFiles.size(); sIte++){
			DownloadItem sub = pack.mForcedSubFiles.get(sIte);
			boolean found = false;
			for (int i = 0; i < details.forcedSubtitles.size(); i++){
				DownloadUrlRequest.Response.ProductTrack product = details.forcedSubtitles.get(i);
				if ((sub.language != null) && sub.language.equals(product.mLanguage)){
					found = true;
					break;
				}
			}
			if (!found){
				pack.mForcedSubFiles.remove(sIte);
				sIte--;
			} 
		}

		// Same reconcile for forced subtitles, with isForced set on both updated and new items.
		for (int sIte = 0; sIte < details.forcedSubtitles.size(); sIte++){
			DownloadUrlRequest.Response.ProductTrack product = details.forcedSubtitles.get(sIte);
			boolean found = false;
			for (int i = 0; i < pack.mForcedSubFiles.size(); i++){
				DownloadItem sub = pack.mForcedSubFiles.get(i);
				if ((sub.language != null) && sub.language.equals(product.mLanguage)){
					sub.movieId = pack.mMovieId;
					sub.childId = pack.mChildId;
					sub.totalSize = product.mTotalBytes;
					sub.language = product.mLanguage;
					sub.fileType = product.mFileType;
					sub.downloadLocation = pack.mDownloadLocation;
					sub.isForced = true;
					found = true;
					break;
				} 
			}
			
			if (!found){
				DownloadItem sub = new DownloadItem();
				sub.movieId = pack.mMovieId;
				sub.childId = pack.mChildId;
				sub.totalSize = product.mTotalBytes;
				sub.language = product.mLanguage;
				sub.fileType = product.mFileType;
				sub.downloadLocation = pack.mDownloadLocation;
				sub.isForced = true;
				newSubs.add(sub);
			}
		}
		pack.mForcedSubFiles.addAll(newSubs);
		
		pack.mTrackFile.language = null;
		pack.mVideoFile.language = null;
		// Runs after all items change so the total and downloaded sizes match the new set of
		// files.
		pack.calculateSizes();
	}
	
	/**
	 * Reconciles the pack of a movie or episode with details for the item's current audio
	 * language, the same way updateDownloadPack does. It leaves downloadLocation on audio, video
	 * and track items as it was and sets it only on subtitles. It does nothing when the pack or
	 * the details are missing.
	 */
	public static void updateDownloadPackLanguage(BaseItem item, int episode,
			ProductDetails details) {
		DownloadPack pack;
		if (item instanceof MovieItem)
			pack = getDownloadPack(item.mMovieId, -1);
		else
			pack = getDownloadPack(item.mMovieId, ((SeriesItem)item).mEpisodes.get(episode).mAudioOptions.mChildProductId);

		if ((pack == null)||(details == null))
			return;
		
		String lang = item.mCurrentAudioLanguage; 
		pack.mCurrentLanguage = item.mCurrentAudioLanguage;
		// Setup audio file correctly
		boolean hasAudioItem = false;
		for (int i = 0; i < pack.mAudioFiles.size(); i++){
			DownloadItem audioItem = pack.mAudioFiles.get(i);
			if(audioItem.language != null && audioItem.language.equals(lang)){
				for (int dIte = 0; dIte < details.audio.size(); dIte++){
					if (!details.audio.get(dIte).mLanguage.equals(lang))
						continue;
					audioItem.totalSize = details.audio.get(dIte).mTotalBytes;
					audioItem.fileType = details.audio.get(dIte).mFileType;
					hasAudioItem = true;
					break;
				}
			}
		}
		if (!hasAudioItem){
			DownloadItem audio = new DownloadItem();
			audio.childId = pack.mChildId;
			for (int i = 0; i < details.audio.size(); i++){
				if (!details.audio.get(i).mLanguage.equals(lang))
					continue;
				audio.totalSize = details.audio.get(i).mTotalBytes;
				audio.fileType = details.audio.get(i).mFileType;
				audio.language = lang;
				audio.movieId = pack.mMovieId;
				audio.childId = pack.mChildId;
				break;
			}
			pack.mAudioFiles.add(audio);
		}
		
		if (pack.mVideoFile != null){
			pack.mVideoFile.totalSize = details.video.mTotalBytes;
		} else {
			pack.mVideoFile = new DownloadItem();
			pack.mVideoFile.totalSize = details.video.mTotalBytes;
			pack.mVideoFile.fileType = details.video.mFileType;
			pack.mVideoFile.movieId = pack.mMovieId;
			pack.mVideoFile.childId = pack.mChildId;
			pack.mVideoFile.language = null;
		}

		if (pack.mTrackFile != null){
			pack.mTrackFile.totalSize = details.track.mTotalBytes;
		} else {
			pack.mTrackFile = new DownloadItem();
			pack.mTrackFile.totalSize = details.track.mTotalBytes;
			pack.mTrackFile.fileType = details.track.mFileType;
			pack.mTrackFile.movieId = pack.mMovieId;
			pack.mTrackFile.childId = pack.mChildId;
			pack.mTrackFile.language = null;
		}
		
		// Setup Subtitles
		for (int sIte = 0; sIte < pack.mSubFiles.size(); sIte++){
			DownloadItem sub = pack.mSubFiles.get(sIte);
			boolean found = false;
			for (int i = 0; i < details.subtitles.size(); i++){
				DownloadUrlRequest.Response.ProductTrack product = details.subtitles.get(i);
				if ((sub.language != null) && sub.language.equals(product.mLanguage)){
					found = true;
					break;
				}
			}
			if (!found){
				pack.mSubFiles.remove(sIte);
				sIte--;
			} 
		}
		
		ArrayList<DownloadItem> newSubs = new ArrayList<DownloadItem>();
		for (int sIte = 0; sIte < details.subtitles.size(); sIte++){
			DownloadUrlRequest.Response.ProductTrack product = details.subtitles.get(sIte);
			boolean found = false;
			for (int i = 0; i < pack.mSubFiles.size(); i++){
				DownloadItem sub = pack.mSubFiles.get(i);
				if ((sub.language != null) && sub.language.equals(product.mLanguage)){
					sub.movieId = pack.mMovieId;
					sub.childId = pack.mChildId;
					sub.totalSize = product.mTotalBytes;
					sub.language = product.mLanguage;
					sub.fileType = product.mFileType;
					sub.downloadLocation = pack.mDownloadLocation;
					found = true;
					break;
				} 
			}
			
			if (!found){
				DownloadItem sub = new DownloadItem();
				sub.movieId = pack.mMovieId;
				sub.childId = pack.mChildId;
				sub.totalSize = product.mTotalBytes;
				sub.language = product.mLanguage;
				sub.fileType = product.mFileType;
				sub.downloadLocation = pack.mDownloadLocation;
				newSubs.add(sub);
			}
		}
		pack.mSubFiles.addAll(newSubs);
		newSubs.clear();

		for (int sIte = 0; sIte < pack.mForcedSubFiles.size(); sIte++){
			DownloadItem sub = pack.mForcedSubFiles.get(sIte);
			boolean found = false;
			for (int i = 0; i < details.forcedSubtitles.size(); i++){
				DownloadUrlRequest.Response.ProductTrack product = details.forcedSubtitles.get(i);
				if ((sub.language != null) && sub.language.equals(product.mLanguage)){
					found = true;
					break;
				}
			}
			if (!found){
				pack.mForcedSubFiles.remove(sIte);
				sIte--;
			} 
		}

		for (int sIte = 0; sIte < details.forcedSubtitles.size(); sIte++){
			DownloadUrlRequest.Response.ProductTrack product = details.forcedSubtitles.get(sIte);
			boolean found = false;
			for (int i = 0; i < pack.mForcedSubFiles.size(); i++){
				DownloadItem sub = pack.mForcedSubFiles.get(i);
				if ((sub.language != null) && sub.language.equals(product.mLanguage)){
					sub.movieId = pack.mMovieId;
					sub.childId = pack.mChildId;
					sub.totalSize = product.mTotalBytes;
					sub.language = product.mLanguage;
					sub.fileType = product.mFileType;
					sub.downloadLocation = pack.mDownloadLocation;
					sub.isForced = true;
					found = true;
					break;
				} 
			}
			
			if (!found){
				DownloadItem sub = new DownloadItem();
				sub.movieId = pack.mMovieId;
				sub.childId = pack.mChildId;
				sub.totalSize = product.mTotalBytes;
				sub.language = product.mLanguage;
				sub.fileType = product.mFileType;
				sub.downloadLocation = pack.mDownloadLocation;
				sub.isForced = true;
				newSubs.add(sub);
			}
		}
		pack.mForcedSubFiles.addAll(newSubs);

		pack.mTrackFile.language = null;
		pack.mVideoFile.language = null;
		
		pack.calculateSizes();
	}

	/**
	 * Starts right away when nothing runs, or when the item is a movie and the running group
	 * belongs to that movie. Every other case, including another episode of a running series, is
	 * queued, and only the start path can return a failure code.
	 */
	public static int startQueueDownload(PMMainActivity context, BaseItem item, int episode,
			ProductDetails details) {
		
		if(activeGroup == null || (item instanceof MovieItem && activeGroup.getMovieId() == item.mMovieId)){
			// Nothing else is active, start this one
			return startDownload(context, item, episode, details);
		}else {
			// Something else is active, queue this one
			queueDownload(context, item, episode, details);
			return DownloadManager.DOWNLOAD_SUCCESS;
		}
	}

	/**
	 * Places the pack just before the first entry that is neither queued nor running, so queued
	 * packs sit after the running one and ahead of paused or finished ones; with no such entry the
	 * pack is appended. A pack that is already queued keeps its place and only has its files
	 * refreshed.
	 */
	private static void queueDownload(PMMainActivity context, BaseItem item, int episode, ProductDetails details){
		int childId;
		int prefLocation;
		if (item instanceof MovieItem) {
			childId = ((MovieItem)item).mAudioOptions.mChildProductId;
			prefLocation = ((MovieItem)item).mPrefDownloadLocation;
		} else {
			childId = ((SeriesItem)item).mEpisodes.get(episode).mAudioOptions.mChildProductId;
			prefLocation = ((SeriesItem)item).mEpisodes.get(episode).mPrefDownloadLocation;
		}

		if(!isQueued(item.mMovieId, childId)) {

			for(int i = 0; i < downloadList.size(); i++){
				DownloadPack pack = downloadList.get(i);
				if(pack == null || pack.mIsQueued)
					continue;
				// A pack matches the running group by movie, with a pack child id of -1 matching
				// any episode.
				if(activeGroup != null && activeGroup.getMovieId() == pack.mMovieId
						&& (pack.mChildId == -1 || activeGroup.getChildId() == pack.mChildId))
					continue;
				
				// Found the first pack that is neither queued nor active
				DownloadPack activePack = getDownloadPack(item.mMovieId, childId);
				if (activePack == null){
					activePack = setupNewDownloadPack(details, item.mMovieId, childId,
							item.mCurrentAudioLanguage, prefLocation);
					activePack.mChildId = childId;
				} else {
					activePack.mDownloadLocation = prefLocation;
					activePack.mChildId = childId;
					updateDownloadPack(activePack, details, item.mCurrentAudioLanguage);
				}
				
				// fullDownloadList is what saveDownloadData writes, so the pack is added there
				// once to be persisted.
				if (getAllDownloadPack(item.mMovieId, childId) == null)
					fullDownloadList.add(activePack);

				activePack.setIsQueued(true);
				activePack.mIsPaused = false;
				
				// The marker lets checkTempFiles restore the queued state when the service
				// restarts.
				activePack.createTempFile("queueTemp-", context);

				// Insert the queued pack ahead of it
				downloadList.remove(activePack);
				downloadList.add(i, activePack);

				cacheQueueOrder(context);

				return;
			}
			
			// No such pack found, append to the end of the list
			DownloadPack activePack = getDownloadPack(item.mMovieId, childId);
			if (activePack == null) {
				activePack = setupNewDownloadPack(details, item.mMovieId, childId,
						item.mCurrentAudioLanguage, prefLocation);
				activePack.mChildId = childId;
				downloadList.add(activePack);
			} else {
				activePack.mDownloadLocation = prefLocation;
				activePack.mChildId = childId;
				updateDownloadPack(activePack, details, item.mCurrentAudioLanguage);
				downloadList.add(activePack);
			}
			
			if (getAllDownloadPack(item.mMovieId, childId) == null) 
				fullDownloadList.add(activePack);

			activePack.setIsQueued(true);
			activePack.mIsPaused = false;

			
			activePack.createTempFile("queueTemp-", context);
			cacheQueueOrder(context);
		} else {
			// Already queued: position and flags stay, and only sizes and languages are refreshed.
			DownloadPack activePack = getDownloadPack(item.mMovieId, childId);
			updateDownloadPack(activePack, details, item.mCurrentAudioLanguage);
		}
	}

	/**
	 * If the service is not running yet, it is started and DOWNLOAD_FAIL_OTHER is returned at
	 * once. Otherwise the running group is stopped without pausing and the network rule is
	 * checked. The pack is then found or built, space is checked, and the pack moves to index 0
	 * and starts in a new group, with the order saved last.
	 */
	public static int startDownload(PMMainActivity context, BaseItem item, int episode, ProductDetails details) {
		if ((instance == null) || (context == null)) {
			
			
			if(context != null)
			{
				try {
				Intent service = new Intent(context, DownloadManager.class);
				context.startService(service);
			  	} catch (Exception e) {
					e.printStackTrace();
		  		}
			}

			return DownloadManager.DOWNLOAD_FAIL_OTHER;
		}

		
		// Runs before the network and space checks, so a DOWNLOAD_FAIL_WIFI, DOWNLOAD_FAIL_DATA or
		// DOWNLOAD_FAIL_SPACE return still leaves the previous download stopped.
		cancelActiveDownload(false); // Cancel, but don't pause
		
		// Check network status
		if (!DataManager.getMobilePref(instance)) {
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (!mWifi.isConnected()) {
				return DOWNLOAD_FAIL_WIFI;
			}
		} else {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ninfo = cm.getActiveNetworkInfo();
			if(!(ninfo != null && ninfo.isConnected())){
				return DOWNLOAD_FAIL_DATA;
			}
		}


		int childId;
		int prefLocation;
		if (item instanceof MovieItem) {
			childId = ((MovieItem)item).mAudioOptions.mChildProductId;
			prefLocation = ((MovieItem)item).mPrefDownloadLocation;
		} else {
			childId = ((SeriesItem)item).mEpisodes.get(episode).mAudioOptions.mChildProductId;
			prefLocation = ((SeriesItem)item).mEpisodes.get(episode).mPrefDownloadLocation;
		}
		
		DownloadPack activePack = getDownloadPack(item.mMovieId, childId);
		if (activePack == null){
			activePack = setupNewDownloadPack(details, item.mMovieId, childId,
					item.mCurrentAudioLanguage, prefLocation);
			activePack.mChildId = childId;
			downloadList.add(activePack);
		} else {
			activePack.mDownloadLocation = prefLocation;
			activePack.mChildId = childId;
			updateDownloadPack(activePack, details, item.mCurrentAudioLanguage);
		}
		
		// When space runs short, the pack has already joined downloadList and fullDownloadList and
		// stays in both.
		if (getAllDownloadPack(item.mMovieId, childId) == null) 
			fullDownloadList.add(activePack);
		if(!activePack.isEnoughtSpace())
			return DOWNLOAD_FAIL_SPACE;

		activePack.setIsQueued(false);
		activePack.mIsPaused = false;
		
		// The active download always sits at the top of the list
		downloadList.remove(activePack);
		downloadList.add(0, activePack);
		
		// Both markers are removed so a restart does not bring the running pack back as queued or
		// paused.
		activePack.deleteTempFile("queueTemp-", context);
		activePack.deleteTempFile("pauseTemp-", context);
		// The static activePack is set to the same pack as the group so that cancelActiveDownload
		// and clearGroup can match the group against it.
		activeGroup = DownloadGroup.getInstance(instance);
		activeGroup.setDownloadPack(activePack);
		DownloadManager.activePack = activePack;
		activeGroup.execute();
		cacheQueueOrder(context);

		return DownloadManager.DOWNLOAD_SUCCESS;
	}
	
	/**
	 * Skips null entries and returns true at the first queued pack.
	 */
	public static boolean areDownloadsQueued(){
		for(int i = 0; i < downloadList.size(); i++){
		    if(downloadList.get(i) == null)
			continue;
		    if(downloadList.get(i).mIsQueued)
			return true;
		}
		return false;
	}

	// Called by the group when it finishes complete
	protected static void finishedGroup(DownloadGroup group) {
		// A group that is no longer the active one is ignored, so a late callback cannot start a
		// second download.
		if(activeGroup == group){
			// Start the next download on the queue if there is one.
		    activeGroup = null;
		    startNextDownload();
		}
	}
	
	/**
	 * In wifi-only mode without wifi, it returns before touching the list, so nothing starts and
	 * updateQueue is not run. Otherwise it takes the first pack in list order that is queued, not
	 * paused and not yet complete; for example, a queued pack at 500 of 500 bytes is passed over.
	 */
	private static void startNextDownload(){

		if(!DataManager.getMobilePref(instance)){
			ConnectivityManager connManager = (ConnectivityManager) instance.getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if(!mWifi.isConnected()){
				return;
			}
		}

		DownloadPack activeDownload = null;

		// Start a new download in the background if there is one queued
		for(DownloadPack pack : downloadList){
			activeDownload = pack;
			if(activeDownload == null)
			{
				downloadList.remove(activeDownload);
				continue;
			} else {
				if(activeDownload.mIsQueued && !activeDownload.mIsPaused){
				    // Check to make sure this download is actually worth downloading!
				    activeDownload.calculateSizes();
				    if(activeDownload.mTotalDownloadedSize < activeDownload.mTotalSize)
					break;
				}
			}
			// Reset at the end of each pass so that only a pack chosen by the break survives the
			// loop.
			activeDownload = null;
		}

		// Unlike startDownload, there is no network or space check here; the saved order is
		// written by updateQueue.
		if(activeDownload != null){
			activeDownload.mIsPaused = false;
			activeDownload.setIsQueued(false);

			activeDownload.deleteTempFile("queueTemp-", instance);
			activeDownload.deleteTempFile("pauseTemp-", instance);
			activePack = activeDownload;
			activeGroup = DownloadGroup.getInstance(instance);
			activeGroup.setDownloadPack(activeDownload);
			activeGroup.execute();
		}
		// Runs whether or not a pack started, re-sorting the list and saving its order.
		updateQueue();

	}
	
	/**
	 * Matches movie and child exactly, with no -1 wildcard. Nothing moves from index 0, nor from
	 * index 1 while a group runs, so no pack goes above the running one. The order is saved and
	 * listeners refreshed even when nothing matched.
	 */
	public static void moveDownloadHigher(int movieId, int childId) {

		for (int i = 0; i < downloadList.size(); i++) {
			if ((downloadList.get(i) == null)
					|| (downloadList.get(i).mMovieId != movieId)
					|| (downloadList.get(i).mChildId != childId))
				continue;

			if ((i == 0)||((activeGroup != null) && (i == 1)))
				return;

			DownloadPack pack = downloadList.remove(i);

			// Move the queued download up 1
			downloadList.add(i - 1, pack);

			// downloadOrder is shifted at the same index to stay in step; cacheQueueOrder below
			// then rebuilds it from downloadList, so the list order is what gets saved.
			OrderItem order = downloadOrder.remove(i);

			downloadOrder.add(i - 1, order);
			
			break;
		}
		cacheQueueOrder(instance);
		refresh();
	}

	/**
	 * Exact match as in moveDownloadHigher, and the last entry stays put. Index 0 is not protected
	 * here, so the head can move down one place.
	 */
	public static void moveDownloadLower(int movieId, int childId) {
		for (int i = 0; i < downloadList.size(); i++) {
			if ((downloadList.get(i) == null)
					|| (downloadList.get(i).mMovieId != movieId)
					|| (downloadList.get(i).mChildId != childId))
				continue;
			if (!((i + 1) < downloadList.size()))
				return;

			DownloadPack pack = downloadList.remove(i);
			downloadList.add(i + 1, pack);

			OrderItem order = downloadOrder.remove(i);
			downloadOrder.add(i + 1, order);

			break;
		}
		cacheQueueOrder(instance);
		refresh();
	}

	/**
	 * Moves the first download down one place as queued and pauses the one now first
	 */
	public static void moveFirstDownload() {
		// Runs only with two or more packs and no running group; in every other case it just
		// refreshes listeners.
		if ((downloadList.size() >= 2) && (activeGroup == null)) {
			DownloadPack pack = downloadList.remove(0);
			pack.mIsPaused = false;
			pack.setIsQueued(true);
			// Markers follow the new flags: the old head gets queueTemp- and loses pauseTemp-, and
			// the new head gets the reverse.
			pack.deleteTempFile("pauseTemp-", instance);
			pack.createTempFile("queueTemp-", instance);
			downloadList.add(1, pack);
			OrderItem order = downloadOrder.remove(0);
			downloadOrder.add(1, order);
			
			pack = downloadList.get(0);
			pack.mIsPaused = true;
			pack.setIsQueued(false);
			pack.deleteTempFile("queueTemp-", instance);
			pack.createTempFile("pauseTemp-", instance);
			cacheQueueOrder(instance);

			refresh();
		} else {
			refresh();
		}
	}
	
	/**
	 * Only queued packs count, and the first one found decides. Example: with [A running, B
	 * queued, C queued], this is true for B and false for C.
	 */
	public static boolean isFirstInQueue(int movieId, int childId){

		for (int i = 0; i < downloadList.size(); i++) {
			DownloadPack pack = downloadList.get(i);
			if (pack == null)
				continue;
			if (pack.mIsQueued){
				if ((pack.mMovieId == movieId) && (pack.mChildId == childId)) {
					return true;
				} 
				break;
			}
		}
		return false;
	}

	public static boolean isLastInQueue(int movieId, int childId){

		// Mirror of isFirstInQueue that scans from the end, so the last queued pack decides.
		for (int i = downloadList.size()-1; i > -1; i--) {
			DownloadPack pack = downloadList.get(i);
			if (pack == null)
				continue;
			if (pack.mIsQueued){
				if ((pack.mMovieId == movieId) && (pack.mChildId == childId)) {
					return true;
				} 
				break;
			}
		}
		return false;
	}
	
	/**
	 * Reorders the download list based on the cached order list.
	 */
	private static void reorderDownloadList() {
		// With no saved order, the list is left as it is.
		if (downloadOrder.size() == 0)
			return;

		// Reorder downloadList so we always keep our queue information, as we
		// only save the required movies
		int i;
		List<DownloadPack> holder = new ArrayList<DownloadPack>();
		for (i = 0; i < downloadOrder.size(); i++) {
			OrderItem order = downloadOrder.get(i);

			// Uses the -1 wildcard, so a saved entry with child -1 takes the first pack of its
			// movie; entries whose pack is gone are skipped.
			DownloadPack pack = getDownloadPack(order.mMovieId, order.mChildId);
			if (pack != null) {
				holder.add(pack);
				// Taken out so the second pass only sees packs missing from the saved order.
				downloadList.remove(pack);
			}
		}

		// Add all the packs incase there were any new ones not added to order
		for(i = 0; i < downloadList.size(); i++){
			DownloadPack pack = downloadList.get(i);
			// Packs not in the saved order stay only if paused or already started on disk or
			// through a marker; the rest leave downloadList but remain in fullDownloadList.
			if(pack != null && (pack.mIsPaused || pack.downloadStartedIncludingTemp()))
				continue;
			// Neither paused nor started, drop it from the list
			downloadList.remove(i);
			i--;
		}

		holder.addAll(downloadList);
		// The list object is replaced here, so an earlier reference to downloadList no longer sees
		// changes.
		downloadList = holder;

		refresh();

	}

	/**
	 * Updates the download queue so that when a download is removed it gets
	 * cleared.
	 */
	public static void updateQueue() {
	    
	    if(downloadOrder == null)
		getCachedQueueOrder(instance);
	    // Nulls are removed first because the loop below calls isComplete on every entry.
	    clearGarbagePacks();

		OrderItem item = null;
		// With no group running, the first saved entry keeps the head slot; with a group running,
		// the group's pack takes it instead.
		if(downloadOrder.size() > 0)
		    item = downloadOrder.get(0);

		if(activeGroup != null)
		    item = null;
		DownloadPack firstPack = null;
		ArrayList<DownloadPack> completed = new ArrayList<DownloadPack>();
		ArrayList<DownloadPack> paused = new ArrayList<DownloadPack>();
		ArrayList<DownloadPack> queued = new ArrayList<DownloadPack>();

		// Each pack lands in one bucket: complete, paused, queued or head. A pack that fits none
		// of them, such as an idle pack that is not at the head, drops out of downloadList here.
		// Example: [D done, Q queued, P paused, R running] becomes [R, Q, P, D].
		for(int i = 0; i < downloadList.size(); i++){
		    DownloadPack dlPack = downloadList.get(i);
		    if(dlPack.isComplete())
			completed.add(dlPack);
		    else if(dlPack.mIsPaused){
			if( (activeGroup != null && activeGroup.getMovieId() == dlPack.mMovieId && activeGroup.getChildId() == dlPack.mChildId)  ||
				(item != null && dlPack.mMovieId == item.mMovieId && dlPack.mChildId == item.mChildId))
			    firstPack = dlPack;
			else
			    paused.add(dlPack);
		    } else if(dlPack.mIsQueued)
			queued.add(dlPack);
		    else if( (activeGroup != null && activeGroup.getMovieId() == dlPack.mMovieId && activeGroup.getChildId() == dlPack.mChildId)  ||
			    (item != null && dlPack.mMovieId == item.mMovieId && dlPack.mChildId == item.mChildId))
			firstPack = dlPack;

		}

		downloadList.clear();

		if(firstPack != null)
		    downloadList.add(firstPack);
		downloadList.addAll(queued);
		downloadList.addAll(paused);
		downloadList.addAll(completed);
		cacheQueueOrder(instance);
	
		refresh();
	}
	
	
	/**
	 * Reads the per-user order from DownloadList plus the stored user email in the cache folder
	 * and returns its length. A missing or unreadable file leaves an empty order and yields 0.
	 */
	public static final int getCachedQueueOrder(Context context) {
		try {
			// User Email for unique file name
			String userEmail = DataManager.getStringPreference(context,
					DataManager.USER_EMAIL);

			File movieCache = new File(context.getCacheDir(), "DownloadList"
					+ userEmail);

			if (movieCache.exists()) {
				FileInputStream fis = new FileInputStream(movieCache);
				ObjectInputStream ois = new ObjectInputStream(fis);

				// Unchecked cast: the file holds whatever cacheQueueOrder last wrote, a list of
				// OrderItem.
				downloadOrder = (List<OrderItem>) ois.readObject();

				ois.close();
				fis.close();
			} else {
				downloadOrder = new ArrayList<OrderItem>();
				return 0;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			downloadOrder = new ArrayList<OrderItem>();
		}
		return downloadOrder.size();

	}

	/**
	 * Rebuilds downloadOrder from downloadList, one movie/child pair per entry, then overwrites
	 * the per-user file. A write error is only printed, and the in-memory order is already updated
	 * by then.
	 */
	private static final void cacheQueueOrder(Context context) {
		// Create a new cached queue order List
		downloadOrder.clear();
		for (int i = 0; i < downloadList.size(); i++) {
			OrderItem item = new OrderItem();
			item.mChildId = downloadList.get(i).mChildId;
			item.mMovieId = downloadList.get(i).mMovieId;
			downloadOrder.add(item);
		}

		try {
			// User Email for unique file name
			String userEmail = DataManager.getStringPreference(context,
					DataManager.USER_EMAIL);

			File movieCache = new File(context.getCacheDir(), "DownloadList"
					+ userEmail);

			if (!movieCache.exists())
				movieCache.createNewFile();

			// FileOutputStream truncates the existing file, so each call replaces the whole saved
			// order.
			FileOutputStream fos = new FileOutputStream(movieCache);

			// Serializing the list of movies
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(downloadOrder);

			oos.close();
			fos.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Lets a stopping group clear activeGroup when it matches activePack; unlike finishedGroup, it
	 * does not start the next pack.
	 */
	protected static void clearGroup(DownloadGroup group) {
		if((activePack != null) && (group.getMovieId() == activePack.mMovieId)
				&& (group.getChildId() == activePack.mChildId)){
			// We are the current active group
			activeGroup = null;
		}
	}

	/**
	 * Does nothing unless a group runs and its ids match activePack. The pause flag is passed on
	 * to the group's cancel, and activePack itself is not cleared.
	 */
	private static void cancelActiveDownload(boolean pause){

		if((activePack == null) || (activeGroup == null) || !(activeGroup.getMovieId() == activePack.mMovieId)
				|| !(activeGroup.getChildId() == activePack.mChildId))
			return;


		activeGroup.cancel(pause);
		activeGroup = null;
	}

	/**
	 * Acts only while some group runs: the first pack of the movie is flagged paused, and the
	 * running group is cancelled with pause if it belongs to this movie. fullDownloadList is saved
	 * in every case.
	 */
	public static void pauseDownload(int movieId) {
		if (activeGroup != null) {
			DownloadPack dlPack = getDownloadPack(movieId);
			if (dlPack != null)
				dlPack.mIsPaused = true;

			if (activeGroup.getMovieId() == movieId) {

				if (dlPack == null) {
					dlPack = getDownloadPack(movieId, activeGroup.getChildId());
					if (dlPack != null)
						dlPack.mIsPaused = true;
				}

				cancelActiveDownload(true);
			}
		}
		saveDownloadData();
	}

	/**
	 * Cancels first and then flags the pack; childId -1 matches any episode of the movie in both
	 * steps.
	 */
	public static void pauseDownload(int movieId, int childId) {
		if (activeGroup != null) {
			if (activeGroup.getMovieId() == movieId
					&& (childId == -1 || activeGroup.getChildId() == childId)) {
				cancelActiveDownload(true);
			}

			DownloadPack pack = getDownloadPack(movieId, childId);
			if (pack != null)
				pack.mIsPaused = true;
		}
		saveDownloadData();
	}

	/**
	 * Pauses whatever runs without setting mIsPaused on any pack, then saves.
	 */
	public static void pauseDownload() {

		cancelActiveDownload(true);

		saveDownloadData();
	}

	/**
	 * The percentage is getPercentComplete times 100, truncated, and both 0 and 1 report as 1, so
	 * a pack with a size never shows zero. Example: a fraction of 0.257 gives 25 and 0.004 gives
	 * 1, while a pack with mTotalSize 0 gives 0.
	 */
	public static int getProgressForMovie(int movieId) {
		for (DownloadPack dlItem : downloadList) {
			if (dlItem == null)
				continue;
			if (dlItem.mMovieId == movieId) {
				if (dlItem.mTotalSize != 0) {
					int value = (int) (dlItem.getPercentComplete() * 100);
					if (value < 2)
						value = 1;
					return value;
				}
				return 0;
			}

		}

		return 0;
	}

	/**
	 * Same rule narrowed by child id; -1 matches any child.
	 */
	public static int getProgressForMovie(int movieId, int childId) {
		for (DownloadPack dlItem : downloadList) {
			if (dlItem == null)
				continue;
			if (dlItem.mMovieId == movieId
					&& (childId == -1 || dlItem.mChildId == childId)) {
				if (dlItem.mTotalSize != 0) {
					int value = (int) (dlItem.getPercentComplete() * 100);
					if (value < 2)
						value = 1;
					return value;
				}
				return 0;
			}

		}

		return 0;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	/**
	 * internalDirectory is the primary shared storage from
	 * Environment.getExternalStorageDirectory, and checkExternal then looks for the secondary
	 * volume.
	 */
	private static void setStatic(DownloadManager inst){


		instance = inst;


        internalDirectory = Environment.getExternalStorageDirectory();
		File movieFolder = new File(internalDirectory, folderName);
		if(!movieFolder.exists()){
			movieFolder.mkdirs();
		}
		
		checkExternal();
	}
	
	/**
	 * Returns true only when a secondary folder is present, accepts writes, and holds or can
	 * create folderName. From SDK 19 the second entry of getExternalFilesDirs is used, and only
	 * when at least two are returned; earlier versions use the fixed EXTERNAL_PATH_V2. Exceptions
	 * are swallowed and give false.
	 */
	@SuppressLint("NewApi")
	public static boolean checkExternal() {
		boolean present = false;
		try {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				if(Build.VERSION.SDK_INT >= 19){
					File dirs[] = instance.getExternalFilesDirs(null);
					if(dirs.length > 1){
						externalDirectory = dirs[1];
					}
				} else {
					// getExternalFilesDir creates the app's files folder on primary storage; only
					// that side effect matters here.
					instance.getExternalFilesDir(null);
					externalDirectory = new File(EXTERNAL_PATH_V2);
				}

				if(!externalDirectory.exists())
					externalDirectory.mkdirs();

				if (externalDirectory.exists()) {
					File movieFolder = new File(externalDirectory, folderName);

					// Check writability
					File test = new File(externalDirectory, "test.txt");
					test.createNewFile();
					test.delete();
     				if(movieFolder.exists() ? true : movieFolder.mkdirs())
						present = true;
     				else
     					externalDirectory = null;
				} else {
					externalDirectory = null;
				}
			} else {
				externalDirectory = null;
			}
		}catch (Exception e){
			
		}
		return present;
	}
	
	
	/**
	 * Probes the card by creating a new folder named after the current time in milliseconds; the
	 * result is true only when mkdir succeeds, and the folder is left in place.
	 */
	public static boolean emergencyExternalCheck() {
		boolean success = false;
		if(externalDirectory != null){
			File folder = new File(externalDirectory, System.currentTimeMillis() + "");
			if(externalDirectory.exists() && folder.mkdir())
				success = true;
		}
		return success;
	}
	
	/**
	 * Builds movieId[-childId][_language][_F] plus the ending for the file type; the language part
	 * is skipped for video, track and a null language. Example: a forced SRT subtitle in en for
	 * episode 7 of series 42 gives 42-7_en_F followed by FILE_ENDING_SUBTITLE_SRT. The child part
	 * is added only when DataManager returns a SeriesItem, and types not in the switch get no
	 * ending.
	 */
	protected static String getFileName(DownloadItem item){
		String fileName = "" + item.movieId;
		// Check if series, and add extra information
		BaseItem base = DataManager.getMovieItem(item.movieId, item.childId);
		if(base instanceof SeriesItem)
			fileName += "-" + item.childId;
		if(item.fileType != ServiceConstants.FILE_TYPE_VIDEO && item.fileType != ServiceConstants.FILE_TYPE_TRACK && item.language != null)
			fileName += "_" + item.language;
		if (item.isForced)
			fileName += "_F";
		
		switch (item.fileType) {
		case ServiceConstants.FILE_TYPE_VIDEO:
			fileName += ServiceConstants.FILE_ENDING_VIDEO;
			break;
		case ServiceConstants.FILE_TYPE_AUDIO:
			fileName += ServiceConstants.FILE_ENDING_AUDIO;
			break;
		case ServiceConstants.FILE_TYPE_SUBTITLE_SRT:
		case ServiceConstants.FILE_TYPE_FORCED_SRT:
			fileName += ServiceConstants.FILE_ENDING_SUBTITLE_SRT;
			break;
		case ServiceConstants.FILE_TYPE_TRACK:
			fileName += ServiceConstants.FILE_ENDING_TRACK;
			break;
		default:
			break;
		}
		
		return fileName; 
	}
	
	/**
	 * Stops the pack if it is the running one, deletes all its files from both roots, zeroes every
	 * size, clears flags and markers, and then drops it from downloadList and downloadOrder. If
	 * the deleted pack was running, the next queued pack starts; otherwise, with nothing running
	 * and an unpaused head, the first queued pack is paused. updateQueue then re-sorts the list
	 * and saves it.
	 */
	public static void deleteMovie(BaseItem item, int childId){
		DownloadPack pack;
		if (item instanceof MovieItem)
			pack = getDownloadPack(item.mMovieId, -1);
		else
			pack = getDownloadPack(item.mMovieId, childId);
		
		if (pack != null) {
			boolean startNext = false;
			// Need to stop any downloads currently in progress
			if((activeGroup != null) && (pack.mMovieId == activeGroup.getMovieId())
					&& ((childId == -1) || (activeGroup.getChildId() == childId))){
				cancelActiveDownload(true);
				startNext = true;
			}

			pack.deleteTempFile("queueTemp-", instance);
			pack.deleteTempFile("pauseTemp-", instance);


			if (pack.mVideoFile != null) {
				findAndDelete(getFileName(pack.mVideoFile));
				pack.mVideoFile.downloadedSize = 0;
			}
			if (pack.mTrackFile != null) {
				findAndDelete(getFileName(pack.mTrackFile));
				pack.mTrackFile.downloadedSize = 0;
			}

			for (int i = 0; i < pack.mAudioFiles.size(); i++) {
				findAndDelete(getFileName(pack.mAudioFiles.get(i)));
				pack.mAudioFiles.get(i).downloadedSize = 0;
			}
			
			for (int i = 0; i < pack.mSubFiles.size(); i++) {
				findAndDelete(getFileName(pack.mSubFiles.get(i)));
				pack.mSubFiles.get(i).downloadedSize = 0;
			}
			
			for (int i = 0; i < pack.mForcedSubFiles.size(); i++) {
				findAndDelete(getFileName(pack.mForcedSubFiles.get(i)));
				pack.mForcedSubFiles.get(i).downloadedSize = 0;
			}
			

			pack.calculateSizes();
			pack.mIsPaused = false; // Make sure we don't keep it paused
			pack.setIsQueued(false);


			// The order is saved before validateDownloads so reorderDownloadList can restore it
			// after the rebuild.
			cacheQueueOrder(instance); // Store our downloadOrder...
			validateDownloads();
			downloadList.remove(pack); // Remove any references to the active item

			// Remove from queue order
			for (int i = 0; i < downloadOrder.size(); i++) {
				OrderItem order = downloadOrder.get(i);
				if ((order.mMovieId == item.mMovieId)
						&& ((childId == -1) || (order.mChildId == -1) || (order.mChildId == childId))) {
					downloadOrder.remove(i);
					break;
				}
			}

			// Start next download only if we just deleted the active download
			if(startNext)
				startNextDownload();
			else if(activeGroup == null && downloadList.size() > 0 && !downloadList.get(0).mIsPaused){
				// Pause the first queued download
				for(int i = 0; i < downloadList.size(); i++){
					DownloadPack dlPack = downloadList.get(i);
					if(dlPack == null)
						continue;
					if(dlPack.mIsQueued){
						dlPack.setIsQueued(false);
						dlPack.mIsPaused = true;
						dlPack.deleteTempFile("queueTemp-", instance);
						dlPack.createTempFile("pauseTemp-", instance);
						break;
					}
				}
			}

			updateQueue();
		} else {
			Log.e("DownloadManager", "Pack for downloads not found");
		}
	}
	
	/**
	 * Looks for the name under folderName in the primary root and, when known, the secondary root,
	 * deleting each copy. It broadcasts a media scan for each deleted path so the system media
	 * index forgets it. It returns true when at least one copy existed; the delete result itself
	 * is not checked.
	 */
	private static boolean findAndDelete(String fileName){
		boolean ret = false;
		File movieFile = new File(internalDirectory, folderName + fileName);
		
		if (movieFile.exists()) {
			movieFile.delete();
			
			// Tell media scanner to recognise arbitrary deletion of file!
			Intent dCacheIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			dCacheIntent.setData(Uri.fromFile(movieFile)); 
			instance.sendBroadcast(dCacheIntent);
			
			ret = true;
		}
		
		if (externalDirectory != null){
			movieFile = new File(externalDirectory, folderName + fileName);
			
			if (movieFile.exists()) {
				movieFile.delete();
				
				// Tell media scanner to recognise arbitrary deletion of file!
				Intent dCacheIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				dCacheIntent.setData(Uri.fromFile(movieFile)); 
				instance.sendBroadcast(dCacheIntent);
				
				ret = true;
			}
		}
		return ret;
	}

	private static void refresh() {
		for (DownloadListener listener : getDownloadListeners())
			listener.onRefresh();
	}
	
	public static void restartDownload() {
		if(activeGroup != null)
		    activeGroup.restart();
	}

	/**
	 * Order matters: setStatic sets instance and the folders before the network listeners can use
	 * them and before main.db is read, and validateDownloads then rebuilds the lists from disk.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED); 
		intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
	  	intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
	  	intentFilter.addDataScheme("file");
	  	registerReceiver(externalListener, intentFilter);

		setStatic(this);


		registerReceiver(wifiListener, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
		TelephonyManager tele = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		tele.listen(networkListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

		try {
			File mgmtDatabase = new File(instance.getFilesDir(), MGMT_DATABASE);
			if(mgmtDatabase.exists()){
				FileInputStream fis = new FileInputStream(mgmtDatabase);
				ObjectInputStream ois = new ObjectInputStream(fis);
				// On a read failure the exception is printed and fullDownloadList keeps its
				// in-memory contents.
				fullDownloadList = (List<DownloadPack>) ois.readObject();
				ois.close();
			} else {
				// saveDownloadData writes only to an existing file, so creating this empty file is
				// what allows later saves.
				mgmtDatabase.createNewFile();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		validateDownloads();
		clearGarbagePacks();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Receivers are unregistered before closeDownloadManager pauses the running pack and
		// saves.
		unregisterReceiver(externalListener);
		unregisterReceiver(wifiListener);
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(networkListener, PhoneStateListener.LISTEN_NONE);
		closeDownloadManager();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start request rescans storage; START_STICKY asks the system to recreate the service
		// after it is killed.
		validateDownloads();
		return START_STICKY;
	}

	/**
	 * Afterwards, static methods that use instance as their Context fail until onCreate runs
	 * again.
	 */
	private void closeDownloadManager(){
		cancelActiveDownload(true);

		saveDownloadData();
		instance = null;
	}
	
	/**
	 * Writes the whole fullDownloadList to main.db, so DownloadPack and everything it holds must
	 * be Serializable. Nothing is written when the file is missing, and errors, including a null
	 * instance, are only printed.
	 */
	public static void saveDownloadData() {
		try {
			File mgmtDatabase = new File(instance.getFilesDir(), MGMT_DATABASE);
			if (mgmtDatabase.exists()) {
				FileOutputStream fos = new FileOutputStream(mgmtDatabase);
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(fullDownloadList);
				oos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Main rebuild: zero every size, count real files in both roots, apply the marker files, and
	 * refill downloadList from fullDownloadList. Only packs still in DataManager.movieList that
	 * have started or are queued go back in; partial packs are then marked paused and the saved
	 * order is restored. It returns at once until setStatic has set internalDirectory.
	 */
	public static void validateDownloads(){
		if (internalDirectory == null)
			return;
		
		File movieFolder = new File(internalDirectory, folderName);
		if(!movieFolder.exists()){
			movieFolder.mkdirs();
		}
		
		checkExternal();
		

		// Reset all the downloaded values then update the files as we check them in each folder
		for (DownloadPack dlItem : fullDownloadList) {
			// Sizes are zeroed first so each count comes only from files found now; a file removed
			// outside the app then counts as 0 bytes.
			dlItem.mTotalDownloadedSize = 0;
			if (dlItem.mVideoFile != null)
				dlItem.mVideoFile.downloadedSize = 0;
			if (dlItem.mTrackFile != null)
				dlItem.mTrackFile.downloadedSize = 0;
			for (int i = 0; i < dlItem.mAudioFiles.size(); i++){
				dlItem.mAudioFiles.get(i).downloadedSize = 0;
			}
			for (int i = 0; i < dlItem.mSubFiles.size(); i++){
				dlItem.mSubFiles.get(i).downloadedSize = 0;
			}
			for (int i = 0; i < dlItem.mForcedSubFiles.size(); i++){
				dlItem.mForcedSubFiles.get(i).downloadedSize = 0;
			}
		}
		
		// The primary root is scanned before the secondary one, so for a pack split between both,
		// the later scan sets its location.
		File[] files = new File(internalDirectory, folderName).listFiles();
		if (files != null) {
			for (File file : files) {
				downloadedFileCheck(file, INTERNAL_DIRECTORY);
			}
		}
		
		if (externalDirectory != null) {
			files = new File(externalDirectory, folderName).listFiles();
			if (files != null) {
				for (File file : files) {
					downloadedFileCheck(file, EXTERNAL_DIRECTORY);
				}
			}
		}
		
		// Check temp files for paused and queued
		checkTempFiles();
		
		// With an empty movieList nothing is added back, so downloadList stays empty until the
		// catalogue is loaded.
		downloadList.clear();
		
		// Filter out the downloads for series we no longer qualify for
		if (DataManager.movieList.size() > 0) {
			Iterator<DownloadPack> pacIte = fullDownloadList.iterator();
			if (pacIte != null)
			while (pacIte.hasNext()) {
				DownloadPack pack = pacIte.next();
				for (int i = 0; i < DataManager.movieList.size(); i++) {
					BaseItem item = DataManager.movieList.get(i);
					if (item.mMovieId == pack.mMovieId) {
						// Check the qualifying ep id for the series is !> packs
						if (item instanceof SeriesItem) {
							// The first episode's child id is taken as the lowest one the user
							// qualifies for; packs of earlier episodes stay in fullDownloadList
							// but are left out of downloadList.
							int lowestId = ((SeriesItem)item).mEpisodes.get(0).mAudioOptions.mChildProductId;
							if (lowestId <= pack.mChildId) {
								if (pack.downloadStartedIncludingTemp() || pack.mIsQueued)
									downloadList.add(pack);
							}
						} else {
							if (pack.downloadStartedIncludingTemp() || pack.mIsQueued)
								downloadList.add(pack);
						}
						// The first catalogue entry with the same movie id decides; the rest are
						// not checked.
						break;
					}
				}
			}
		}
		clearGarbagePacks();
		// Check all packs to see if we need to pause them, ie: they haven't started.
		// and they aren't currently active!
		packStatusUpdate();
		// Make sure the active download stays in the list
        if(activeGroup != null){
	    DownloadPack activePack = getDownloadPack(activeGroup.getMovieId(), activeGroup.getChildId());
	    if(activePack != null && !downloadList.contains(activePack))
		downloadList.add(activePack);
        }

	// Reordering comes last so packs restored from markers and the active pack get their saved
	// positions.
	reorderDownloadList();
	refresh();
	}
	
	/**
	 * Marker names are read as prefix-movieId-childId, split at the first two hyphens. Example:
	 * queueTemp-42-7 gives 42 and 7, and pauseTemp-42--1 gives 42 and -1 because the child text
	 * starts after the second hyphen. A marker for an unknown pack creates a bare pack in
	 * fullDownloadList that holds only its ids.
	 */
	private static void checkTempFiles(){
		File[] files = instance.getCacheDir().listFiles();
		for (int i = 0; i < files.length; i++){
			File file = files[i];
			String name = file.getName();
			if (name.contains("queueTemp-")){
				int index = name.indexOf('-');
				int index2 = name.indexOf('-', index+1);
				String itemStr = name.substring(index+1, index2);
				String childStr = name.substring(index2+1);
				int itemId = Integer.parseInt(itemStr);
				int childId = Integer.parseInt(childStr);
				
				DownloadPack dPack = getAllDownloadPack(itemId, childId);
				if (dPack == null){
					dPack = new DownloadPack();
					dPack.mMovieId = itemId;
					dPack.mChildId = childId;
					fullDownloadList.add(dPack);
				}
				dPack.setIsQueued(true);
				dPack.mIsPaused = false;
				dPack.calculateSizes();
			} else if (name.contains("pauseTemp-")){
				int index = name.indexOf('-');
				int index2 = name.indexOf('-', index+1);
				String itemStr = name.substring(index+1, index2);
				String childStr = name.substring(index2+1);
				int itemId = Integer.parseInt(itemStr);
				int childId = Integer.parseInt(childStr);
				
				DownloadPack dPack = getAllDownloadPack(itemId, childId);
				if (dPack == null){
					dPack = new DownloadPack();
					dPack.mMovieId = itemId;
					dPack.mChildId = childId;
					fullDownloadList.add(dPack);
				}
				dPack.setIsQueued(false);
				dPack.mIsPaused = true; // We don't want to do this for queued...
				dPack.calculateSizes();
			}

		}
	}
	
	/**
	 * Registers a downloaded file with its pack. File names have the form
	 * movieId[-childId][_language[_F]].extension
	 */
	private static void downloadedFileCheck(File file, int location){

		try{
		String fileName = file.getName();
		boolean wasForced = false;
		// Example: 42-7_en_F plus an ending gives seriesPos 2 and divPos 4, so id is 42 and
		// episode is 7. The language is first read as en_F, and then, because a second underscore
		// exists, as en with wasForced set; fileType is everything from the first dot.
		int divPos = fileName.indexOf('_');
		int seriesPos = fileName.indexOf('-');

		String fileType, id, language, episodeId = "-1";
		if (seriesPos != -1){
			if (divPos != -1){
				id = fileName.substring(0, seriesPos);
				episodeId = fileName.substring(seriesPos+1, divPos);
				int dotPos = fileName.indexOf('.');
				language = fileName.substring(divPos+1, dotPos);
				fileType = fileName.substring(dotPos);
				int divPos2 = fileName.indexOf('_', divPos+1);
				if (divPos2 != -1) {
					wasForced = true;
					language = fileName.substring(divPos+1,divPos2);
				}
			} else {
				language = null;
				divPos = fileName.indexOf('.');
				id = fileName.substring(0, seriesPos);
				episodeId = fileName.substring(seriesPos+1, divPos);
				fileType = fileName.substring(divPos);
			}
		} else { //Movie
			if (divPos != -1){
				id = fileName.substring(0, divPos);
				int dotPos = fileName.indexOf('.');
				language = fileName.substring(divPos+1, dotPos);
				fileType = fileName.substring(dotPos);
				int divPos2 = fileName.indexOf('_', divPos+1);
				if (divPos2 != -1){
					wasForced = true;
					language = fileName.substring(divPos+1,divPos2);
				}
			} else {
				// A plain movie file such as 42 plus an ending has no language, keeps episode -1,
				// and takes the text up to the dot as its id.
				language = null;
				divPos = fileName.indexOf('.');
				id = fileName.substring(0, divPos);
				fileType = fileName.substring(divPos);
			}
		}

		
		// Names outside the pattern, such as the timestamp folders from emergencyExternalCheck,
		// throw in substring or parseInt and are skipped by the catch.
		int movieId = Integer.parseInt(id);
		int childId = Integer.parseInt(episodeId);
		
		long fileSize = file.length();
		
		// getAllDownloadPack treats child -1 as a wildcard, so a movie file joins the first pack
		// of its id.
		DownloadPack dPack = getAllDownloadPack(movieId, childId);
		
		BaseItem movie = DataManager.getMovieItem(movieId, childId);
		
		
		
		
		// A name without an episode whose id belongs to a series in the catalogue is deleted from
		// disk.
		if(movie != null && (movie instanceof SeriesItem) && childId == -1){
			// Found movie but it is actually a series, this file is stored wrong!
			android.util.Log.e("Download Manager","File name incorrect, name reflects movie but id is for a series");
			file.delete();
		} else {
			if (dPack == null){
				dPack = new DownloadPack();
				dPack.mMovieId = movieId;
				dPack.mChildId = childId;
				// A pack created from a found file starts paused and holds only that file; further
				// files with the same ids merge into it on later calls.
				dPack.mIsPaused = true;
				dPack.mTotalDownloadedSize = fileSize;
				if (fileType.equals(ServiceConstants.FILE_ENDING_VIDEO)){
					dPack.mVideoFile = new DownloadItem();
					dPack.mVideoFile.fileType = ServiceConstants.FILE_TYPE_VIDEO;
					dPack.mVideoFile.downloadLocation = location;
					dPack.mVideoFile.downloadedSize = fileSize;
					dPack.mVideoFile.movieId = movieId;
					dPack.mVideoFile.childId = childId;
				} else if (fileType.equals(ServiceConstants.FILE_ENDING_TRACK)){
					dPack.mTrackFile = new DownloadItem();
					dPack.mTrackFile.fileType = ServiceConstants.FILE_TYPE_TRACK;
					dPack.mTrackFile.downloadLocation = location;
					dPack.mTrackFile.downloadedSize = fileSize;
					dPack.mTrackFile.movieId = movieId;
					dPack.mTrackFile.childId = childId;
				} else if (fileType.equals(ServiceConstants.FILE_ENDING_AUDIO)){
					DownloadItem audioFile = new DownloadItem();
					audioFile.fileType = ServiceConstants.FILE_TYPE_AUDIO;
					audioFile.downloadLocation = location;
					audioFile.downloadedSize = fileSize;
					audioFile.movieId = movieId;
					audioFile.childId = childId;
					audioFile.language = language;
					dPack.mAudioFiles.add(audioFile);
				} else if (wasForced){
					DownloadItem subFile = new DownloadItem();
					if (fileType.equals(ServiceConstants.FILE_ENDING_SUBTITLE_SRT))
						subFile.fileType = ServiceConstants.FILE_TYPE_FORCED_SRT;
					else if (fileType.equals(ServiceConstants.FILE_ENDING_SUBTITLE_VTT))
						subFile.fileType = ServiceConstants.FILE_TYPE_FORCED_VTT;
					subFile.downloadLocation = location;
					subFile.downloadedSize = fileSize;
					subFile.movieId = movieId;
					subFile.childId = childId;
					subFile.language = language;
					subFile.isForced = true;
					dPack.mForcedSubFiles.add(subFile);
				} else {
					DownloadItem subFile = new DownloadItem();
						if (fileType.equals(ServiceConstants.FILE_ENDING_SUBTITLE_ISMT))
							subFile.fileType = ServiceConstants.FILE_TYPE_SUBTITLE_ISMT;
						else if (fileType.equals(ServiceConstants.FILE_ENDING_SUBTITLE_SRT))
							subFile.fileType = ServiceConstants.FILE_TYPE_SUBTITLE_SRT;
						else if (fileType.equals(ServiceConstants.FILE_ENDING_SUBTITLE_VTT))
							subFile.fileType = ServiceConstants.FILE_TYPE_SUBTITLE_VTT;
					subFile.downloadLocation = location;
					subFile.downloadedSize = fileSize;
					subFile.movieId = movieId;
					subFile.childId = childId;
					subFile.language = language;
					dPack.mSubFiles.add(subFile);
				}
				fullDownloadList.add(dPack);
			} else {
				// For a known pack, the matching item is updated in place or created; audio and
				// subtitle items are matched by language.
				if (fileType.equals(ServiceConstants.FILE_ENDING_VIDEO)){
					if (dPack.mVideoFile == null){
						dPack.mVideoFile = new DownloadItem();
						dPack.mVideoFile.fileType = ServiceConstants.FILE_TYPE_VIDEO;
						dPack.mVideoFile.downloadLocation = location;
						dPack.mVideoFile.downloadedSize = fileSize;
						dPack.mVideoFile.movieId = movieId;
						dPack.mVideoFile.childId = childId;
					} else {
						dPack.mVideoFile.fileType = ServiceConstants.FILE_TYPE_VIDEO;
						dPack.mVideoFile.downloadLocation = location;
						dPack.mVideoFile.downloadedSize = fileSize;
					}
				} else if (fileType.equals(ServiceConstants.FILE_ENDING_TRACK)){
					if (dPack.mTrackFile == null){
						dPack.mTrackFile = new DownloadItem();
						dPack.mTrackFile.fileType = ServiceConstants.FILE_TYPE_TRACK;
						dPack.mTrackFile.downloadLocation = location;
						dPack.mTrackFile.downloadedSize = fileSize;
						dPack.mTrackFile.movieId = movieId;
						dPack.mTrackFile.childId = childId;
					} else {
						dPack.mTrackFile.fileType = ServiceConstants.FILE_TYPE_TRACK;
						dPack.mTrackFile.downloadLocation = location;
						dPack.mTrackFile.downloadedSize = fileSize;
					}
				} else if (fileType.equals(ServiceConstants.FILE_ENDING_AUDIO)){
					DownloadItem audioFile = null;
					for (int i = 0; i < dPack.mAudioFiles.size(); i++){
						audioFile = dPack.mAudioFiles.get(i);
						if (audioFile.language.equals(language)){
							audioFile.downloadedSize = fileSize;
							audioFile.downloadLocation = location;
							break;
						}
						audioFile = null;
					}
					if (audioFile == null){
						audioFile = new DownloadItem();
						audioFile.fileType = ServiceConstants.FILE_TYPE_AUDIO;
						audioFile.downloadLocation = location;
						audioFile.downloadedSize = fileSize;
						audioFile.movieId = movieId;
						audioFile.childId = childId;
						audioFile.language = language;
						dPack.mAudioFiles.add(audioFile);
					}
				} else if (wasForced){
					DownloadItem subFile = null;
					for (int i = 0; i < dPack.mForcedSubFiles.size(); i++){
						subFile = dPack.mForcedSubFiles.get(i);
						if (subFile.language.equals(language)){
							subFile.downloadedSize = fileSize;
							subFile.downloadLocation = location;
							break;
						}
						subFile = null;
					}
					if (subFile == null){
						subFile = new DownloadItem();
						if (fileType.equals(ServiceConstants.FILE_ENDING_SUBTITLE_SRT))
							subFile.fileType = ServiceConstants.FILE_TYPE_FORCED_SRT;
						else if (fileType.equals(ServiceConstants.FILE_ENDING_SUBTITLE_VTT))
							subFile.fileType = ServiceConstants.FILE_TYPE_FORCED_VTT;
						subFile.downloadLocation = location;
						subFile.downloadedSize = fileSize;
						subFile.movieId = movieId;
						subFile.childId = childId;
						subFile.language = language;
						subFile.isForced = true;
						dPack.mForcedSubFiles.add(subFile);
					}
				} else {
					DownloadItem subFile = null;
					for (int i = 0; i < dPack.mSubFiles.size(); i++){
						subFile = dPack.mSubFiles.get(i);
						if (subFile.language.equals(language)){
							subFile.downloadedSize = fileSize;
							subFile.downloadLocation = location;
							break;
						}
						subFile = null;
					}
					if (subFile == null){
						subFile = new DownloadItem();
						if (fileType.equals(ServiceConstants.FILE_ENDING_SUBTITLE_ISMT))
							subFile.fileType = ServiceConstants.FILE_TYPE_SUBTITLE_ISMT;
						else if (fileType.equals(ServiceConstants.FILE_ENDING_SUBTITLE_SRT))
							subFile.fileType = ServiceConstants.FILE_TYPE_SUBTITLE_SRT;
						else if (fileType.equals(ServiceConstants.FILE_ENDING_SUBTITLE_VTT))
							subFile.fileType = ServiceConstants.FILE_TYPE_SUBTITLE_VTT;
						subFile.downloadLocation = location;
						subFile.downloadedSize = fileSize;
						subFile.movieId = movieId;
						subFile.childId = childId;
						subFile.language = language;
						dPack.mSubFiles.add(subFile);
					}
				}
			}
			// The pack's location becomes that of the last file counted for it.
			dPack.mDownloadLocation = location;
			if (dPack.mTrackFile != null)
				dPack.mTrackFile.language = null;
			if (dPack.mVideoFile != null)
				dPack.mVideoFile.language = null;
			dPack.calculateSizes();
			
			// The catalogue item's preferred location follows the files, so a resumed download
			// writes where the earlier parts are.
			BaseItem item = DataManager.getMovieItem(dPack.mMovieId, dPack.mChildId);
			if (item == null)
				return;
			if (item instanceof MovieItem)
				((MovieItem)item).mPrefDownloadLocation = location;
			else {
				for (int i = 0; i <((SeriesItem)item).mEpisodes.size(); i++){
					if (((SeriesItem)item).mEpisodes.get(i).mAudioOptions.mChildProductId == dPack.mChildId){
						((SeriesItem)item).mEpisodes.get(i).mPrefDownloadLocation = location;
						break;
					}
				}
			}
		}
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * A pack that is partly downloaded, not queued and not the running one is flagged paused, and
	 * a pack with all its bytes is unqueued. Example: 300 of 1000 bytes, not queued and not
	 * running, becomes paused, while 0 of 1000 stays unchanged. A pack with child -1 counts as
	 * running for any episode of the running movie.
	 */
	private static void packStatusUpdate() {
		// Paused = has started but not finished, and is not the active group/pack
		for (DownloadPack dlItem : downloadList) {
			dlItem.calculateSizes();
			if ((dlItem.mTotalDownloadedSize < dlItem.mTotalSize)
					&& !dlItem.mIsQueued
					&& (dlItem.mTotalDownloadedSize != 0)
					&& ((activeGroup == null)
							|| (dlItem.mMovieId != activeGroup.getMovieId()) 
							|| ((dlItem.mChildId != -1) && (dlItem.mChildId != activeGroup
							.getChildId())) )) {
				
				dlItem.mIsPaused = true;
			} else if (dlItem.mTotalDownloadedSize >= dlItem.mTotalSize) {
				dlItem.setIsQueued(false);
			}
		}
	}
	
	/**
	 * The index steps back after each removal so the entry shifted into the slot is still checked.
	 */
	private static void clearGarbagePacks(){
		// Make sure none of the packs are nulls
		for(int i = 0; i < downloadList.size(); i++){
			if(downloadList.get(i) == null){
				downloadList.remove(i);
				i--;
			}
		}
		for(int i = 0; i < fullDownloadList.size(); i++){
			if(fullDownloadList.get(i) == null){
				fullDownloadList.remove(i);
				i--;
			}
		}
	}
	
	/**
	 * Clears only the in-memory order; the saved file keeps its content until the next
	 * cacheQueueOrder.
	 */
	public final static void clearQueueOrder(){
		downloadOrder.clear();
	}

	/**
	 * Searches fullDownloadList, and unlike getDownloadPack, only the argument's -1 acts as a
	 * wildcard. Example: (42, -1) returns the first pack of 42, but (42, 7) does not match a pack
	 * stored as (42, -1).
	 */
	private static DownloadPack getAllDownloadPack(int movieId, int childId){
		for(DownloadPack dlItem : fullDownloadList){
			if(dlItem.mMovieId == movieId && (childId == -1 || dlItem.mChildId == childId))
				return dlItem;
		}
		return null;
	}

	/**
	 * Cached entry keeping the order of the download list.
	 */
	public static class OrderItem implements Serializable {

		/**
		 * The fixed serialVersionUID keeps saved order files readable while the fields stay
		 * compatible; renaming the fields or the class breaks reading, and getCachedQueueOrder
		 * then starts with an empty order.
		 */
		private static final long serialVersionUID = -606916608956215869L;
		public int mMovieId, mChildId;
	}
}
