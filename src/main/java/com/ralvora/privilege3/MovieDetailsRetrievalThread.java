/*
 * Prefetches movie metadata for a list of items in the background. start launches a thread that,
 * for each item whose metadata is not yet cached, queues a low-priority MovieMetadataRequest on
 * the shared NetworkManager with this object as its listener. The response callbacks store each
 * result with DataManager.cacheMetaData, while failures are only logged. A null or empty list
 * starts no thread.
 */
package com.ralvora.privilege3;

import android.content.Context;
import android.util.Log;

import com.ralvora.privilege3.network.NetworkManager;
import com.ralvora.privilege3.network.NetworkResponseListener;
import com.ralvora.privilege3.network.data.ApiRequest;
import com.ralvora.privilege3.network.data.BaseItem;
import com.ralvora.privilege3.network.data.MovieMetadataRequest;

import java.util.List;

import org.apache.http.StatusLine;

public class MovieDetailsRetrievalThread implements NetworkResponseListener
{
	Thread retrievalThread;
	List<BaseItem> moviesList;
	Context context;
	public MovieDetailsRetrievalThread(List<BaseItem> movieList, Context con)
	{
		this.moviesList = movieList;
		this.context = con;
	}
	
	public void start()
	{
		if (moviesList == null || moviesList.size() == 0)
			return;
		retrievalThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				for (int i=0; i<moviesList.size(); i++)
				{
					// The cache check is made as the loop reaches each item, so already-fetched
					// movies are not requested again.
					if (DataManager.getCachedMetaData(context, moviesList.get(i).mMovieId) == null)
					{
						MovieMetadataRequest movieRequest = null;
						if (context != null) {
							movieRequest = new MovieMetadataRequest(context, moviesList.get(i).mMovieId, LocationHelper.getLanguageForLocale(context));
							movieRequest.responseListener = MovieDetailsRetrievalThread.this;
							movieRequest.priority = ApiRequest.LOW_PRIORITY;
							NetworkManager.getInstance().queueNetworkRequest(movieRequest);
						}
					}
				}
			}
		});
		retrievalThread.start();
	}
	
	@Override
	public void failedWithStatus(ApiRequest request, StatusLine status)
	{
		Log.e("MovieRetrievalThread", "failed with status");
	}
	
	@Override
	public void failedWithException(ApiRequest request, Exception exception)
	{
		Log.e("MovieRetrievalThread", "failed with exception");
	}
	
	@Override
	public void receivedResponse(ApiRequest request, ApiRequest.ApiResponse data)
	{
		// The cast relies on this listener being attached only to MovieMetadataRequest objects, as
		// start does; the response's own movie id is the cache key.
		MovieMetadataRequest.Response movieResponseData = (MovieMetadataRequest.Response)data;
		if (context != null) {
			DataManager.cacheMetaData(context, movieResponseData, movieResponseData.mMovieId);
		}
	}
	
	
}
