/*
 * Callbacks a listener registers to follow downloads, playback readiness, storage and network
 * changes; the download group sends onDownloadFinished, onDownloadUpdated and onDownloadLicense to
 * every registered listener.
 */
package com.ralvora.privilege3.download;

import com.ralvora.privilege3.network.data.ApiRequest;

public interface DownloadListener {
	public void onPlaybackReady(int movieId, int childId);
	public void onSdCardAction(String action);
	public void onWifiLost(boolean activeDownload);
	
	public void onDownloadStarted(int movieId, int childId);
	public void onDownloadFinished(int movieId, int childId);
	/**
	 * timeRemaining is a minutes:seconds string such as "00:50".
	 */
	public void onDownloadUpdated(int movieId, int childId, String timeRemaining);
	public void onDownloadPaused(int movieId, int childId);
	public void onDownloadResumed(int movieId, int childId);
	
	/**
	 * Sent when license fetching starts, and again if it fails.
	 */
	public void onDownloadLicense(int movieId, int childId);
	public void onRefresh();
	
	public void onDownloadError(int movieId, int childId, ApiRequest.ApiResponse data, ApiRequest sentRequest);
	public void onDownloadError(int movieId, int childId, Exception exception);
	public void onDownloadError(int movieId, int childId, String errorMessage);
}
