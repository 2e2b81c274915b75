/*
 * Downloads one file of a title to internal or external storage, picking up from the bytes already
 * on disk. execute runs checkSpaceAvailable, which picks or switches the storage and may move a
 * partial file there. requestDownloadInfo then takes the file's URL from cached, unexpired
 * ProductDetails, or else starts a one-time-code request followed by a URL request, both answered
 * through this listener's callbacks. beginDownload streams the URL on a new thread, appends to the
 * file, and feeds byte counts and once-a-second averages to the DownloadGroup. cancel, restart and
 * clearGroup only set flags or drop the group; the worker thread and the callbacks check these
 * between steps, and errors go to every registered DownloadListener.
 */
package com.ralvora.privilege3.download;

import android.os.StatFs;
import android.util.Log;

import com.ralvora.privilege3.DataManager;
import com.ralvora.privilege3.ProductDetails;
import com.ralvora.privilege3.ServiceConstants;
import com.ralvora.privilege3.StringManager;
import com.ralvora.privilege3.network.NetworkManager;
import com.ralvora.privilege3.network.NetworkResponseListener;
import com.ralvora.privilege3.network.data.ApiRequest;
import com.ralvora.privilege3.network.data.ApiRequest.ApiResponse;
import com.ralvora.privilege3.network.data.BaseItem;
import com.ralvora.privilege3.network.data.DownloadUrlRequest;
import com.ralvora.privilege3.network.data.DownloadUrlRequest.Response.ProductTrack;
import com.ralvora.privilege3.network.data.GetOneTimeDownloadCodeRequest;
import com.ralvora.privilege3.network.data.MovieItem;
import com.ralvora.privilege3.network.data.SeriesItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.StatusLine;

/**
 * Acts as its own NetworkResponseListener, so both link requests report back to the task that owns
 * this item.
 */
public class DownloadTask implements NetworkResponseListener{

	/**
	 * Receives progress and finish or cancel events. clearGroup sets it to null, after which the
	 * read loop stops and the group updates are skipped.
	 */
	private DownloadGroup dGroup;
	private DownloadItem downloadItem;
	/**
	 * Key for the cached download info and the one-time-code request, and the id passed to
	 * downloadCancelled.
	 */
	private int childId;
	/**
	 * Set by cancel and cleared by execute. The read loop checks it once per chunk, and a network
	 * response that arrives after it is set only reports cancellation.
	 */
	private boolean isCancelled;
	/**
	 * Outcomes of the storage probe in checkSpaceAvailable. DEFAULT means no existing file was
	 * found and no saved bytes need accounting for.
	 */
	private static final int DEFAULT = 0;
	private static final int NO_LONGER_EXISTS = 1;
	private static final int ALREADY_STARTED_SD = 2;
	private static final int ALREADY_STARTED_INTERNAL = 3;
	/**
	 * Set by restart. The read loop then closes its stream and calls beginDownload again, which
	 * resumes from downloadedSize on a new thread.
	 */
	private boolean forceRestart = false;
	/**
	 * URL of the file to fetch, chosen from ProductDetails by fileType and language. It stays null
	 * when no matching track exists.
	 */
	private String movieURL;
	/**
	 * Keeps onPlaybackReady to at most one call per task.
	 */
	private boolean playbackSent = false;
	 
	/**
	 * Per-read samples, one pair per successful read: the bytes read and the milliseconds taken.
	 * The timer averages them, and they are cleared only when the loop ends without a restart.
	 */
	private ArrayList<Integer> avgSizes = new ArrayList<Integer>();
	private ArrayList<Long> avgTimes = new ArrayList<Long>();
	/**
	 * Progress ticker created for each connection in beginDownload. It is cancelled on each exit
	 * path of the worker thread and in both failure callbacks.
	 */
	private Timer timer = null;
	
    public DownloadTask(DownloadGroup group, DownloadItem item, int id) {
        this.dGroup = group;
        this.downloadItem = item;
        this.childId = id;
        // Only video downloads announce playback readiness, so every other file type starts as
        // already sent.
        if (downloadItem.fileType != ServiceConstants.FILE_TYPE_VIDEO) {
        	playbackSent = true;
        }
    }
    
    /**
     * Clears any earlier cancel so a re-run task can download again, then starts the space check
     * that leads to the URL lookup and the download thread.
     */
    public void execute() {
		isCancelled = false;
        executeRequest();
    }
    
    private void executeRequest() {
    	checkSpaceAvailable();
    }
    
    /**
     * Starts a worker thread only when a group exists and the network is up. Without network the
     * task reports itself cancelled and tells listeners the Wi-Fi was lost. The worker re-enters
     * this method for restarts and read timeouts, and each call opens a fresh connection.
     */
    private void beginDownload() {
    	if (dGroup == null)
    	{
    		return;
    	}
    	else if(!dGroup.networkAvailable()){
    		 cleanUpCancel();
			 for (DownloadListener listener : DownloadManager.getDownloadListeners()) {
					listener.onWifiLost(true);
				}
    		
    	}
    	else
    	{
    	Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				// Declared out here so that a read that times out can close them before reconnecting.
				HttpURLConnection urlConnection = null;
				FileOutputStream fos = null;
				try {
					
					URL url = new URL(movieURL);
					urlConnection = (HttpURLConnection) url.openConnection();
					// Asks only for the bytes after those already saved, so the file continues
					// where it stopped. For example, a downloadedSize of 3000000 sends
					// bytes=3000000-.
					urlConnection.addRequestProperty("Range", "bytes=" + downloadItem.downloadedSize + "-");
					urlConnection.addRequestProperty("Content-Type", "application/octet-stream");
					urlConnection.setConnectTimeout(60*1000);
					// The short read timeout turns a stalled read into a SocketTimeoutException.
					// The catch below answers that by reconnecting from the current offset.
					urlConnection.setReadTimeout(1500);
					// fileDirectory is a shared static in DownloadManager, so it is set here from
					// this item's location before the path is built.
					if (downloadItem.downloadLocation == DownloadManager.INTERNAL_DIRECTORY) {
						DownloadManager.fileDirectory = DownloadManager.internalDirectory;
					} else if (downloadItem.downloadLocation == DownloadManager.EXTERNAL_DIRECTORY) {
						DownloadManager.fileDirectory = DownloadManager.externalDirectory;
					}
					String fileName = DownloadManager.getFileName(downloadItem);
					
					// The same folderName path is used by checkSpaceAvailable and by the
					// moves between storages.
					File newFile = new File(DownloadManager.fileDirectory, DownloadManager.folderName + fileName);
					if (!newFile.exists()) {
						File dir = new File(DownloadManager.fileDirectory, DownloadManager.folderName);
						if (!dir.exists()) {
							dir.mkdirs();
						}
						newFile.createNewFile();
					} 
					// Opened in append mode to match the Range offset, so new bytes extend the
					// partial file instead of replacing it.
					fos = new FileOutputStream(newFile, true);
					InputStream is = new BufferedInputStream(urlConnection.getInputStream());
					int sizeRead = 0;
					// Each read returns at most 1 MiB (1048576 bytes), so one sample covers up to
					// that many bytes.
					byte[] buffer = new byte[1024 * 1024];
					
					// Runs on the Timer's own thread, first after one second and then once a
					// second.
					timer = new Timer();
					timer.schedule(new TimerTask(){
						@Override
						public void run() {
							try {
								
								long averageTime = 0;
								for(int i = 0; i < avgTimes.size(); i++) {
									averageTime += avgTimes.get(i);
								}
								// With no samples yet, the long division by zero throws
								// ArithmeticException and the empty catch absorbs it, so that tick
								// sends nothing. Example: times of 10 and 30 ms average to 20, and
								// sizes of 1048576 and 524288 average to 786432.
								averageTime = averageTime / avgTimes.size();
								long aveSize = 0;
								for (int i = 0; i < avgSizes.size(); i++) {
									aveSize += avgSizes.get(i);
								}
								aveSize = aveSize / avgSizes.size();
								
								
								if (dGroup == null){
									return;
								}

								dGroup.downloadUpdated(downloadItem.movieId, downloadItem.childId, averageTime, aveSize);
								
								// Fires once 5 MiB (5 × 1024 × 1024 = 5242880 bytes) are on disk.
								// The flag is set before the listeners are notified, so later
								// ticks skip this step.
								if (!playbackSent && downloadItem.downloadedSize >= 5 * 1024 * 1024) {
									playbackSent = true;
									for (DownloadListener listener : DownloadManager.getDownloadListeners()) {
										listener.onPlaybackReady(downloadItem.movieId, downloadItem.childId);
									}
								}
							} catch (Exception exception) { }
						}
					}, 1000, 1000);
					
					// Stops at end of stream, on cancel, on a restart request, or when the group
					// is cleared. The flags are checked once per chunk, so a stop waits for the
					// current read to finish.
					while(!isCancelled && sizeRead != -1 && !forceRestart && dGroup != null) {
						long startTime = System.currentTimeMillis();
						sizeRead = is.read(buffer);
						if (sizeRead != -1) {
							fos.write(buffer, 0, sizeRead);
							// downloadedSize grows as each chunk is written, keeping it in step
							// with the file length, and every reconnect uses it for the next Range
							// header.
							downloadItem.downloadedSize += sizeRead;
							dGroup.downloadedSizeIncrease(sizeRead);
							
							long timeTaken = (System.currentTimeMillis() - startTime);
							// A read served from buffered data can take under a millisecond.
							// Recording 1 keeps zero out of the average time.
							if (timeTaken == 0) {
								timeTaken = 1;
							}
							avgTimes.add(timeTaken);
							avgSizes.add(sizeRead);
						}
			    	}
					
					// A restart keeps the samples and resumes through beginDownload, which starts
					// a new thread; this thread then ends.
					if (forceRestart) {
						forceRestart = false;
						if (timer != null) {
							timer.cancel();
						}
						fos.close();
						urlConnection.disconnect();
						beginDownload();
					} else {
						if (timer != null) {
							timer.cancel();
						}
						avgTimes.clear();
						avgSizes.clear();
						fos.close();
						urlConnection.disconnect();
						// finished is true only when the loop ended without a cancel. cleanUp
						// ignores the call if the group was cleared.
						cleanUp(!isCancelled, newFile);
					}
				} catch(SocketTimeoutException se) {

					// A stalled read closes the partial file and the connection, then reconnects
					// from downloadedSize unless the task was cancelled. No error reaches the
					// listeners.
					if (timer != null) {
						timer.cancel();
					}
					try {
						if (fos != null)
							fos.close();
					} catch (Exception e) {
					}
					urlConnection.disconnect();
					
					if (!isCancelled) {
						beginDownload();
					}
				} catch (UnknownHostException se) {
					// A failed host lookup also retries by reconnecting unless the task was
					// cancelled, and reports no error.
					if (timer != null) {
						timer.cancel();
					}
					if (!isCancelled){
						beginDownload();
					}
				}catch (Exception e) {
					// Any other failure ends this download as cancelled for the group. The message
					// then depends on the cause: lost network, unusable external storage, or a
					// generic network failure.
					if (timer != null) {
						timer.cancel();
					}
					cleanUpCancel();
					if (dGroup != null){
						if(! dGroup.networkAvailable()){
							 
							 for (DownloadListener listener : DownloadManager.getDownloadListeners()) {
									listener.onWifiLost(true);
								}
						}
						else if (DownloadManager.fileDirectory.equals(DownloadManager.externalDirectory) && !DownloadManager.emergencyExternalCheck()) {
							// Chosen when the shared directory is the external one and
							// emergencyExternalCheck returns false.
							e.printStackTrace();
							String errorString = StringManager.getString(StringManager.ID.sd_card_removed);
							for (DownloadListener listener : DownloadManager.getDownloadListeners()) {
								listener.onDownloadError(downloadItem.movieId, downloadItem.childId, errorString);
							}
						} else {
							handleException(e);
						}
					}
				}
			}
    	});
    	
    	thread.start();
    	}
    }
    
    /**
     * Logs the trace and sends every listener the generic network-failure message for this item.
     */
    private void handleException(Exception e) {
		e.printStackTrace();
		String errorString = StringManager.getString(StringManager.ID.generic_network_failure);
		for (DownloadListener listener : DownloadManager.getDownloadListeners()) {
			listener.onDownloadError(downloadItem.movieId, downloadItem.childId, errorString);
		}
    }
    
    /**
     * Hands the finished file to the group. Nothing is sent for a cancelled run or after
     * clearGroup.
     */
    private void cleanUp(boolean finished, File download) {
    	if (dGroup != null && finished) {
    		dGroup.downloadFinished(download);
    	}
    }
    
    /**
     * Tells the group this child stopped, keyed by the childId given at construction. Does nothing
     * after clearGroup.
     */
    private void cleanUpCancel() {
    	if (dGroup != null) {
    		dGroup.downloadCancelled(childId);
    	}
    }
    
    /**
     * Only sets the flag. The worker stops at its next loop check, and a pending network response
     * then reports cancellation.
     */
    protected void cancel() {
    	isCancelled = true;
    }
    
    /**
     * Detaches the group. The read loop ends at its next check, and cleanUp and cleanUpCancel then
     * do nothing.
     */
    public void clearGroup() {
    	dGroup = null;
    }
    
    /**
     * Asks for a reconnect. The worker closes its stream and calls beginDownload, which checks the
     * network again and reads from downloadedSize.
     */
    protected void restart() {
    	forceRestart = true;
    }
    
    public DownloadItem getActiveDownload() {
    	return downloadItem;
    }
    
    /**
     * Decides where the rest of the file goes before any URL is fetched. The space needed is
     * totalSize minus downloadedSize; for example, 100 MB total with 40 MB saved needs 60 MB free.
     * Each branch either reports not_enough_space and cancels, or sets fileDirectory and
     * downloadLocation and calls requestDownloadInfo.
     */
    private void checkSpaceAvailable() {
    	long sdAvailSize;
		boolean externalDrive = DownloadManager.checkExternal();
		int nextStep = DEFAULT;
		String fileName = DownloadManager.getFileName(downloadItem);
		
		// A resumable file at its recorded location, with room to finish, skips the probing below.
		if (alreadyStarted()) { //a partial file is already downloaded to the correct location
			requestDownloadInfo();
			return;
		}
		if (DownloadManager.externalDirectory != null && new File(DownloadManager.externalDirectory, DownloadManager.folderName + fileName).exists()) { //a file already exists on the external storage
			nextStep = ALREADY_STARTED_SD;
		}
		// Internal storage wins when both storages hold the file. ALREADY_STARTED_SD is set only
		// to keep NO_LONGER_EXISTS from being chosen; the branches below never test it.
		if (new File(DownloadManager.internalDirectory, DownloadManager.folderName + fileName).exists()) { //a file already exists on the internal storage
			nextStep = ALREADY_STARTED_INTERNAL;
		} else if (nextStep != ALREADY_STARTED_SD && downloadItem.downloadedSize != 0) {
			// Bytes are recorded as saved but neither storage has the file, so the task cannot
			// resume and reports content_not_found.
			nextStep = NO_LONGER_EXISTS;
		}
		
		if (nextStep == NO_LONGER_EXISTS) { //Partial data existed at the start of download, but is no longer there
			for (DownloadListener listener : DownloadManager.getDownloadListeners()) {
				listener.onDownloadError(downloadItem.movieId, downloadItem.childId, StringManager.getString(StringManager.ID.content_not_found));
			}
			cleanUpCancel();
			return;
		}
		
		if (nextStep == ALREADY_STARTED_INTERNAL || downloadItem.downloadLocation == DownloadManager.INTERNAL_DIRECTORY || !externalDrive) { //partial data is stored in the internal memory, internal memory is preferred, or ONLY internal memory is available
			StatFs sf = new StatFs(DownloadManager.internalDirectory.getPath());
			// The long cast comes before the multiply, so a large block count times the block size
			// is not computed in int.
			sdAvailSize = (long) sf.getAvailableBlocks() * sf.getBlockSize();
			
			if(sdAvailSize < (downloadItem.totalSize - downloadItem.downloadedSize)) { //internal memory is too small, but the external memory may fix everything
				if (DownloadManager.externalDirectory == null) { //no external memory available
					Log.e("Downloading", "Not enough space");
					for (DownloadListener listener : DownloadManager.getDownloadListeners()) {
						listener.onDownloadError(downloadItem.movieId, downloadItem.childId, StringManager.getString(StringManager.ID.not_enough_space));
					}
					cleanUpCancel();
					return;
				}
				
				StatFs sd = new StatFs(DownloadManager.externalDirectory.getPath());
				sdAvailSize = (long) sd.getAvailableBlocks() * sd.getBlockSize();
				
				if(sdAvailSize < (downloadItem.totalSize - downloadItem.downloadedSize)) { //external memory is also too small
					Log.e("Downloading", "Not enough space");
					for (DownloadListener listener : DownloadManager.getDownloadListeners()) {
						listener.onDownloadError(downloadItem.movieId, downloadItem.childId, StringManager.getString(StringManager.ID.not_enough_space));
					}
					cleanUpCancel();
					return;
				} else { //external memory is big enough. We are moving the current partial file there
					// The partial file is copied and its source deleted, so the download resumes
					// on the other storage. After a failed copy it starts there from scratch.
					if (downloadItem.downloadedSize > 0) {
						File from = new File(DownloadManager.internalDirectory, DownloadManager.folderName + DownloadManager.getFileName(downloadItem));
						File to = new File(DownloadManager.externalDirectory, DownloadManager.folderName + DownloadManager.getFileName(downloadItem));
						try {
							FileChannel src = new FileInputStream(from).getChannel();
					        FileChannel dst = new FileOutputStream(to).getChannel();
					        // transferTo may copy fewer bytes than asked, so the loop repeats from
					        // the new offset until the whole source is copied.
					        for (long moved = 0; moved < src.size(); )
					        	moved += src.transferTo(moved, src.size() - moved, dst);
					        if(src != null)
					        	src.close();
					        if(dst != null)
					        	dst.close();
							// The source is deleted only after both channels close, so a failure
							// during the copy leaves it in place.
							from.delete();
						} catch (Exception e) {
							// Not moved: the download starts again from the first byte there.
							to.delete();
							downloadItem.downloadedSize = 0;
						}
					}
					
					// Listeners learn of the switch through onDownloadError, but the download does
					// not stop. The item is pointed at external storage below and continues.
					Log.e("Downloading", "Not enough space");
					for (DownloadListener listener : DownloadManager.getDownloadListeners()) {
						listener.onDownloadError(downloadItem.movieId, downloadItem.childId, StringManager.getString(StringManager.ID.not_enough_space) + " " +StringManager.getString(StringManager.ID.download_saved_to_sd_card));
					}
					// Records the new storage as the item's preferred download location. A result
					// that is not a MovieItem is treated as a SeriesItem, and the episode is found
					// by its child product id.
					BaseItem item = DataManager.getMovieItem(downloadItem.movieId, downloadItem.childId);
					if (item instanceof MovieItem) {
						((MovieItem)item).mPrefDownloadLocation = DownloadManager.EXTERNAL_DIRECTORY;
					} else {
						for (int i = 0; i < ((SeriesItem)item).mEpisodes.size(); i++) {
							if (((SeriesItem)item).mEpisodes.get(i).mAudioOptions.mChildProductId == downloadItem.childId) {
								((SeriesItem)item).mEpisodes.get(i).mPrefDownloadLocation = DownloadManager.EXTERNAL_DIRECTORY;
								break;
							}
						}
					}
					// Both the shared directory and the item's location change, because
					// beginDownload picks fileDirectory from downloadLocation and alreadyStarted
					// checks the recorded location.
					DownloadManager.fileDirectory = DownloadManager.externalDirectory;
					downloadItem.downloadLocation = DownloadManager.EXTERNAL_DIRECTORY;
					requestDownloadInfo();
				}
			} else { //Internal memory is all that is needed
				DownloadManager.fileDirectory = DownloadManager.internalDirectory;
				downloadItem.downloadLocation = DownloadManager.INTERNAL_DIRECTORY;
				requestDownloadInfo();
			}
		} else { //external memory is preferred and available
			// Mirror of the internal branch: external storage is tried first and internal storage
			// is the fallback, with the same move and notice.
			StatFs sd = new StatFs(DownloadManager.externalDirectory.getPath());
			sdAvailSize = (long) sd.getAvailableBlocks() * sd.getBlockSize();
			if(sdAvailSize < (downloadItem.totalSize - downloadItem.downloadedSize)) {
				//External memory is too small, but the internal memory may fix everything
				StatFs sf = new StatFs(DownloadManager.internalDirectory.getPath());
				sdAvailSize = (long) sf.getAvailableBlocks() * sf.getBlockSize();
				
				if(sdAvailSize < (downloadItem.totalSize - downloadItem.downloadedSize)) { //internal memory is also too small
					Log.e("Downloading", "Not enough space");
					for (DownloadListener listener : DownloadManager.getDownloadListeners()) {
						listener.onDownloadError(downloadItem.movieId, downloadItem.childId, StringManager.getString(StringManager.ID.not_enough_space));
					}
					cleanUpCancel();
					return;
				} else { //internal memory is big enough. We are moving the current partial file there
					if (downloadItem.downloadedSize > 0) {
						File from = new File(DownloadManager.externalDirectory, DownloadManager.folderName + DownloadManager.getFileName(downloadItem));
						File to = new File(DownloadManager.internalDirectory, DownloadManager.folderName + DownloadManager.getFileName(downloadItem));
						try {
							FileChannel src = new FileInputStream(from).getChannel();
					        FileChannel dst = new FileOutputStream(to).getChannel();
					        for (long moved = 0; moved < src.size(); )
					        	moved += src.transferTo(moved, src.size() - moved, dst);
					        if(src != null)
					        	src.close();
					        if(dst != null)
					        	dst.close();
							from.delete();
						} catch (Exception e) {
							// Not moved: the download starts again from the first byte there.
							to.delete();
							downloadItem.downloadedSize = 0;
						}
					}
					
					Log.e("Downloading", "Not enough space");
					for (DownloadListener listener : DownloadManager.getDownloadListeners()) {
						listener.onDownloadError(downloadItem.movieId, downloadItem.childId, StringManager.getString(StringManager.ID.not_enough_space) + " " +StringManager.getString(StringManager.ID.download_saved_to_internal));
					}
					BaseItem item = DataManager.getMovieItem(downloadItem.movieId, downloadItem.childId);
					if (item instanceof MovieItem) {
						((MovieItem)item).mPrefDownloadLocation = DownloadManager.INTERNAL_DIRECTORY;
					} else {
						for (int i = 0; i < ((SeriesItem)item).mEpisodes.size(); i++) {
							if (((SeriesItem)item).mEpisodes.get(i).mAudioOptions.mChildProductId == downloadItem.childId) {
								((SeriesItem)item).mEpisodes.get(i).mPrefDownloadLocation = DownloadManager.INTERNAL_DIRECTORY;
								break;
							}
						}
					}
					DownloadManager.fileDirectory = DownloadManager.internalDirectory;
					downloadItem.downloadLocation = DownloadManager.INTERNAL_DIRECTORY;
					requestDownloadInfo();
				}
			} else { //External memory is all that is needed
				DownloadManager.fileDirectory = DownloadManager.externalDirectory;
				downloadItem.downloadLocation = DownloadManager.EXTERNAL_DIRECTORY;
				requestDownloadInfo();
			}
		}
    }
    
    /**
     * Uses a strict greater-than, while checkSpaceAvailable fails on less-than. With exactly
     * enough space this returns false and the full check runs instead. The partial file must still
     * be at its recorded location. On success it also sets fileDirectory.
     */
    private boolean alreadyStarted() {
    	// The same folder-plus-name path that beginDownload writes to.
    	String fileName = DownloadManager.folderName + DownloadManager.getFileName(downloadItem);
    	if (downloadItem.downloadLocation == DownloadManager.INTERNAL_DIRECTORY && downloadItem.downloadedSize != 0 && new File(DownloadManager.internalDirectory, fileName).exists()) {
    		StatFs sf = new StatFs(DownloadManager.internalDirectory.getPath());
    		long sdAvailSize = (long) sf.getAvailableBlocks() * sf.getBlockSize();
    		if (sdAvailSize > (downloadItem.totalSize - downloadItem.downloadedSize)) {
    			DownloadManager.fileDirectory = DownloadManager.internalDirectory;
    			return true;
    		}
    	} else if ( downloadItem.downloadLocation == DownloadManager.EXTERNAL_DIRECTORY && downloadItem.downloadedSize != 0 && new File(DownloadManager.externalDirectory, fileName).exists()){
    		StatFs sf = new StatFs(DownloadManager.externalDirectory.getPath());
    		long sdAvailSize = (long) sf.getAvailableBlocks() * sf.getBlockSize();
    		if (sdAvailSize > (downloadItem.totalSize - downloadItem.downloadedSize)) {
    			DownloadManager.fileDirectory = DownloadManager.externalDirectory;
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    /**
     * Reuses cached, unexpired links for this child when one matches. Otherwise it starts the
     * two-request chain that receivedResponse handles. In both cases the transfer itself begins
     * only in beginDownload.
     */
    private void requestDownloadInfo() {
    		ProductDetails downloadDetails = DataManager.getCacheDownloadInfo(dGroup.getContext(), childId);
    		if (downloadDetails != null && !downloadDetails.hasExpired()) {
    			// The track is chosen by fileType, using the product type numbers from
    			// receivedResponse: 1 video, 2 audio, 4 subtitles, 7 the single track, 8 forced
    			// subtitles. A track with no language matches any language, and the first match
    			// wins.
    			switch (downloadItem.fileType) {
    			case 1:
    				movieURL = downloadDetails.video.mMovieUrl;
    				break;
    			case 2:
    				for (int i = 0; i < downloadDetails.audio.size(); i++) {
    					ProductTrack audioFile = downloadDetails.audio.get(i);
    					if (audioFile.mLanguage == null || audioFile.mLanguage.equals(downloadItem.language)) {
    						movieURL = audioFile.mMovieUrl;
    						break;
    					}
    				}
    				break;
    			case 4:
    				for (int i = 0; i < downloadDetails.subtitles.size(); i++) {
    					ProductTrack subtitleFile = downloadDetails.subtitles.get(i);
    					if (subtitleFile.mLanguage == null || subtitleFile.mLanguage.equals(downloadItem.language)) {
    						movieURL = subtitleFile.mMovieUrl;
    						break;
    					}
    				}
    				break;
				case 7:
    				movieURL = downloadDetails.track.mMovieUrl; 
    				break;
				case 8:
    				for (int i = 0; i < downloadDetails.forcedSubtitles.size(); i++) {
    					ProductTrack subtitleFile = downloadDetails.forcedSubtitles.get(i);
    					if (subtitleFile.mLanguage == null || subtitleFile.mLanguage.equals(downloadItem.language)) {
    						movieURL = subtitleFile.mMovieUrl;
    						break;
    					}
    				}
    				break;
    			}
    			// No matching track in the cache, or a fileType outside the switch, falls back to
    			// fetching fresh links.
    			if (movieURL == null) {
    				GetOneTimeDownloadCodeRequest request = new GetOneTimeDownloadCodeRequest(dGroup.getContext(), childId);
    				request.responseListener = this;
    				NetworkManager.getInstance().queueNetworkRequest(request);
    			} else {
    				beginDownload();
    			}
    		} else {
    			GetOneTimeDownloadCodeRequest request = new GetOneTimeDownloadCodeRequest(dGroup.getContext(), childId);
    			request.responseListener = this;
    			NetworkManager.getInstance().queueNetworkRequest(request);
    		}
    }

	/**
	 * Drives the link chain. A one-time-code response leads to a DownloadUrlRequest. Its response
	 * is sorted into a ProductDetails, cached with its expiry for childId, and searched for this
	 * file's URL.
	 */
	@Override
	public void receivedResponse(ApiRequest request, ApiResponse data) {
		// After cancel, any response only reports the child as cancelled, and the chain stops.
		if (isCancelled){
			cleanUpCancel();
		}
		else{
			// A non-success code passes the raw response and the request to the listeners, then
			// cancels the child.
			if (data.mResponseCode != ServiceConstants.CallbackConstants.SUCCESS) {
				for (DownloadListener listener : DownloadManager.getDownloadListeners()) {
					listener.onDownloadError(downloadItem.movieId, downloadItem.childId, data, request);
				}
				cleanUpCancel();
				return;
			} else if (request instanceof GetOneTimeDownloadCodeRequest) {
				String requestCode = ((GetOneTimeDownloadCodeRequest.Response)data).mRequestCode;
				DownloadUrlRequest getUrlsRequest = new DownloadUrlRequest(dGroup.getContext(), requestCode);
				getUrlsRequest.responseListener = this;
				NetworkManager.getInstance().queueNetworkRequest(getUrlsRequest);
			} else if (request instanceof DownloadUrlRequest) {
				DownloadUrlRequest.Response urlResponse = (DownloadUrlRequest.Response) data;
				ProductDetails productDetails = new ProductDetails();
				ArrayList<ProductTrack> productList = urlResponse.mProductList;
				for (int i = 0; i < productList.size(); i++) {
					ProductTrack product = productList.get(i);
					// Types 1 and 7 hold one track each, so a later one replaces an earlier one.
					// Types 2 and 8 collect lists, and every other type is filed as a subtitle.
					if (product.mFileType == 1) {
						productDetails.video = product;
					} else if (product.mFileType == 2) {
						productDetails.audio.add(product);
					} else if (product.mFileType == 7) {
						productDetails.track = product;
					} else if (product.mFileType == 8) {
						productDetails.forcedSubtitles.add(product);
					} else {
						productDetails.subtitles.add(product);
					}
				}
				productDetails.expireDate = urlResponse.mLinkExpiry;
				// Cached before use, so a later requestDownloadInfo for this child can skip both
				// requests until the links expire.
				DataManager.cacheDownloadInfo(dGroup.getContext(), productDetails, childId);
				switch (downloadItem.fileType) {
    			case 1:
    				movieURL = productDetails.video.mMovieUrl;
    				break;
    			case 2:
    				for (int i = 0; i < productDetails.audio.size(); i++) {
    					ProductTrack audioFile = productDetails.audio.get(i);
    					if (audioFile.mLanguage == null || audioFile.mLanguage.equals(downloadItem.language)) {
    						movieURL = audioFile.mMovieUrl;
    						break;
    					}
    				}
    				break;
    			case 4:
    				for (int i = 0; i < productDetails.subtitles.size(); i++) {
    					ProductTrack subtitleFile = productDetails.subtitles.get(i);
    					if (subtitleFile.mLanguage == null || subtitleFile.mLanguage.equals(downloadItem.language)) {
    						movieURL = subtitleFile.mMovieUrl;
    						break;
    					}
    				}
    				break;
				case 7:
    				movieURL = productDetails.track.mMovieUrl; 
    				break;
				case 8:
    				for (int i = 0; i < productDetails.forcedSubtitles.size(); i++) {
    					ProductTrack subtitleFile = productDetails.forcedSubtitles.get(i);
    					if (subtitleFile.mLanguage == null || subtitleFile.mLanguage.equals(downloadItem.language)) {
    						movieURL = subtitleFile.mMovieUrl;
    						break;
    					}
    				}
    				break;
    			}
				// With no track for this fileType and language, the task reports content_not_found
				// and cancels instead of starting a download.
				if (movieURL == null) {
					cleanUpCancel();
					for (DownloadListener listener : DownloadManager.getDownloadListeners()) {
						listener.onDownloadError(downloadItem.movieId, downloadItem.childId, StringManager.getString(StringManager.ID.content_not_found));
					}
				} else {
					beginDownload();
		    	}
			}
		}
	}

	/**
	 * An HTTP failure of either request: 404 means the content was not found, and any other status
	 * is a generic network failure. The task is then reported cancelled and any progress timer is
	 * stopped.
	 */
	@Override
	public void failedWithStatus(ApiRequest request, StatusLine data) {
		if (data.getStatusCode() == 404) {
			for (DownloadListener listener : DownloadManager.getDownloadListeners()) {
				listener.onDownloadError(downloadItem.movieId, downloadItem.childId, StringManager.getString(StringManager.ID.content_not_found));
			}
		} else {
			String errorString = StringManager.getString(StringManager.ID.generic_network_failure);
			for (DownloadListener listener : DownloadManager.getDownloadListeners()) {
				listener.onDownloadError(downloadItem.movieId, downloadItem.childId, errorString);
			}
		}
		cleanUpCancel();
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * A failure of a request with an exception instead of a status: the exception itself goes to
	 * the listeners, then the task cancels and stops the timer as failedWithStatus does.
	 */
	@Override
	public void failedWithException(ApiRequest request, Exception exception) {
		for (DownloadListener listener : DownloadManager.getDownloadListeners()) {
			listener.onDownloadError(downloadItem.movieId, downloadItem.childId, exception);
		}
		cleanUpCancel();
		if (timer != null) {
			timer.cancel();
		}
	}
}
