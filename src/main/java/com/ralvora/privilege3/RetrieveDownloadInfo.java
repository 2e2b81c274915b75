/*
 * Looks up download links for a movie or for one episode of a series, keyed by the item's child
 * product id. A cache hit is reported at once. A miss starts two chained requests: first a
 * one-time download code, then the URL request that uses it. The returned tracks are sorted into a
 * ProductDetails, which is cached and passed to finishListener. The item, episode, context and
 * listeners set in execute are read again when later responses arrive in receivedResponse, so an
 * instance should serve one lookup at a time; failures and non-SUCCESS codes go to
 * responseListener.
 */
package com.ralvora.privilege3;

import android.content.Context;

import com.ralvora.privilege3.fragments.listeners.DownloadInfoListener;
import com.ralvora.privilege3.network.NetworkManager;
import com.ralvora.privilege3.network.NetworkResponseListener;
import com.ralvora.privilege3.network.data.ApiRequest;
import com.ralvora.privilege3.network.data.BaseItem;
import com.ralvora.privilege3.network.data.DownloadUrlRequest;
import com.ralvora.privilege3.network.data.GetOneTimeDownloadCodeRequest;
import com.ralvora.privilege3.network.data.MovieItem;
import com.ralvora.privilege3.network.data.SeriesItem;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.http.StatusLine;

public class RetrieveDownloadInfo implements NetworkResponseListener, Serializable {
	private static final long serialVersionUID = -5776599181510461811L;
	BaseItem movieItem;
	Context context;
	/**
	 * Only the series overload sets this; the movie overload leaves it unchanged, so a fresh
	 * instance reports -1 to onSuccess for a movie fetched over the network.
	 */
	int episode = -1;
	DownloadInfoListener finishListener;
	NetworkResponseListener responseListener;
	
	public void execute(Context con, BaseItem item, DownloadInfoListener listener, NetworkResponseListener rListener) {
		movieItem = item;
		context = con;
		finishListener = listener;
		responseListener = rListener;
		
		// The movie overload casts the item to MovieItem, so callers must pass a MovieItem here
		// and use the episode overload for series.
		ProductDetails details = DataManager.getCacheDownloadInfo(context, ((MovieItem)movieItem).mAudioOptions.mChildProductId);
		if (details != null) {
			if (finishListener != null) {
				finishListener.onSuccess(details, -1);
			}
		} else {
			ApiRequest request = new GetOneTimeDownloadCodeRequest(con, ((MovieItem)movieItem).mAudioOptions.mChildProductId);
			// Pointing the request back at this object makes its reply arrive in receivedResponse,
			// where the chain continues.
			request.responseListener = this;
			NetworkManager.getInstance().queueNetworkRequest(request);
		}
	}
	
	public void execute(Context con, BaseItem item, int episodeNum, DownloadInfoListener listener, NetworkResponseListener rListener) {
		movieItem = item;
		episode = episodeNum;
		context = con;
		finishListener = listener;
		responseListener = rListener;
		
		// episodeNum is an index into mEpisodes, and the same index is used again when the result
		// is cached.
		ProductDetails details = DataManager.getCacheDownloadInfo(context, ((SeriesItem)movieItem).mEpisodes.get(episode).mAudioOptions.mChildProductId);
		if (details != null) {
			if (finishListener != null) {
				finishListener.onSuccess(details, episode);
			}
		} else {
			ApiRequest request = new GetOneTimeDownloadCodeRequest(con, ((SeriesItem)movieItem).mEpisodes.get(episode).mAudioOptions.mChildProductId);
			request.responseListener = this;
			NetworkManager.getInstance().queueNetworkRequest(request);
		}
	}
	
	@Override
	public void failedWithStatus(ApiRequest request, StatusLine status) {
		if (responseListener != null) {
			responseListener.failedWithStatus(request, status);
		}
	}
	
	@Override
	public void failedWithException(ApiRequest request, Exception exception) {
		if (responseListener != null) {
			responseListener.failedWithException(request, exception);
		}
	}
	
	@Override
	public void receivedResponse(ApiRequest request, ApiRequest.ApiResponse data) {
		// Only an exact match on SUCCESS continues the chain; any other code, including the
		// SUCCESS_ variants 10001 to 10006, is forwarded unchanged.
		if (data.mResponseCode == ServiceConstants.CallbackConstants.SUCCESS) {
			ProductDetails details = new ProductDetails();
			if (request instanceof GetOneTimeDownloadCodeRequest) {
				// The one-time code is exchanged for the actual download URLs
				ApiRequest urlRequest = new DownloadUrlRequest(context, ((GetOneTimeDownloadCodeRequest.Response)data).mRequestCode);
				urlRequest.responseListener = this;
				NetworkManager.getInstance().queueNetworkRequest(urlRequest);
			} else if (request instanceof DownloadUrlRequest) {
				DownloadUrlRequest.Response response = (DownloadUrlRequest.Response)data;
				ArrayList<DownloadUrlRequest.Response.ProductTrack> products = response.mProductList;
				// A response may hold several audio and subtitle tracks but only one video and one
				// track entry is kept, the last one seen. Any type not matched here falls through
				// to subtitles.
				for (int i = 0; i < products.size(); i++) {
					DownloadUrlRequest.Response.ProductTrack product = products.get(i);
					if (product.mFileType == ServiceConstants.FILE_TYPE_VIDEO) {
						details.video = product;
					} else if (product.mFileType == ServiceConstants.FILE_TYPE_AUDIO) {
						details.audio.add(product);
					} else if (product.mFileType == ServiceConstants.FILE_TYPE_TRACK) {
						details.track = product;
					} else if (product.mFileType == ServiceConstants.FILE_TYPE_FORCED_SRT) {
						details.forcedSubtitles.add(product);
					} else {
						details.subtitles.add(product);
					}
				}
				details.expireDate = response.mLinkExpiry;
				
				// The cache key is picked by the item's runtime type and matches the id read in
				// execute, so the next execute for the same item is a cache hit.
				if (movieItem instanceof MovieItem) {
					DataManager.cacheDownloadInfo(context, details, ((MovieItem)movieItem).mAudioOptions.mChildProductId);
				} else {
					DataManager.cacheDownloadInfo(context, details, ((SeriesItem)movieItem).mEpisodes.get(episode).mAudioOptions.mChildProductId);
				}
				
				if (finishListener != null) {
					finishListener.onSuccess(details, episode);
				}
			}
		} else {
			if (responseListener != null) {
				responseListener.receivedResponse(request, data);
			}
		}
	}
}
