/*
 * Groups the files of one download for a title, identified by movie and child ids: a video file,
 * an optional track file, per-language audio files, and subtitle and forced subtitle files. It
 * keeps total and downloaded byte counts over them. calculateSizes rebuilds both counts from the
 * items, and isComplete, getPercentComplete and isEnoughtSpace read them, so it must run after
 * item sizes change. A 1024-byte marker file in the app cache, counted through mTempFile, is
 * folded into the downloaded count, and create, check and delete keep that count in step.
 * isEnoughtSpace may move the download to the other storage location and reports to
 * DownloadManager's listeners.
 */
package com.ralvora.privilege3.download;

import android.content.Context;
import android.os.StatFs;
import android.util.Log;

import com.ralvora.privilege3.DataManager;
import com.ralvora.privilege3.StringManager;
import com.ralvora.privilege3.network.data.BaseItem;
import com.ralvora.privilege3.network.data.MovieItem;
import com.ralvora.privilege3.network.data.SeriesItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class DownloadPack implements Serializable
{
	private static final long serialVersionUID = 5290516914163493075L;

	/**
	 * Prefixes for marker file names, built as prefix + movie id + "-" + child id, so movie 12
	 * child 3 queued gives "queueTemp-12-3".
	 */
	public static final String QUEUE_TEMP = "queueTemp-";
	public static final String PAUSE_TEMP = "pauseTemp-";
	
	public int mMovieId;
	public int mChildId;
	public ArrayList<DownloadItem> mSubFiles = new ArrayList<DownloadItem>();
	public ArrayList<DownloadItem> mForcedSubFiles = new ArrayList<DownloadItem>();
	public ArrayList<DownloadItem> mAudioFiles = new ArrayList<DownloadItem>();
	public DownloadItem mVideoFile = null;
	public DownloadItem mTrackFile = null;
	public long mTotalSize = 0;
	public long mTotalDownloadedSize = 0;
	public String mCurrentLanguage = null;
	public boolean mIsQueued = false;
	public boolean mIsPaused = false;
	/**
	 * Compared against DownloadManager.INTERNAL_DIRECTORY; any other value takes the external
	 * branch in isEnoughtSpace.
	 */
	public int mDownloadLocation = 0;
	/**
	 * Stands for the marker file; its downloadedSize is set to either 0 or 1024 and is also
	 * counted inside mTotalDownloadedSize.
	 */
	public DownloadItem mTempFile = new DownloadItem();

	public void setIsQueued(boolean isQueued)
	{
		mIsQueued = isQueued;
	}

	public boolean isComplete()
	{
		// Both counts must be nonzero, so a pack whose sizes were never computed (0 of 0) is not
		// complete.
		if( mTotalDownloadedSize != 0 && mTotalSize != 0 && mTotalDownloadedSize >= mTotalSize )
			return true;
		else
			return false;
	}

	/**
	 * Returns a fraction, not a percentage: 512 of 2048 bytes gives 0.25.
	 */
	public float getPercentComplete()
	{
		if( mTotalSize == 0 )
			return 0;
		else
			return (float)((double)mTotalDownloadedSize/mTotalSize);
	}

	public boolean downloadStarted()
	{
		// Leaves out the marker bytes, so a pack holding only the 1024-byte marker (total 1024,
		// marker 1024) has not started.
		return ( mTotalDownloadedSize - mTempFile.downloadedSize > 0 );
	}

	public boolean downloadStartedIncludingTemp()
	{
		return ( mTotalDownloadedSize > 0 );
	}

	/**
	 * Example: video 900, track 50, matching audio 40, subtitles 10 gives mTotalSize 1000;
	 * downloaded sizes are summed the same way plus the marker.
	 */
	public void calculateSizes()
	{
		if( mVideoFile != null )
		{
			mTotalSize = mVideoFile.totalSize;
		}

		if( mTrackFile != null )
		{
			mTotalSize += mTrackFile.totalSize;
		}
		// Only the first audio file whose language equals mCurrentLanguage is counted; with no
		// current language no audio is counted.
		if( mCurrentLanguage != null )
		{
			for( int i = 0; i < mAudioFiles.size(); i++ )
			{
				if( mAudioFiles.get(i).language.equals(mCurrentLanguage) )
				{
					mTotalSize += mAudioFiles.get(i).totalSize;
					break;
				}
			}
		}

		for( int i = 0; i < mSubFiles.size(); i++ )
		{
			mTotalSize += mSubFiles.get(i).totalSize;
		}
		for( int i = 0; i < mForcedSubFiles.size(); i++ )
		{
			mTotalSize += mForcedSubFiles.get(i).totalSize;
		}

		if( mVideoFile != null )
		{
			mTotalDownloadedSize = mVideoFile.downloadedSize;
		}
		if( mTrackFile != null )
		{
			mTotalDownloadedSize += mTrackFile.downloadedSize;
		}
		if( mCurrentLanguage != null )
		{
			for( int i = 0; i < mAudioFiles.size(); i++ )
			{
				if( mAudioFiles.get(i).language.equals(mCurrentLanguage) )
				{
					mTotalDownloadedSize += mAudioFiles.get(i).downloadedSize;
					break;
				}
			}
		}
		for( int i = 0; i < mSubFiles.size(); i++ )
		{
			mTotalDownloadedSize += mSubFiles.get(i).downloadedSize;
		}
		for( int i = 0; i < mForcedSubFiles.size(); i++ )
		{
			mTotalDownloadedSize += mForcedSubFiles.get(i).downloadedSize;
		}
		// The marker bytes are included here, which is why downloadStarted subtracts them again.
		mTotalDownloadedSize += mTempFile.downloadedSize;
	}

	/**
	 * Needs total minus downloaded bytes free at the chosen location. If that fails it tries the
	 * other one; when that fits it moves the pack and the title's preferred location there, tells
	 * listeners through onDownloadError and returns true. Returns false only after reporting that
	 * neither location fits.
	 */
	public boolean isEnoughtSpace()
	{
		long freeSpace;
		long spaceRequired = mTotalSize - mTotalDownloadedSize;
		StatFs fs;
		if( mDownloadLocation == DownloadManager.INTERNAL_DIRECTORY )
		{
			fs = new StatFs(DownloadManager.internalDirectory.getPath());
			// The cast to long comes before the multiply because both StatFs values are ints and
			// their product can overflow on large volumes.
			freeSpace = (long)fs.getAvailableBlocks()*fs.getBlockSize();
			if( freeSpace < spaceRequired )
			{
				if( DownloadManager.externalDirectory == null )
				{
					Log.e("Downloading", "Not enough space");
					String message = StringManager.getString(StringManager.ID.not_enough_space_free_space);
					// Sizes are shown in whole megabytes, truncated: 5,500,000 bytes becomes 5.
					message = String.format(message, DataManager.getMovieItem( mMovieId, mChildId).mTitle, (long)spaceRequired/(1024*1024), freeSpace/(1024*1024));

					for( DownloadListener listener : DownloadManager.getDownloadListeners() )
					{
						listener.onDownloadError(mMovieId, mChildId, message);
					}
					return false;
				}

				fs = new StatFs(DownloadManager.externalDirectory.getPath());
				freeSpace = (long)fs.getAvailableBlocks()*fs.getBlockSize();
				if( freeSpace < spaceRequired )
				{
					Log.e("Downloading", "Not enough space");
					String message = StringManager.getString(StringManager.ID.not_enough_space_free_space);
					message = String.format(message, DataManager.getMovieItem( mMovieId, mChildId).mTitle, (long)spaceRequired/(1024*1024), freeSpace/(1024*1024));

					for( DownloadListener listener : DownloadManager.getDownloadListeners() )
					{
						listener.onDownloadError(mMovieId, mChildId, message);
					}
					return false;
				}

				for( DownloadListener listener : DownloadManager.getDownloadListeners() )
				{
					listener.onDownloadError(mMovieId, mChildId, StringManager.getString(StringManager.ID.not_enough_space)+" "+StringManager.getString(StringManager.ID.download_saved_to_sd_card));
				}
				BaseItem movie = DataManager.getMovieItem(mMovieId, mChildId);
				// Any item that is not a MovieItem is cast to SeriesItem; the episode whose audio
				// options child product id matches mChildId gets the new preference.
				if( !(movie instanceof MovieItem) )
				{
					for( int i = 0; i < ((SeriesItem)movie).mEpisodes.size(); i++ )
					{
						if( ((SeriesItem)movie).mEpisodes.get(i).mAudioOptions.mChildProductId == mChildId )
						{
							((SeriesItem)movie).mEpisodes.get(i).mPrefDownloadLocation = DownloadManager.EXTERNAL_DIRECTORY;
							break;
						}
					}
				}
				else
				{
					((MovieItem)movie).mPrefDownloadLocation = DownloadManager.EXTERNAL_DIRECTORY;
				}
				mDownloadLocation = DownloadManager.EXTERNAL_DIRECTORY;
				resetItemLocations();
				return true;
			}
			else
			{
				return true;
			}
		}
		else
		{
			
			// Holds free space on the external directory, and stays 0 when there is none.
			long internalFreeSpace = 0;
			if( DownloadManager.externalDirectory != null )
			{
				fs = new StatFs(DownloadManager.externalDirectory.getPath());
				internalFreeSpace = (long)fs.getAvailableBlocks()*fs.getBlockSize();
			}

			// Falls back to internal storage when no external directory exists or it is too small.
			if( DownloadManager.externalDirectory == null || internalFreeSpace < spaceRequired )
			{
				fs = new StatFs(DownloadManager.internalDirectory.getPath());
				freeSpace = (long)fs.getAvailableBlocks()*fs.getBlockSize();
				if( freeSpace < spaceRequired )
				{
					Log.e("Downloading", "Not enough space");
					String message = StringManager.getString(StringManager.ID.not_enough_space_free_space);
					message = String.format(message, DataManager.getMovieItem( mMovieId, mChildId).mTitle, (long)spaceRequired/(1024*1024), freeSpace/(1024*1024));

					for( DownloadListener listener : DownloadManager.getDownloadListeners() )
					{
						listener.onDownloadError(mMovieId, mChildId, message);
					}
					return false;
				}

				for( DownloadListener listener : DownloadManager.getDownloadListeners() )
				{
					listener.onDownloadError(mMovieId, mChildId, StringManager.getString(StringManager.ID.not_enough_space)+" "+StringManager.getString(StringManager.ID.download_saved_to_internal));
				}
				BaseItem movie = DataManager.getMovieItem(mMovieId, mChildId);
				if( !(movie instanceof MovieItem) )
				{
					for( int i = 0; i < ((SeriesItem)movie).mEpisodes.size(); i++ )
					{
						if( ((SeriesItem)movie).mEpisodes.get(i).mAudioOptions.mChildProductId == mChildId )
						{
							((SeriesItem)movie).mEpisodes.get(i).mPrefDownloadLocation = DownloadManager.INTERNAL_DIRECTORY;
							break;
						}
					}
				}
				else
				{
					((MovieItem)movie).mPrefDownloadLocation = DownloadManager.INTERNAL_DIRECTORY;
				}
				mDownloadLocation = DownloadManager.INTERNAL_DIRECTORY;
				resetItemLocations();
				return true;
			}
			else
			{
				return true;
			}
		}
	}

	/**
	 * Copies mDownloadLocation onto the video, track, current-language audio and subtitle items so
	 * each follows the pack's new location.
	 */
	private void resetItemLocations()
	{
		if( mVideoFile != null )
			mVideoFile.downloadLocation = mDownloadLocation;
		if( mTrackFile != null )
			mTrackFile.downloadLocation = mDownloadLocation;
		for( int i = 0; i < mAudioFiles.size(); i++ )
		{
			if( mAudioFiles.get(i).language.equals(mCurrentLanguage) )
			{
				mAudioFiles.get(i).downloadLocation = mDownloadLocation;
				break;
			}
		}
		for( int i = 0; i < mSubFiles.size(); i++ )
		{
			mSubFiles.get(i).downloadLocation = mDownloadLocation;
		}
	}
	
	/**
	 * Appends 1024 bytes to the marker on every call, but the counts are set to 1024 and raised by
	 * 1024; a write failure is printed and the counts still change.
	 */
	public void createTempFile( String temp, Context con )
	{
		String tempFilename = temp + mMovieId + "-" + mChildId;
		File tempFile = new File( con.getCacheDir(), tempFilename );
		try
		{
			if( !tempFile.exists() )
			{
				tempFile.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(tempFile, true);
			byte[] buffer = new byte[1024];
			fos.write(buffer);
			fos.close();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		mTempFile.downloadedSize = 1024;
		mTotalDownloadedSize += 1024;
	}
	
	/**
	 * Always subtracts 1024, so it should only follow a create or check that counted the marker,
	 * or the downloaded total drops too low.
	 */
	public void deleteTempFile( String temp, Context con )
	{
		String tempFilename = temp + mMovieId + "-" + mChildId;
		File tempFile = new File( con.getCacheDir(), tempFilename );
		tempFile.delete();
		mTempFile.downloadedSize = 0;
		mTotalDownloadedSize -= 1024;
	}
	
	/**
	 * Counts an existing marker file; each call adds another 1024 to the total, so calling it
	 * twice counts the marker twice.
	 */
	public void checkTempFile( String temp, Context con )
	{
		String tempFilename = temp + mMovieId + "-" + mChildId;
		File tempFile = new File( con.getCacheDir(), tempFilename );
		if( tempFile.exists() )
		{
			mTempFile.downloadedSize = 1024;
			mTotalDownloadedSize += 1024;
		}
	}
}
