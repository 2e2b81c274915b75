/*
 * Shows the user's redeemed movies and series in a grid. It requests the list from the network
 * when created, and falls back to the cached list when the host cannot be resolved and a session
 * exists. Network replies, download-manager events and download-info results all come back as
 * callbacks, and each ends by posting either a whole-grid refresh or a single-cell progress update
 * to the UI thread. Taps on a cell are routed by view id, and download taps check the Wi-Fi and
 * mobile-data preferences before fetching download info. That info returns in onSuccess, which
 * reads the pendingMovieId and pendingChildId recorded at click time to confirm and queue the
 * download.
 */
package com.ralvora.privilege3.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvora.privilege3.ContentPositionTracker;
import com.ralvora.privilege3.DataManager;
import com.ralvora.privilege3.LocationHelper;
import com.ralvora.privilege3.MovieDetailsRetrievalThread;
import com.ralvora.privilege3.OptionalDialogDisplayManager;
import com.ralvora.privilege3.PMMainActivity;
import com.ralvora.privilege3.PopupInfo;
import com.ralvora.privilege3.ProductDetails;
import com.ralvora.privilege3.R;
import com.ralvora.privilege3.RetrieveDownloadInfo;
import com.ralvora.privilege3.ServiceConstants;
import com.ralvora.privilege3.StringManager;
import com.ralvora.privilege3.UiUtils;
import com.ralvora.privilege3.download.DownloadListener;
import com.ralvora.privilege3.download.DownloadManager;
import com.ralvora.privilege3.fragments.listeners.DownloadInfoListener;
import com.ralvora.privilege3.fragments.listeners.OnPopupClickListener;
import com.ralvora.privilege3.network.ImageLoader;
import com.ralvora.privilege3.network.NetworkManager;
import com.ralvora.privilege3.network.NetworkResponseListener;
import com.ralvora.privilege3.network.data.ApiRequest;
import com.ralvora.privilege3.network.data.BaseItem;
import com.ralvora.privilege3.network.data.GetDownloadCreditRequest;
import com.ralvora.privilege3.network.data.MovieItem;
import com.ralvora.privilege3.network.data.MovieListRequest;
import com.ralvora.privilege3.network.data.SeriesItem;

import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.StatusLine;

/**
 * Acts as the listener for API responses, cell clicks, download-manager events and download-info
 * results. The download listener is registered in onCreateView and removed in onDestroyView, so
 * download events only reach it while a view exists.
 */
public class MoviesFragment extends PMFragment implements NetworkResponseListener, View.OnClickListener, DownloadListener, DownloadInfoListener {
	
	/**
	 * Set from the orientation in onCreateView before the adapter is attached, because
	 * MovieAdapter.getView needs it to find the last row.
	 */
	private int numColumns;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		((PMMainActivity)getActivity()).showShadow();
		((PMMainActivity)getActivity()).showLoadingOverlay();
		
		// Starts the load chain; the reply arrives in receivedResponse or one of the failedWith
		// callbacks.
		String lang = LocationHelper.getLanguageForLocale(getActivity());
    	MovieListRequest request = new MovieListRequest(getActivity(), lang);
    	request.responseListener = this;
    	NetworkManager.getInstance().queueNetworkRequest(request);
    	// Called only for its effect on DownloadManager; any return value is ignored.
    	DownloadManager.getCachedQueueOrder(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.movies, null);
		GridView movieGrid = (GridView) view.findViewById(R.id.movie_grid);
		// Portrait gets 3 columns, and every other orientation value gets 5.
		if(getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
        	numColumns = 3;
        }else{
        	numColumns = 5;
        }
		movieGrid.setNumColumns(numColumns);
        movieGrid.setAdapter(new MovieAdapter());
 
        // The header lives in the activity's layout, not in this fragment's view, so it is looked
        // up on the activity.
        getActivity().findViewById(R.id.header_layout).setVisibility(View.VISIBLE);

		DownloadManager.addDownloadListener(this);

		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Rebinds the grid so download state changes made while the fragment was paused become
		// visible.
		refreshAdapter();
	}
	
	@Override
	public void onDestroyView() {
		DownloadManager.removeDownloadListener(this);
		super.onDestroyView();
	}
	
	@Override
	public void failedWithStatus(ApiRequest sentRequest, StatusLine status) {
		// Callbacks can arrive after the fragment has been detached; then getActivity() is null
		// and the callback is dropped.
		if (getActivity() != null) {
			((PMMainActivity)getActivity()).handleNetworkStatusLineFailure(status);
			refreshAdapter();
		}
	}

	@Override
	public void failedWithException(ApiRequest sentRequest, Exception exception) {
		if (getActivity() != null) {
			// The cache fallback needs all of these: a credit or movie-list request, an
			// unresolvable host (typically offline), and a non-empty stored session id. Any other
			// failure takes the else branch.
			if((sentRequest instanceof GetDownloadCreditRequest || sentRequest instanceof MovieListRequest) && exception instanceof UnknownHostException && 
					DataManager.getStringPreference(getActivity(), DataManager.SESSION_ID).length() > 0) {
				// If there is internet connectivity issue then attempt to load from the cache
				DataManager.getCachedMovieList(getActivity());
				
				refreshAdapter();
				((PMMainActivity)getActivity()).hideLoadingOverlay();
			} else {
				// Without a session the user is sent to login; otherwise the grid is rebound with
				// whatever DataManager holds. The exception is reported to the activity in both
				// cases.
				if (DataManager.getStringPreference(getActivity(), DataManager.SESSION_ID).length() == 0) {
					((PMMainActivity)getActivity()).gotoLogin();
				} else {
					refreshAdapter();
				}
				((PMMainActivity)getActivity()).handleNetworkExceptionFailure(exception);
			}
		}
	}

	@Override
	public void receivedResponse(ApiRequest sentRequest, final ApiRequest.ApiResponse data) {
		if (getActivity() != null) {
			// NO_CONTENT_FOUND is treated like SUCCESS and falls through to the type checks below.
			// Every other code is handed to the activity.
			if (data.mResponseCode != ServiceConstants.CallbackConstants.SUCCESS && data.mResponseCode != ServiceConstants.CallbackConstants.NO_CONTENT_FOUND) {
				refreshAdapter();
				((PMMainActivity)getActivity()).handleNetworkApiResponse(sentRequest, data);
			} else if (data instanceof GetDownloadCreditRequest.Response) {
				// Update Download Count display
				((PMMainActivity)getActivity()).updateDownloadCount(((GetDownloadCreditRequest.Response) data).mAvailableDownloads);
				
				// A credit reply triggers a fresh movie-list request, so the count and the list
				// are refreshed together.
				String lang = LocationHelper.getLanguageForLocale(getActivity());
				MovieListRequest request = new MovieListRequest(getActivity(), lang);
				request.responseListener = this;
				NetworkManager.getInstance().queueNetworkRequest(request);
			} else if (data instanceof MovieListRequest.Response) {
				List<BaseItem> movies = ((MovieListRequest.Response)data).mMoviesList;
				// Keeps only redeemed items. After a removal, i-- makes the element that shifted
				// into slot i get checked next. Example: with [A not redeemed, B redeemed], A is
				// removed at i=0, i becomes -1, the loop increments it to 0, and B is checked and
				// kept.
				for (int i=0;i<movies.size();i++) {
					if (!movies.get(i).hasBeenRedeemed()) {
						movies.remove(i);
						i--;
					}
				}
				
				// The adapter reads DataManager.movieList, not this local list, so the grid shows
				// whatever DataManager holds after these calls.
				new MovieDetailsRetrievalThread(movies, getActivity()).start();
				DataManager.cacheMovieList(getActivity(), movies);
				
				DataManager.sortMovieLanguages();
				
				// Verify movies / episodes still downloaded locally
				DownloadManager.validateDownloads();
				
				// Restores cached download info for each item. A movie is updated with episode
				// index -1, and a series is updated once per episode index j that has cached
				// details.
				for (int i=0;i<movies.size();i++) {
					BaseItem item = movies.get(i);
					
					if (item instanceof MovieItem) {
						ProductDetails details = DataManager.getCacheDownloadInfo(getActivity(), ((MovieItem)item).mAudioOptions.mChildProductId);
						if (details != null) {
							DownloadManager.updateDownloadPackLanguage(item, -1, details);
						}
					} else {
						for(int j=0;j<((SeriesItem)item).mEpisodes.size();j++) {
							ProductDetails details = DataManager.getCacheDownloadInfo(getActivity(), ((SeriesItem)item).mEpisodes.get(j).mAudioOptions.mChildProductId);
							if (details != null) {
								DownloadManager.updateDownloadPackLanguage(item, j, details);
							}
						}
					}
				}
				
				// Refreshing after the cache and download updates means the first bind already
				// shows their results.
				refreshAdapter();
				((PMMainActivity)getActivity()).hideLoadingOverlay();
			} 
		}
	}

	@Override
	public void onClick(View view) {
		// pendingMovieId and pendingChildId record which item the pending RetrieveDownloadInfo
		// belongs to, and onSuccess reads them back. A second download click before the callback
		// arrives overwrites them.
		pendingMovieId = 0;
		// The adapter stores the cell position as an Integer tag on the poster, downloading bar,
		// play and pause views. It indexes DataManager.movieList, so a tag from a stale binding
		// may point at a different item.
		Integer position = (Integer)view.getTag();
		
		final BaseItem item = DataManager.movieList.get(position);
		
		switch (view.getId()) {
		case R.id.movie_poster_image:
			((PMMainActivity)getActivity()).gotoDetails(item, false);
			break;
		case R.id.pause_button:
		case R.id.downloading_bar:
			// A movie is paused by its id alone. A series pauses the episode
			// ContentPositionTracker reports as current, identified by that episode's child
			// product id.
			if (item instanceof MovieItem) {
				DownloadManager.pauseDownload(item.mMovieId);
			} else {
				int seriesEpisode = ContentPositionTracker.getCurrentSeriesEpisode(item.mMovieId, ((SeriesItem)item).mEpisodes.size(), getActivity());
				int childId = ((SeriesItem)item).mEpisodes.get(seriesEpisode).mAudioOptions.mChildProductId;
				
				DownloadManager.pauseDownload(item.mMovieId, childId);
			}
			refreshAdapter();
			break;
		// Retrieves the download info, then starts the download
		case R.id.move_to_front_clickable:
		case R.id.download_clickable:
			// There are three routes. With no Wi-Fi and mobile data not allowed, a popup is shown
			// whose listener opens the account screen. With no Wi-Fi but mobile allowed, the
			// cellular notice is shown unless it was switched off. With Wi-Fi, download info is
			// fetched at once.
			final ConnectivityManager conMan = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			
			if (!mWifi.isConnected() && !DataManager.getMobilePref(getActivity())) {
				PopupInfo info = new PopupInfo();
				info.mHeaderId = StringManager.ID.download_movie_title;
				info.mHeaderPart = item.mTitle;
				info.mBodyIds.add(StringManager.ID.connect_to_wifi);
				info.mBodyParts.add(item.mTitle);
				info.mNegativeId = StringManager.ID.settings;
				info.mPositiveId = StringManager.ID.ok;
				
				((PMMainActivity)getActivity()).gotoPopup(info, false, null, new OnPopupClickListener() {
					@Override
					public void onClick(View v) {
						((PMMainActivity)getActivity()).gotoAccount();
					}
				}, null);
			} else if (!mWifi.isConnected()) {
				PopupInfo info = new PopupInfo();
				info.mBodyIds.add(StringManager.ID.data_rates);
				info.mBodyParts.add(item.mTitle);
				info.mNegativeId = StringManager.ID.dont_show_me;
				info.mPositiveId = StringManager.ID.continue_on;
				
				// False once the notice has been disabled through OptionalDialogDisplayManager.
				// Then the fetch below runs without asking.
				boolean display = OptionalDialogDisplayManager.getInstance().getDisplay(OptionalDialogDisplayManager.CELLULAR_NOTIFICATION);
				if (display) {
					((PMMainActivity)getActivity()).gotoPopup(info, false, null, new OnPopupClickListener() {
						@Override
						public void onClick(View v) {
							// The first listener also disables the cellular notice before
							// continuing; the second only continues. Both run the same fetch.
							OptionalDialogDisplayManager.getInstance().disableDisplay(getActivity(), OptionalDialogDisplayManager.CELLULAR_NOTIFICATION);
							
							// Each fetch path follows the same order: record pendingMovieId, show
							// the overlay, set pendingChildId (-1 for a movie, else the current
							// episode's child product id), then run RetrieveDownloadInfo with this
							// fragment as both listeners. onSuccess relies on those fields being
							// set before the result arrives.
							pendingMovieId = item.mMovieId;
							((PMMainActivity)getActivity()).showLoadingOverlay();
							
							if (item instanceof MovieItem) {
								pendingChildId = -1;
								new RetrieveDownloadInfo().execute(getActivity(), item, MoviesFragment.this, MoviesFragment.this);
							} else {
								int seriesEpisode = ContentPositionTracker.getCurrentSeriesEpisode(item.mMovieId, ((SeriesItem)item).mEpisodes.size(), getActivity());
								pendingChildId = ((SeriesItem)item).mEpisodes.get(seriesEpisode).mAudioOptions.mChildProductId;
								
								new RetrieveDownloadInfo().execute(getActivity(), item, seriesEpisode, MoviesFragment.this, MoviesFragment.this);
							}
						}
					}, new OnPopupClickListener() {
						@Override
						public void onClick(View v) {
							pendingMovieId = item.mMovieId;
							((PMMainActivity)getActivity()).showLoadingOverlay();
							
							if (item instanceof MovieItem) {
								pendingChildId = -1;
								new RetrieveDownloadInfo().execute(getActivity(), item, MoviesFragment.this, MoviesFragment.this);
							} else {
								int seriesEpisode = ContentPositionTracker.getCurrentSeriesEpisode(item.mMovieId, ((SeriesItem)item).mEpisodes.size(), getActivity());
								pendingChildId = ((SeriesItem)item).mEpisodes.get(seriesEpisode).mAudioOptions.mChildProductId;
								
								new RetrieveDownloadInfo().execute(getActivity(), item, seriesEpisode, MoviesFragment.this, MoviesFragment.this);
							}
						}
					});
				} else {
					pendingMovieId = item.mMovieId;
					((PMMainActivity)getActivity()).showLoadingOverlay();
					
					if (item instanceof MovieItem) {
						pendingChildId = -1;
						new RetrieveDownloadInfo().execute(getActivity(), item, MoviesFragment.this, MoviesFragment.this);
					} else {
						int seriesEpisode = ContentPositionTracker.getCurrentSeriesEpisode(item.mMovieId, ((SeriesItem)item).mEpisodes.size(), getActivity());
						pendingChildId = ((SeriesItem)item).mEpisodes.get(seriesEpisode).mAudioOptions.mChildProductId;
						
						new RetrieveDownloadInfo().execute(getActivity(), item, seriesEpisode, MoviesFragment.this, MoviesFragment.this);
					}
				}
			} else {
				pendingMovieId = item.mMovieId;
				((PMMainActivity)getActivity()).showLoadingOverlay();
				
				if (item instanceof MovieItem) {
					pendingChildId = -1;
					new RetrieveDownloadInfo().execute(getActivity(), item, MoviesFragment.this, MoviesFragment.this);
				} else {
					int seriesEpisode = ContentPositionTracker.getCurrentSeriesEpisode(item.mMovieId, ((SeriesItem)item).mEpisodes.size(), getActivity());
					pendingChildId = ((SeriesItem)item).mEpisodes.get(seriesEpisode).mAudioOptions.mChildProductId;
					
					new RetrieveDownloadInfo().execute(getActivity(), item, seriesEpisode, MoviesFragment.this, MoviesFragment.this);
				}
			}
			
			break;
		case R.id.play_clickable:
		case R.id.play_button:
			// -1 tells the player this is a movie; for a series it is the episode index from
			// ContentPositionTracker.
			int seriesEpisode = -1;
			if (item instanceof SeriesItem) {
				seriesEpisode = ContentPositionTracker.getCurrentSeriesEpisode(item.mMovieId, ((SeriesItem)item).mEpisodes.size(), getActivity());
			}
			
			((PMMainActivity)getActivity()).gotoRadius60Player(item, seriesEpisode);
			break;
		}
	}
	
	/**
	 * Updates only the cell whose root tag equals the given movie id and stops at the first match.
	 * Only cells currently on screen are searched, so an off-screen item picks up its state when
	 * getView binds it again.
	 */
	private void refreshDownloadProgress(final int itemId, final String timeRemaining) {
		if (getActivity() != null && DataManager.movieList != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Re-checked inside the runnable, because the fragment may be detached or the
					// activity finishing between posting and running.
					if (getActivity() == null || getActivity().isFinishing() || getView() == null) { return; }
					
					GridView grid = ((GridView)getView().findViewById(R.id.movie_grid));
					if (grid == null) { return; }
					
					int total = grid.getChildCount();
					
					for (int i=0;i<total;i++) {
						View child = grid.getChildAt(i);
						if (child != null && ((Integer)child.getTag()).intValue() == itemId) {
							TextView tv = (TextView) child.findViewById(R.id.downloading_text);
							tv.setText(StringManager.getString(StringManager.ID.downloading) + " - " + timeRemaining);
							
							ProgressBar dProgressBar = (ProgressBar) child.findViewById(R.id.downloading_bar);
							// The bar is only touched when the value has changed, which avoids
							// redrawing on every progress event.
							int progress = DownloadManager.getProgressForMovie(itemId);
							if (dProgressBar.getProgress() != progress) {
								dProgressBar.setProgress(progress);
								dProgressBar.invalidate();
							}
							
							break;
						}
					}
				}
			});
		}
	}
	
	/**
	 * Callers may be on any thread; the notify is always posted to the UI thread and skipped once
	 * the view is gone.
	 */
	private void refreshAdapter() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (getActivity() == null || getActivity().isFinishing() || getView() == null) { return; }
					
					GridView grid = ((GridView)getView().findViewById(R.id.movie_grid));
					if (grid == null) { return; }
					
					MovieAdapter adapt = (MovieAdapter) grid.getAdapter();
					if (adapt != null) {
						adapt.notifyDataSetChanged();
					}
				}
			});
		}
	}
	
	/**
	 * Reads DataManager.movieList directly on every call, so any change to that list must be
	 * followed by refreshAdapter. A null list shows an empty grid.
	 */
	class MovieAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return DataManager.movieList == null ? 0 : DataManager.movieList.size();
		}
		@Override
		public Object getItem(int position) {
			return DataManager.movieList == null ? null : DataManager.movieList.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			
			// Click listeners and the text size are set only when a view is inflated. Recycled
			// views keep them and only have their data rebound.
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				view = inflater.inflate(R.layout.movie_list_item, null);
				
				view.findViewById(R.id.movie_poster_image).setOnClickListener(MoviesFragment.this);
				view.findViewById(R.id.move_to_front_clickable).setOnClickListener(MoviesFragment.this);
				view.findViewById(R.id.play_clickable).setOnClickListener(MoviesFragment.this);
				view.findViewById(R.id.download_clickable).setOnClickListener(MoviesFragment.this);
				view.findViewById(R.id.downloading_bar).setOnClickListener(MoviesFragment.this);
				view.findViewById(R.id.play_button).setOnClickListener(MoviesFragment.this);
				view.findViewById(R.id.pause_button).setOnClickListener(MoviesFragment.this);
				
				float fontsize = getActivity().getResources().getDimension(R.dimen.grid_button_text_size);
				
				TextView textToShow = (TextView) view.findViewById(R.id.downloading_text);
				// getDimension returns pixels. Dividing by fontScale and setting the size in raw
				// pixels undoes the user's font scaling; for example, 30px at fontScale 1.5
				// becomes 20px.
				float scaledSize = fontsize / getActivity().getResources().getConfiguration().fontScale;
				
				textToShow.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledSize);
			}
			
			if(position <= DataManager.movieList.size()){				
				LinearLayout.LayoutParams params = ((LinearLayout.LayoutParams)view.findViewById(R.id.background_container).getLayoutParams());
				if (params == null) {
					params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				}
				
				// Gives the last row a bottom margin of 50. Example: 7 items in 3 columns gives
				// mod 1, so only position 6 is in the last row. With 6 items, mod 0 becomes 3, so
				// positions 3 to 5 are.
				int mod = getCount()%numColumns;
				if (mod == 0) { mod = numColumns; }
				if (position >= getCount() - mod) {
					params.bottomMargin = 50;
				} else {
					params.bottomMargin = 0;
				}
				
				DisplayMetrics metrics = new DisplayMetrics();
				getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
				// Narrow screens (under 500px wide in portrait or under 800px in landscape) get a
				// fixed 170x220 poster container.
				if((getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && metrics.widthPixels < 500)||
						getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && metrics.widthPixels < 800){
					view.findViewById(R.id.movie_container).getLayoutParams().height=220;
					view.findViewById(R.id.movie_container).getLayoutParams().width=170;
				}
				
				BaseItem movieItem = DataManager.movieList.get(position);
				
				// The root is tagged with the movie id, which refreshDownloadProgress and
				// acquiringLicense match against. The child buttons are tagged with the position,
				// which onClick reads.
				view.setTag(movieItem.mMovieId);
	
				ImageView iv = (ImageView) view.findViewById(R.id.movie_poster_image);
				// Clears the bitmap so a recycled cell does not show the previous poster while the
				// new one loads. The hidden fallback title is handed to ImageLoader along with the
				// image.
				iv.setImageBitmap(null);
				iv.setTag(Integer.valueOf(position));
				
				TextView tv = (TextView) view.findViewById(R.id.movie_title_fallback);
				tv.setVisibility(View.GONE);
				tv.setText(movieItem.mTitle);
				ImageLoader.queueImageRequest(getActivity(), iv, tv, position, movieItem.mThumbnailUrl, getCacheId(movieItem, movieItem.mThumbnailUrl));
				
				view.findViewById(R.id.downloading_bar).setTag(Integer.valueOf(position));
				view.findViewById(R.id.play_button).setTag(Integer.valueOf(position));
				view.findViewById(R.id.pause_button).setTag(Integer.valueOf(position));
				
				// UiUtils decides which buttons to show, using the movie or series variant to
				// match the item type.
				if(movieItem instanceof MovieItem){
					UiUtils.setupButtonRights(view, (MovieItem)movieItem, position);
				}else{
					UiUtils.setupSeriesButtonRights(view, (SeriesItem)movieItem, position);
				}
			}

			return view;
		}
	}

	@Override
	public void onWifiLost(boolean removeDownload) {	
		// Shows the notice and refreshes only when removeDownload is true; otherwise the event is
		// ignored.
		if (getActivity() != null && removeDownload) {
			PopupInfo info = new PopupInfo();
			info.mHeaderId = StringManager.ID.error;
			info.mBodyIds.add(StringManager.ID.wifi_lost);
			info.mPositiveId = StringManager.ID.ok;
			
			((PMMainActivity)getActivity()).gotoPopup(info, false, null, null, null);
			
			refreshAdapter();
		}
	}

	/**
	 * Each onDownloadError overload passes its details to the matching activity handler, then
	 * rebinds the grid so the item shows its new state.
	 */
	@Override
	public void onDownloadError(int movieId, int childId, String details) {
		if (getActivity() != null) {
			((PMMainActivity)getActivity()).handleNetworkFailure(details);
			refreshAdapter();
		}
	}
	
	@Override
	public void onDownloadError(int movieId, int childId, Exception details) {
		if (getActivity() != null) {
			((PMMainActivity)getActivity()).handleNetworkExceptionFailure(details);
			refreshAdapter();
		}
	}
	
	@Override
	public void onDownloadError(int movieId, int childId, ApiRequest.ApiResponse details, ApiRequest request) {
		if (getActivity() != null) {
			((PMMainActivity)getActivity()).handleNetworkApiResponse(request, details);
			refreshAdapter();
		}
	}

	@Override
	public void onDownloadUpdated(int movieId, int childId, String timeRemaining) {
		refreshDownloadProgress(movieId, timeRemaining);
	}

	@Override
	public void onDownloadFinished(int movieId, int childId) {
		refreshAdapter();
	}
	
	@Override
	public void onDownloadLicense(int movieId, int childId) {
		// Shows the license-acquisition state in the item's visible cell, without a full grid
		// rebind.
		acquiringLicense(movieId);
	}
	
	@Override
	public void onDownloadPaused(int movieId, int childId) {
		refreshAdapter();
	}
	
	@Override
	public void onDownloadResumed(int movieId, int childId) {
		refreshAdapter();
	}

	@Override
	public void onDownloadStarted(int movieId, int childId) {
		refreshAdapter();
	}
	
	@Override
	public void onPlaybackReady(int movieId, int childId) {
		refreshAdapter();
	}
	
	@Override
	public void onSdCardAction(String action) {
		refreshAdapter();
	}

	/**
	 * Written by the download-click paths before RetrieveDownloadInfo runs, and read in onSuccess
	 * to find the item.
	 */
	private int pendingMovieId;
	private int pendingChildId;
	
	@Override
	public void onRefresh() {}

	@Override
	public void onSuccess(final ProductDetails details, final int item) {
		((PMMainActivity)getActivity()).hideLoadingOverlay();
		
		// A result without both a video and a track cannot be downloaded, so the user gets a
		// not-found popup and nothing is queued.
		if (details.video == null || details.track == null) {
			// Error - no video or no track file
			((PMMainActivity)getActivity()).hideLoadingOverlay();
			PopupInfo info = new PopupInfo();
			info.mHeaderId = StringManager.ID.content_not_found;
			info.mBodyIds.add(StringManager.ID.movie_unavailable);
			info.mPositiveId = StringManager.ID.ok;

			((PMMainActivity)getActivity()).gotoPopup(info, false, null, null, null);
			
			return;
		}
		
		// The item is looked up from the recorded ids rather than from the click position, since
		// the grid may have changed while download info was being fetched.
		final BaseItem movieItem = DataManager.getMovieItem(pendingMovieId, pendingChildId);
		
		// The size counts the video, the first audio track whose language equals the item's
		// current audio language, and every subtitle. Example: 734003200 + 52428800 bytes is
		// 786432000 bytes, shown as 750 after the integer division by 1048576.
		long totalSize = details.video.mTotalBytes;
		for (int i=0;i<details.audio.size();i++) {
			if (details.audio.get(i).mLanguage.equals(movieItem.mCurrentAudioLanguage)) {
				totalSize += details.audio.get(i).mTotalBytes;
				break;
			}
			
		}
		for (int i=0;i<details.subtitles.size();i++) {
			totalSize += details.subtitles.get(i).mTotalBytes;
		}
		
		int childId = -1;
		// An item value of -1 marks a movie, which matches the pendingChildId of -1 set on click.
		// Any other value is an episode index into the series.
		if (item != -1) {
			childId = ((SeriesItem)movieItem).mEpisodes.get(item).mAudioOptions.mChildProductId;
		}
		// A download that is already paused or queued is restarted without asking. Otherwise a
		// confirmation popup is shown whose download button queues it and opens the download
		// manager.
		if (DownloadManager.isDownloadingPaused(movieItem.mMovieId, childId) || DownloadManager.isQueued(movieItem.mMovieId, childId)) {
			startDownload(movieItem, item, details);
		} else {
			PopupInfo info = new PopupInfo();
			// The body text and the language list include the subtitle language only when one is
			// set.
			if (movieItem.mCurrentSubLanguage != null) {
				info.mBodyIds.add(StringManager.ID.download_movie_audio_sub);
			} else {
				info.mBodyIds.add(StringManager.ID.download_movie_just_audio);
			}
			
			info.mHeaderPart = movieItem.mTitle;
			info.mBodyParts.add(movieItem.mTitle);
			// Size in megabytes
			info.mBodyParts.add((totalSize / 1048576L)+"");
			
			if (movieItem.mCurrentSubLanguage != null) {
				info.mLanguage.add(movieItem.mCurrentAudioLanguage);
				info.mLanguage.add(movieItem.mCurrentSubLanguage);
			} else {
				info.mLanguage.add(movieItem.mCurrentAudioLanguage);
			}
			
			info.mNegativeId = StringManager.ID.cancel;
			info.mPositiveId = StringManager.ID.download;
			
			((PMMainActivity)getActivity()).gotoPopup(info, true, null, null, new OnPopupClickListener() {
				@Override
				public void onClick(View v) {
					startDownloadGotoDownloadManager(movieItem, item, details);
				}
			}, movieItem.mMovieId, childId, true);
		}
	}

	private void acquiringLicense(final int itemId) {
		if (getActivity() != null && DataManager.movieList != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (getActivity() == null || getActivity().isFinishing() || getView() == null) { return; }
					
					GridView grid = ((GridView)getView().findViewById(R.id.movie_grid));
					if (grid == null) { return; }
					
					int total = grid.getChildCount();
					
					for (int i=0;i<total;i++) {
						View child = grid.getChildAt(i);
						if (child != null && ((Integer)child.getTag()).intValue() == itemId) {
							TextView tv = (TextView) child.findViewById(R.id.downloading_text);
							tv.setText(StringManager.getString(StringManager.ID.acquiring_license));
							
							ProgressBar dProgressBar = (ProgressBar) child.findViewById(R.id.downloading_bar);
							// The cell's text switches to the license message and its bar is set
							// to 100.
							int progress = 100;
							if (dProgressBar.getProgress() != progress) {
								dProgressBar.setProgress(progress);
								dProgressBar.invalidate();
							}
							
							break;
						}
					}
				}
			});
		}
	}

	/**
	 * Handles startQueueDownload's result codes: 0 rebinds the grid, 1 shows a connect popup with
	 * the title, and 3 and any other value do nothing here.
	 */
	private void startDownload(BaseItem movieItem, int item, ProductDetails details) {
		int ret = DownloadManager.startQueueDownload((PMMainActivity) getActivity(), movieItem, item, details);
		if (ret == 0) {
			refreshAdapter();
		} else if (ret == 3) {
			// This is handled above, ignoring
		} else if (ret == 1) {
			if (getActivity() != null) {			
				PopupInfo info = new PopupInfo();
				info.mHeaderId = StringManager.ID.error;
				info.mBodyIds.add(StringManager.ID.please_connect);
				info.mBodyParts.add(movieItem.mTitle);
				info.mPositiveId = StringManager.ID.ok;
				
				((PMMainActivity)getActivity()).gotoPopup(info, false, null, null, null);
			}
		}
	}
	
	/**
	 * Uses the same result codes as startDownload. On 0 it opens the download manager focused on
	 * the item, passing child id -1 for a movie or the episode's child product id for a series.
	 */
	private void startDownloadGotoDownloadManager(BaseItem movieItem, int item, ProductDetails details) {
		int ret = DownloadManager.startQueueDownload((PMMainActivity) getActivity(), movieItem, item, details);
		if (ret == 0) {
			int childId = -1;
			if (movieItem instanceof SeriesItem) {
				childId = ((SeriesItem)movieItem).mEpisodes.get(item).mAudioOptions.mChildProductId;
			}
			((PMMainActivity)getActivity()).gotoDownloadManager(true, movieItem.mMovieId, childId);
		} else if (ret == 3) {
			// This is handled above, ignoring
		} else if (ret == 1) {
			if (getActivity() != null) {
				PopupInfo info = new PopupInfo();
				info.mHeaderId = StringManager.ID.error;
				info.mPositiveId = StringManager.ID.ok;
				info.mBodyIds.add(StringManager.ID.please_connect);
				info.mBodyParts.add(movieItem.mTitle);
				
				((PMMainActivity)getActivity()).gotoPopup(info, false, null, null, null);
			}
		}
	}
}
