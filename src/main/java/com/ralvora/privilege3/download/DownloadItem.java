package com.ralvora.privilege3.download;

import com.ralvora.privilege3.network.data.MovieItem;
import com.ralvora.privilege3.network.data.SeriesItem;

import java.io.Serializable;

public class DownloadItem implements Serializable{
	/**
	 * Must stay fixed so previously saved items still deserialize.
	 */
	private final static long serialVersionUID = 2842187910222924004L;
	
	public int movieId;
	public int childId = -1;
	public String language = "EN";
	public int fileType;
	public long downloadedSize;
	public long totalSize;
	
	public int downloadLocation = 0;	// 0 = INTERNAL, 1 = EXTERNAL
	
	public boolean isForced = false;
	
//	Checks if the current download is complete based on the download and total size
	public boolean isComplete(){
		// Nothing downloaded is never complete, even when totalSize is 0.
		return (downloadedSize != 0 && downloadedSize >= totalSize);
	}
	
//	Gets the percentage completed of the downloaded
//	NOTE: THIS DOES NOT FACTOR IN ALL FILES IN DOWNLOAD GROUP
	public float getPercentComplete(){
		if( totalSize == 0 ){
			return 0.0f;
		} else {
			// A fraction, not a percent: 250 of 1000 gives 0.25. It exceeds 1 if downloadedSize
			// passes totalSize.
			return (float) (((double) downloadedSize) / totalSize);
		}
	}
	
//	Make a custom equals method so only the movie id and child id is checked.
	@Override public boolean equals(Object o){
		// A MovieItem matches on movieId alone; another DownloadItem must match both movieId and
		// childId.
		if( o instanceof MovieItem ){
			return (movieId == ((MovieItem)o).mMovieId);
		} else if( o instanceof SeriesItem ){
			return false;
		} else if( o instanceof DownloadItem ){
			return (movieId == ((DownloadItem) o) .movieId && childId == ((DownloadItem) o).childId);
		} else {
			return false;
		}
	}
}
