/*
 * Downloads the files of one pack one at a time, then runs a network chain that ends in opening
 * the player once with the returned license string. startDownloads picks the first incomplete file
 * in a fixed order and hands it to a DownloadTask, which calls downloadFinished when done, so the
 * files chain until none are left. The chain reports download state, fetches a one-time code, uses
 * it to fetch the license string, and passes that to retrievePlayerLicense. The pack, the active
 * task and the manager are shared state, and setDownloadPack must be called before execute or any
 * getter.
 */
package com.ralvora.privilege3.download;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.ralvora.privilege3.DataManager;
import com.ralvora.privilege3.ServiceConstants;
import com.ralvora.privilege3.network.NetworkManager;
import com.ralvora.privilege3.network.NetworkResponseListener;
import com.ralvora.privilege3.network.data.ApiRequest;
import com.ralvora.privilege3.network.data.GetOneTimeLicenseCodeRequest;
import com.ralvora.privilege3.network.data.LicenseUrlRequest;
import com.ralvora.privilege3.network.data.ReportDownloadStateRequest;
import com.example.MediaPlayer.MediaPlayer;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.apache.http.StatusLine;

public class DownloadGroup implements NetworkResponseListener {

	/**
	 * Single shared instance, so only one pack is processed at a time.
	 */
	private static DownloadGroup instance;
	
	private DownloadManager mDownloadManager;
	/**
	 * Task for the file now downloading; it is replaced each time startDownloads starts a file.
	 */
	private DownloadTask mActiveTask;
	/**
	 * Pack being processed; getters, execute and the listener callbacks all read it without a null
	 * check.
	 */
	private DownloadPack mPack;

//	Constructor
	private DownloadGroup(DownloadManager dMan){
		mDownloadManager = dMan;
	}

//	Grab the instance of the DownloadGroup
	public static DownloadGroup getInstance(DownloadManager dMan){
		// The manager is taken only on the first call; later calls return the same instance and
		// ignore their argument.
		if( instance == null ){
			instance = new DownloadGroup(dMan);
		}
		
		return instance;
	}

//	Set the group to run
	public void setDownloadPack(DownloadPack pack){
		// Detaches the running task from this group before the pack changes.
		if( mActiveTask != null ){
			mActiveTask.clearGroup();
		}
		mPack = pack;
	}

//	Get the movie id
	public int getMovieId(){
		return mPack.mMovieId;
	}

//	Get the child id
	public int getChildId(){
		return mPack.mChildId;
	}

//	Get the context
	public Context getContext(){
		// The manager is the Context used for broadcasts, system services and network requests.
		return mDownloadManager;
	}

//	Execute the group to start the downloads
	public void execute(){
		// If every file is already complete here, listeners get onDownloadFinished at once and the
		// license chain is not started; that chain starts only from downloadFinished.
		boolean download = startDownloads();

		if( !download ){
//			NO MORE DOWNLOADS LEFT, ALREADY FINISHED
			mPack.calculateSizes();
			
			for(DownloadListener listener : DownloadManager.getDownloadListeners()){
				listener.onDownloadFinished(mPack.mMovieId, mPack.mChildId);
			}
			mPack.mIsPaused = false;
			mPack.setIsQueued(false);
			
			// Hands the group back to the manager so it no longer counts as running.
			DownloadManager.finishedGroup(this);
		}
	}

//	Start the downloads
	private boolean startDownloads(){
//		Download Subtitle Files
		for( int i = 0; i < mPack.mSubFiles.size(); i++ ){
			// Order is subtitles, forced subtitles, track, current-language audio, then video; the
			// first incomplete file starts a task and the method returns true, so at most one task
			// is started per call.
			DownloadItem item = mPack.mSubFiles.get(i);
			
			boolean downloaded = checkIfDownloaded(item);
			
			if( !downloaded ){
				Log.i("Download Group","Download Started - Sub - " + item.language);
				mActiveTask = new DownloadTask(this,item,mPack.mChildId);
				mActiveTask.execute();
				return true;
			}
		}
		
		// checkIfDownloaded updates downloadedSize on each item it finds, so the sizes are saved
		// after every stage that completes.
		DownloadManager.saveDownloadData();
		
		
//		Download Forced Subtitle Files
		for( int i = 0; i < mPack.mForcedSubFiles.size(); i++ ){
			DownloadItem item = mPack.mForcedSubFiles.get(i);
			
			boolean downloaded = checkIfDownloaded(item);
			
			if( !downloaded ){
				Log.i("Download Group","Download Started - Sub - " + item.language);
				mActiveTask = new DownloadTask(this,item,mPack.mChildId);
				mActiveTask.execute();
				return true;
			}
		}
		
		DownloadManager.saveDownloadData();
		
//		Download Track File
		DownloadItem trackItem = mPack.mTrackFile;
		boolean downloaded = checkIfDownloaded(trackItem);
		
		if( !downloaded ){
			Log.i("Download Group","Download Started - Track");
			mActiveTask = new DownloadTask(this,trackItem,mPack.mChildId);
			mActiveTask.execute();
			return true;
		}
		
		DownloadManager.saveDownloadData();
		
//		Download Audio Files
		for( int i = 0; i < mPack.mAudioFiles.size(); i++ ){
			// Audio in other languages is skipped and never downloaded.
			if( mPack.mAudioFiles.get(i).language.equals(mPack.mCurrentLanguage) ){
				DownloadItem audioItem = mPack.mAudioFiles.get(i);
				
				downloaded = checkIfDownloaded(audioItem);
				
				if( !downloaded ){
					Log.i("Download Group","Download Started - Audio - " + audioItem.language);
					mActiveTask = new DownloadTask(this,audioItem,mPack.mChildId);
					mActiveTask.execute();
					return true;
				}
			}
		}
		
		DownloadManager.saveDownloadData();

//		Download Video File
		DownloadItem item = mPack.mVideoFile;
		
		downloaded = checkIfDownloaded(item);
		
		if( !downloaded ){
			Log.i("Download Group","Download Started - Video");
			mActiveTask = new DownloadTask(this,item,mPack.mChildId);
			mActiveTask.execute();
			return true;
		}
		
		DownloadManager.saveDownloadData();
		
		// False means every needed file was found at full size in one of the two folders.
		return false;
	}

//	Called from the download task when the file is finished downloading
	protected void downloadFinished(File movieFile){
		Log.i("Download Group","File Download Finished");
		
//		Tell media scanner to check for new files
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		// Lets the system media scanner index the finished file.
		Uri uri = Uri.fromFile(movieFile);
		intent.setData(uri);
		mDownloadManager.sendBroadcast(intent);
		
		DownloadManager.saveDownloadData();
		
		// Starts the next missing file, which keeps the chain of tasks going until nothing is
		// left.
		boolean download = startDownloads();

		if( !download ){
			Log.d("Download Group","Movie Download Finished");
//			NO MORE DOWNLOADS LEFT, ALREADY FINISHED
			
//			START LICENSE DOWNLOAD
			mPack.setIsQueued(false);
			mPack.mIsPaused = false;
			
			for(DownloadListener listener : DownloadManager.getDownloadListeners()){
				listener.onDownloadLicense(mPack.mMovieId, mPack.mChildId);
			}
			
			// Reports state 5 for this child; the reply or failure comes back to this group's
			// listener methods, which then request the one-time license code.
			ReportDownloadStateRequest request = new ReportDownloadStateRequest(mDownloadManager,""+mPack.mChildId,5);
			request.responseListener = this;
			NetworkManager.getInstance().queueNetworkRequest(request);
		}
	}
	
//	Use this license and the player object to create the offline licenses for this movie
	private void retrievePlayerLicense(String licenseStr){
		// A fresh player, opened once below with the license string and then closed.
		MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.Init(mDownloadManager,null);
		
//		GET LICENSE
		String videoName = DownloadManager.getFileName(mPack.mVideoFile);
		// mAudioFiles must be non-empty; the license uses the entry of the current language, as
		// the player does, else the first.
		DownloadItem audioItem = mPack.mAudioFiles.get(0);
		for (DownloadItem item : mPack.mAudioFiles)
			if (item.language != null && item.language.equals(mPack.mCurrentLanguage))
				audioItem = item;
		String audioName = DownloadManager.getFileName(audioItem);
		String trackName = DownloadManager.getFileName(mPack.mTrackFile);
		
		// Each file is looked up in the internal folder and the external folder under the same
		// relative name.
		File inVideo = new File(DownloadManager.internalDirectory, DownloadManager.folderName + videoName);
		File inAudio = new File(DownloadManager.internalDirectory, DownloadManager.folderName + audioName);
		File inTrack = new File(DownloadManager.internalDirectory, DownloadManager.folderName + trackName);
		
		File exVideo = new File(DownloadManager.externalDirectory, DownloadManager.folderName + videoName);
		File exAudio= new File(DownloadManager.externalDirectory, DownloadManager.folderName + audioName);
		File exTrack = new File(DownloadManager.externalDirectory, DownloadManager.folderName + trackName);
		
		File video = null, audio = null, track = null;
		
//		Check for the files
		if( inVideo.exists() && inVideo.length() >= mPack.mVideoFile.totalSize ){
			video = inVideo;
		} else if( exVideo.exists() && exVideo.length() >= mPack.mVideoFile.totalSize ){
			video = exVideo;
		}
		
		if( inAudio.exists() && inAudio.length() >= audioItem.totalSize ){
			audio = inAudio;
		} else if( exAudio.exists() && exAudio.length() >= audioItem.totalSize ){
			audio = exAudio;
		}
		
		if( inTrack.exists() && inTrack.length() >= mPack.mTrackFile.totalSize ){
			track = inTrack;
		} else if( exTrack.exists() && exTrack.length() >= mPack.mTrackFile.totalSize ){
			track = exTrack;
		}
		
		// Video and audio must both be found; if either is missing, listeners are not told and the
		// group is not finished.
		if( video != null && audio != null){
			long vidlen = video.length();
			long audlen = audio.length();
			
			// The same license string is passed for video and audio, along with each file's
			// current length.
			mediaPlayer.Open(0, video.toString(), "", licenseStr, vidlen, audio.toString(), "", licenseStr, audlen, null, "", "", 0L, track.toString());
			mediaPlayer.Close();
			
			//	DOWNLOAD FILE IS FINISHED
			DownloadManager.finishedGroup(this);
			
			for(DownloadListener listener : DownloadManager.getDownloadListeners()){
				listener.onDownloadFinished(mPack.mMovieId, mPack.mChildId);
			}
		} else {
			Log.e("DownloadGroup", "AUDIO FILE OR VIDEO FILE IS NULL");
		}
	}

//	Adds to the total downloaded size of the pack
	protected void downloadedSizeIncrease(int increase){
		// Called by the task as bytes arrive; the total feeds the time estimate in
		// downloadUpdated.
		mPack.mTotalDownloadedSize += increase;
	}

//	Called from the download task when updated
	protected void downloadUpdated(int movieId, int childId, long avgTime, long avgSize){
		//estimate the remaining loops from the remaining size
		long estimatedLoops = (mPack.mTotalSize-mPack.mTotalDownloadedSize)/avgSize;
		//	TEST FOR CORRECTNESS
		if( estimatedLoops < 0 ){
			//	SOME OF THE DOWNLOADED SIZES ARE INCORRECT
			mPack.calculateSizes();
			// calculateSizes rebuilds the totals, and the estimate is taken again from them.
			estimatedLoops = (mPack.mTotalSize-mPack.mTotalDownloadedSize)/avgSize;
		}
		
		// Example: 10,000,000 bytes left at avgSize 100,000 gives 100 loops; at avgTime 500 ms
		// that is 50,000 ms, shown as "00:50". Integer division drops any partial loop.
		long estimatedTime = estimatedLoops * avgTime;
		
		String timeString = "%02d:%02d";
		long minutes = TimeUnit.MILLISECONDS.toMinutes(estimatedTime);
		// Takes the whole minutes off, so seconds stay in 0 to 59.
		long seconds = TimeUnit.MILLISECONDS.toSeconds(estimatedTime) - TimeUnit.MINUTES.toSeconds(minutes);
		timeString = String.format(timeString, minutes,seconds);

		for(DownloadListener listener : DownloadManager.getDownloadListeners()){
			listener.onDownloadUpdated(movieId, childId,timeString);
		}
	}
	
//	Called when the user has cancelled the downloads
	protected void downloadCancelled(int childId){
		// A cancel for a different child is ignored.
		if( childId == mPack.mChildId ){
			DownloadManager.saveDownloadData();
			DownloadManager.clearGroup(this);
		}
	}

	//	Cancel the download
	protected void cancel(boolean pause){
		if( mPack != null ){
			// Pausing clears the queued flag; cancelling without pause marks the pack queued
			// again.
			mPack.mIsPaused = pause;
			
			if(pause){
				mPack.setIsQueued(false);
			} else {
				mPack.setIsQueued(true);
			}
		}
		
		if( mActiveTask != null ){
			mActiveTask.cancel();
		}
	}
    
	//	Restart the download
    protected void restart(){
	    // Only the running task is restarted; with no task this does nothing.
	    if( mActiveTask != null ){
		    mActiveTask.restart();
	    }
    }
	
//	Checks if this DownloadItem is downloaded and complete
	private boolean checkIfDownloaded(DownloadItem item){
		String fileName = DownloadManager.getFileName(item);
		
		File internalFile = new File(DownloadManager.internalDirectory,DownloadManager.folderName+fileName);
		if( internalFile.exists() ){
			// The size on disk is recorded even for a partial file; if an external copy also
			// exists, its length overwrites this one.
			item.downloadedSize = internalFile.length();
			
			// With a totalSize of 0, any existing file, even an empty one, counts as complete.
			if( item.totalSize <= internalFile.length() ){
				return true;
			}
		}
		
		File externalFile = new File(DownloadManager.externalDirectory,DownloadManager.folderName+fileName);
		if( externalFile.exists() ){
			item.downloadedSize = externalFile.length();
			
			if( item.totalSize <= externalFile.length() ){
				return true;
			}
		}
		
		return false;
	}

//	Checks if the network is connected
	public boolean networkAvailable(){
		ConnectivityManager cm = (ConnectivityManager) mDownloadManager.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				
		boolean networkAvailable = false;
		
		// When the mobile-data preference is off, only a connected Wi-Fi counts.
		if( !DataManager.getMobilePref(mDownloadManager) ){
			if( wifi != null && wifi.isConnected() ){
				networkAvailable = true;
			}
		} else {
			if( (wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected()) ){
				networkAvailable = true;
			}
		}
		
		return networkAvailable;
	}

//	Checks if it is downloading to external
	public boolean isDownloadingToExternal(){
		// Reads the current task's item, so a task must be active.
		return mActiveTask.getActiveDownload().downloadLocation == DownloadManager.EXTERNAL_DIRECTORY;
	}

	//	NETWORK RESPONSE FUNCTIONS
	@Override public void failedWithStatus(ApiRequest request, StatusLine status) {
		// A failed state report still moves on to the license code request; only failures of later
		// requests end the group.
		if( request instanceof ReportDownloadStateRequest ){
			GetOneTimeLicenseCodeRequest licenseCodeRequest = new GetOneTimeLicenseCodeRequest(mDownloadManager,mPack.mChildId);
			licenseCodeRequest.responseListener = this;
			NetworkManager.getInstance().queueNetworkRequest(licenseCodeRequest);
		} else {
//			FAILED
			Log.d("Download Group", "License Network Call Failed");
			DownloadManager.finishedGroup(this);
			for(DownloadListener listener : DownloadManager.getDownloadListeners()){
				listener.onDownloadLicense(mPack.mMovieId, mPack.mChildId);
			}
		}
	}

	/**
	 * Same handling as failedWithStatus, for calls that threw instead of returning a status.
	 */
	@Override public void failedWithException(ApiRequest request, Exception exception) {
		if( request instanceof ReportDownloadStateRequest ){
			GetOneTimeLicenseCodeRequest licenseCodeRequest = new GetOneTimeLicenseCodeRequest(mDownloadManager,mPack.mChildId);
			licenseCodeRequest.responseListener = this;
			NetworkManager.getInstance().queueNetworkRequest(licenseCodeRequest);
		} else {
//			FAILED
			Log.d("Download Group", "License Network Call Failed");
			DownloadManager.finishedGroup(this);
			for(DownloadListener listener : DownloadManager.getDownloadListeners()){
				listener.onDownloadLicense(mPack.mMovieId, mPack.mChildId);
			}
		}
	}

	@Override public void receivedResponse(ApiRequest sentRequest, ApiRequest.ApiResponse data) {
		// The state-report reply moves on to the license code request whatever its response code.
		if( data instanceof ReportDownloadStateRequest.Response ){
//			RECEIVED RESPONSE FROM REPORT DOWNLOAD STATE
			GetOneTimeLicenseCodeRequest licenseCodeRequest = new GetOneTimeLicenseCodeRequest(mDownloadManager,mPack.mChildId);
			licenseCodeRequest.responseListener = this;
			NetworkManager.getInstance().queueNetworkRequest(licenseCodeRequest);
		} else {
			// Any non-success code on the license code or license URL reply ends the group and
			// notifies listeners with onDownloadLicense.
			if( data.mResponseCode == ServiceConstants.CallbackConstants.SUCCESS ){
				if( data instanceof GetOneTimeLicenseCodeRequest.Response ){
//					Received Response From GetOneTime License
					GetOneTimeLicenseCodeRequest.Response response = (GetOneTimeLicenseCodeRequest.Response) data;
					String licenseCode = response.mRequestCode;
					LicenseUrlRequest request = new LicenseUrlRequest(mDownloadManager, licenseCode);
					request.responseListener = this;
					NetworkManager.getInstance().queueNetworkRequest(request);
					
				} else 	if( data instanceof LicenseUrlRequest.Response ){
//					Received Response From License Url
					LicenseUrlRequest.Response response = (LicenseUrlRequest.Response) data;
					// The license string is read from the reply's custom data and used directly by
					// retrievePlayerLicense.
					String licenseStr = response.mCustomData;
					retrievePlayerLicense(licenseStr);
				}
			} else {
//				FAILED
				Log.d("Download Group", "License Network Call Failed");
				DownloadManager.finishedGroup(this);
				for(DownloadListener listener : DownloadManager.getDownloadListeners()){
					listener.onDownloadLicense(mPack.mMovieId, mPack.mChildId);
				}
			}
		}
		
	}
}
