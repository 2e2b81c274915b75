/*
 * Shows one movie's details screen and drives its download, play, trailer, redeem and language
 * actions. onCreateView reads the movie from the fragment arguments, builds the view and queues a
 * metadata request. The response fills the text and poster through processMetaData and then starts
 * a RetrieveDownloadInfo fetch; when the request fails with an exception, metadata cached from an
 * earlier success is used instead. Download info comes back in onSuccess and is kept in `details`,
 * and the `info` field records which action should resume once it arrives. As a download listener,
 * the fragment redraws its buttons through UiUtils.setupDetailsRights whenever an event concerns
 * this movie.
 */
package com.ralvora.privilege3.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvora.privilege3.DataManager;
import com.ralvora.privilege3.LocationHelper;
import com.ralvora.privilege3.OptionalDialogDisplayManager;
import com.ralvora.privilege3.PMMainActivity;
import com.ralvora.privilege3.PopupInfo;
import com.ralvora.privilege3.ProductDetails;
import com.ralvora.privilege3.R;
import com.ralvora.privilege3.RetrieveDownloadInfo;
import com.ralvora.privilege3.ServiceConstants;
import com.ralvora.privilege3.StringManager;
import com.ralvora.privilege3.StringManager.ID;
import com.ralvora.privilege3.UiUtils;
import com.ralvora.privilege3.download.DownloadListener;
import com.ralvora.privilege3.download.DownloadManager;
import com.ralvora.privilege3.fragments.listeners.DownloadInfoListener;
import com.ralvora.privilege3.fragments.listeners.OnPopupClickListener;
import com.ralvora.privilege3.network.ImageLoader;
import com.ralvora.privilege3.network.NetworkManager;
import com.ralvora.privilege3.network.NetworkResponseListener;
import com.ralvora.privilege3.network.data.ApiRequest;
import com.ralvora.privilege3.network.data.MovieItem;
import com.ralvora.privilege3.network.data.MovieMetadataRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.StatusLine;

public class DetailsFragment extends PMFragment implements NetworkResponseListener, View.OnClickListener, DownloadListener, DownloadInfoListener {

	/**
	 * Argument keys. MOVIE_ITEM holds a serializable MovieItem, REDEEM and SELECTED hold booleans,
	 * and the two language keys carry audio-language indexes from onDestroyView to the next
	 * onCreateView.
	 */
	public static final String MOVIE_ITEM = "pm.MOVIE_ITEM";
	public static final String REDEEM = "pm.REDEEM";
	public static final String SELECTED = "pm.SELECTED";
	public static final String NEW_LANGUAGE = "pm.NEW_LANGUAGE";
	public static final String OLD_LANGUAGE = "pm.OLD_LANGUAGE";
	
	/**
	 * Metadata for this movie, from a successful response or from the cache. It stays null until
	 * one arrives, so the trailer and download handlers check it before use.
	 */
	MovieMetadataRequest.Response responseData = null;
	/**
	 * Download info delivered to onSuccess. While it is null, download, play and language-change
	 * actions fetch it first instead of acting.
	 */
	ProductDetails details = null;
	
	boolean isPlay = false;
	/**
	 * Codes for the action that onSuccess should resume once download info arrives. INFO_DEFAULT
	 * means there is nothing to resume.
	 */
	private static final int INFO_DEFAULT = 0;
	private static final int INFO_DOWNLOAD = 1;
	private static final int INFO_LANGUAGE = 2;
	
	/**
	 * Set just before a RetrieveDownloadInfo call and reset to INFO_DEFAULT in onSuccess, so one
	 * fetch resumes at most one action.
	 */
	int info = INFO_DEFAULT;
	
	MovieItem movieItem;
	boolean isRedeem, isSelected;
	/**
	 * Created once per view in onCreateView and shared by the audio list and the subtitle list.
	 * setupLanguageWindow replaces the grid adapter each time the popup opens.
	 */
	private PopupWindow languageWindow;
	/**
	 * Chooses which list setupLanguageWindow shows. The selector clicks set it before the window
	 * is built.
	 */
	boolean isAudio;
	/**
	 * Indexes into mAudioOptions.mLanguages. oldLanguage is the last confirmed audio track and is
	 * restored on cancel or failure. newLanguage is the track the user last tapped, waiting for
	 * confirmation.
	 */
	int oldLanguage, newLanguage;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
	    final View view = inflater.inflate(R.layout.details, null);
	    
	    // The arguments must contain MOVIE_ITEM, because movieItem is dereferenced below without a
	    // null check.
	    movieItem = (MovieItem) getArguments().getSerializable(MOVIE_ITEM);
	    isRedeem = getArguments().getBoolean(REDEEM, false);
	    isSelected = getArguments().getBoolean(SELECTED, false);
	    
	    ((PMMainActivity)getActivity()).showLoadingOverlay();
		((PMMainActivity)getActivity()).showShadow();
		getActivity().findViewById(R.id.header_layout).setVisibility(View.VISIBLE);
	    
	    
	    // All these controls send their clicks to the onClick switch below.
	    view.findViewById(R.id.delete_clickable).setOnClickListener(this);
	    view.findViewById(R.id.pause_clickable).setOnClickListener(this);
	    view.findViewById(R.id.download_clickable).setOnClickListener(this);
	    view.findViewById(R.id.download_movie_clickable).setOnClickListener(this);
	    view.findViewById(R.id.play_clickable).setOnClickListener(this);
	    view.findViewById(R.id.redeem_clickable).setOnClickListener(this);
	    view.findViewById(R.id.downloading_progress).setOnClickListener(this);
	    view.findViewById(R.id.paused_progress).setOnClickListener(this);
	    view.findViewById(R.id.menu_clickable).setOnClickListener(this);
	    view.findViewById(R.id.trailer_clickable).setOnClickListener(this);
	    view.findViewById(R.id.trailer_reg_clickable).setOnClickListener(this);
	   
	    ((TextView)view.findViewById(R.id.redeem_text)).setText(StringManager.getString(ID.redeem));
	    ((TextView)view.findViewById(R.id.download_movie_clickable)).setText(StringManager.getString(ID.download));
	    ((TextView)view.findViewById(R.id.trailer_reg_clickable)).setText(StringManager.getString(ID.watch_trailer));
	    ((TextView)view.findViewById(R.id.delete_clickable)).setText(StringManager.getString(ID.delete));
	    ((TextView)view.findViewById(R.id.downloading_progress_text)).setText(StringManager.getString(ID.downloading));
	    ((TextView)view.findViewById(R.id.paused_progress_text)).setText(StringManager.getString(ID.paused));
	    ((TextView)view.findViewById(R.id.trailer_text)).setText(StringManager.getString(ID.watch_trailer));
	    
	    DisplayMetrics dMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
		
		int height = getResources().getDimensionPixelSize(R.dimen.language_selector_height); 
		// In landscape on a display narrower than 800 pixels, the popup height is fixed at 275
		// pixels instead of the dimension resource.
		if(getActivity().getResources().getConfiguration().orientation  == Configuration.ORIENTATION_LANDSCAPE 
				&& dMetrics.widthPixels < 800) {
			height = 275;
		}
		
		// The popup content is inflated once; later opens only swap the grid adapter and the title
		// text.
		View langOptions = LayoutInflater.from(getActivity()).inflate(R.layout.language_selector, null);
		languageWindow = new PopupWindow(langOptions, getResources().getDimensionPixelSize(R.dimen.language_selector_width),
				height);
	    
	    // A null subtitle language means subtitles are off, which matches the null entry that the
	    // subtitle grid places at position 0.
	    if (movieItem.mCurrentSubLanguage == null) {
	    	((TextView)view.findViewById(R.id.sub_selector)).setText(StringManager.getString(ID.off));
	    } else {
	    	((TextView)view.findViewById(R.id.sub_selector)).setText(StringManager.getTranslationForLanguage(movieItem.mCurrentSubLanguage, getActivity()));
	    }
	    ((TextView)view.findViewById(R.id.audio_selector)).setText(StringManager.getTranslationForLanguage(movieItem.mCurrentAudioLanguage, getActivity()));
	    view.findViewById(R.id.sub_selector).setOnClickListener(this);
	    view.findViewById(R.id.audio_selector).setOnClickListener(this);
	    
	    // Seeds oldLanguage from the current audio language. If that language is not in the
	    // options list, the field keeps its previous value, which is 0 on a fresh instance.
	    int index = movieItem.mAudioOptions.mLanguages.indexOf(movieItem.mCurrentAudioLanguage);
		if(index != -1) {
			oldLanguage = index;
		}
	    // Indexes saved by onDestroyView override the seed, so a recreated view keeps the pending
	    // choice. The default of -1 means nothing was saved.
	    int oldLang = getArguments().getInt(OLD_LANGUAGE, -1);
	    int newLang = getArguments().getInt(NEW_LANGUAGE, -1);
	    if(oldLang != -1) {
	    	oldLanguage = oldLang;
	    }
	    if(newLang != -1) {
	    	newLanguage = newLang;
	    }
	    
	    // Sets which download, play, pause and delete controls show, based on the movie's current
	    // download state.
	    UiUtils.setupDetailsRights(view, movieItem, isRedeem, isSelected);
	    
	    // Paired with the removal in onDestroyView, so download callbacks stop once this view is
	    // gone.
	    DownloadManager.addDownloadListener(this);
	    
	    if(isRedeem) {
	    	((PMMainActivity)getActivity()).disableOptions();
	    }
	    
	    // The metadata is requested in the device locale's language. The result arrives in
	    // receivedResponse or in one of the failure callbacks, and one of those paths hides the
	    // loading overlay shown above.
	    MovieMetadataRequest request = new MovieMetadataRequest(getActivity(), movieItem.mMovieId, 
				  LocationHelper.getLanguageForLocale(getActivity()));
		request.responseListener = this;
		NetworkManager.getInstance().queueNetworkRequest(request);
	    
	    return view;
	}
	
	
	@Override 
	public void onDestroyView() {
		// Unregisters from downloads, closes the popup so it does not outlive the view, and writes
		// the language indexes back into the arguments for the next onCreateView.
		DownloadManager.removeDownloadListener(this);
		languageWindow.dismiss();
		getArguments().putInt(OLD_LANGUAGE, oldLanguage);
		getArguments().putInt(NEW_LANGUAGE, newLanguage);
		super.onDestroyView();
	}
	
	/**
	 * Status failures go straight to the activity's handler. Unlike the exception path, they do
	 * not try the metadata cache.
	 */
	@Override
	public void failedWithStatus(ApiRequest sentRequest, StatusLine status) {
		if(getActivity() != null) {
			((PMMainActivity)getActivity()).handleNetworkStatusLineFailure(status);
		}
	}

	@Override
	public void failedWithException(ApiRequest sentRequest, Exception status) {
		
		if(getActivity() != null) {
			// For any request other than metadata, the audio language is rolled back to
			// oldLanguage on the UI thread, and the label and the cached movie list are updated to
			// match.
			if(!(sentRequest instanceof MovieMetadataRequest)) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						movieItem.mCurrentAudioLanguage = movieItem.mAudioOptions.mLanguages.get(oldLanguage);
						DataManager.cacheMovieList(getActivity());
						((TextView)getView().findViewById(R.id.audio_selector)).setText(StringManager.getTranslationForLanguage(movieItem.mCurrentAudioLanguage, getActivity()));
					}
				});
			}
			
			
			
			// Uses the metadata that receivedResponse cached under this movie id. On a hit, the
			// screen is filled, the overlay is hidden and the activity's error handling is
			// skipped. This path does not start the download-info fetch.
			if(sentRequest instanceof MovieMetadataRequest) {
				MovieMetadataRequest.Response data = DataManager.getCachedMetaData(getActivity(), ((MovieMetadataRequest)sentRequest).mMovieId);
				if(data != null) {
					responseData = data;
					processMetaData();
					((PMMainActivity)getActivity()).hideLoadingOverlay();
					return;
				}
			}
			
			// Reached only when there was no cached metadata, or when the request was not a
			// metadata request.
			if(getActivity() != null) {
				((PMMainActivity)getActivity()).handleNetworkExceptionFailure(status);
			}
		}
		
	}

	/**
	 * Posts the UI fill to the UI thread, because the network callbacks may arrive on another
	 * thread. responseData must already be set when this is called.
	 */
	private void processMetaData() {
		if(getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				
				public void run() {
					
					// The fragment can detach between posting and running, so the activity and the
					// view are checked again here.
					if(getActivity() == null || getActivity().isFinishing()) {
						return;
					}
					View rootView = getView();
					if(rootView != null) {
						ImageView iv = (ImageView)rootView.findViewById(R.id.movie_poster_image);
						iv.setOnClickListener(DetailsFragment.this);
						iv.setTag(0);
						// Uses the first pack shot, replaced by the first one of type "DisplayArt"
						// if any exists. For example, with types [Thumbnail, DisplayArt,
						// DisplayArt] the second URL wins. With no pack shots the URL stays empty.
						String packShotUrl = "";
						if(responseData.mPackShots.size() > 0) {
							packShotUrl = responseData.mPackShots.get(0).mPackShotUrl;
							for(MovieMetadataRequest.Response.PackShot ps : responseData.mPackShots) {
								if(ps.mPackShotType.equals("DisplayArt")) {
									packShotUrl = ps.mPackShotUrl;
									break;
								}
							}
						}
						ImageLoader.queueImageRequest(getActivity(), iv, null, 0, packShotUrl, getCacheId(movieItem, packShotUrl));
					
						((TextView)rootView.findViewById(R.id.title_text)).setText(responseData.mMovieName);
						((TextView)rootView.findViewById(R.id.year_text)).setText("(" + responseData.mYear + ")");
					
						// Joins rating, duration and language with "  |  ", skipping null parts. A
						// separator is added only when both the text so far and the next part are
						// non-empty. For example, "PG", "" and "English" give "PG  |  English".
						String details = "";
						if(responseData.mRating != null)
							details += responseData.mRating;
						if(responseData.mDuration != null) {
							if(details.length() != 0 && responseData.mDuration.length() != 0)
								details += "  |  ";
							details += responseData.mDuration;
						}
						if(responseData.mLanguage != null) {
							if(details.length() != 0 && responseData.mLanguage.length() != 0)
								details += "  |  ";
							details += responseData.mLanguage;
						}
					
						((TextView)rootView.findViewById(R.id.details_text)).setText(details);
					
						// Each genre is followed by ", " and the last two characters are then cut
						// off, so "Drama, Comedy, " becomes "Drama, Comedy". The empty-list check
						// keeps substring away from an empty string, and the genre view becomes
						// visible only here.
						if(responseData.mGenres.size() > 0) {
							String genres = "";
							for(int i = 0; i < responseData.mGenres.size(); i++) {
								genres += responseData.mGenres.get(i).mName + ", ";
							}
						
							genres = genres.substring(0, genres.length()-2);
						
							((TextView)rootView.findViewById(R.id.genre_text)).setText(genres);
							((TextView)rootView.findViewById(R.id.genre_text)).setVisibility(View.VISIBLE);
						}
					
						((TextView)rootView.findViewById(R.id.director_title_text)).setText(
								StringManager.getString(ID.director));
						((TextView)rootView.findViewById(R.id.director_title_text)).getLayoutParams().width = LayoutParams.MATCH_PARENT;
						// Takes the first crew member whose role is exactly "Director". If there
						// is none, the field is left empty.
						String director = "";
						for(MovieMetadataRequest.Response.CrewMember crewMember : responseData.mCrewMembers) {
							if(crewMember.mRole.compareTo("Director") == 0) {
								director = crewMember.mName;
								break;
							}
						}
					
						((TextView)rootView.findViewById(R.id.director_text)).setText(director);
					
						((TextView)rootView.findViewById(R.id.starring_title_text)).setText(
								StringManager.getString(ID.starring));
						((TextView)rootView.findViewById(R.id.starring_title_text)).getLayoutParams().width = LayoutParams.MATCH_PARENT;
						// Joins all cast names with ", ", adding the separator only after the
						// first name.
						String cast = "";
						for(MovieMetadataRequest.Response.CastMember castMember : responseData.mCastMembers) {
							if(cast.length() != 0)
								cast += ", ";
							cast += castMember.mName;
						}
					
						((TextView)rootView.findViewById(R.id.starring_text)).setText(cast);
					
						((TextView)rootView.findViewById(R.id.synopsis_title_text)).setText(
								StringManager.getString(ID.synopsis));
						((TextView)rootView.findViewById(R.id.synopsis_title_text)).getLayoutParams().width = LayoutParams.MATCH_PARENT;
						((TextView)rootView.findViewById(R.id.synopsis_text)).setText(responseData.mLongSynopsis);
					
						((TextView)rootView.findViewById(R.id.copyright_text)).setText(responseData.mCopyRight);
					}
					
					
				}
			});
		}
		
		
		
	}

	/**
	 * On a successful metadata response, stores it, caches it under the movie id for the exception
	 * fallback and fills the screen. Any other response code goes to the activity's API-response
	 * handler.
	 */
	@Override
	public void receivedResponse(final ApiRequest sentRequest, ApiRequest.ApiResponse response) {
		
		if(getActivity() == null) {
			return;
		}
		if(response.mResponseCode == ServiceConstants.CallbackConstants.SUCCESS) {
			if(response instanceof MovieMetadataRequest.Response) {
				responseData = (MovieMetadataRequest.Response)response;
				
				if(getActivity() != null) {
					
					// This cache write is what makes the failedWithException fallback work on
					// later visits.
					DataManager.cacheMetaData(getActivity(), responseData, movieItem.mMovieId);
					processMetaData();
						
					// The redeem flow never needs download info, so it hides the overlay at once.
					// Otherwise the overlay stays up until onSuccess hides it.
					if(isRedeem) {
						((PMMainActivity)getActivity()).hideLoadingOverlay();
					} else {
						new RetrieveDownloadInfo().execute(getActivity(), movieItem, this, DetailsFragment.this);
					}
				}
			}
		} else {
			if(getActivity() != null) {
				((PMMainActivity)getActivity()).handleNetworkApiResponse(sentRequest, response);
			}
		}
	}
	
	
	/**
	 * Handles a tap in the audio grid, whose view tag is the index into mAudioOptions.mLanguages.
	 * The switch happens at once if that language is already downloaded or this movie's download
	 * has not started. Otherwise a download confirmation is needed through languageChange.
	 */
	View.OnClickListener audClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = (Integer)v.getTag();
			newLanguage = position;
			if(DownloadManager.checkIfLanguageDownloaded(movieItem, -1, movieItem.mAudioOptions.mLanguages.get(position)) ||
					!DownloadManager.hasStartedDownloading(movieItem.mMovieId)) {
				movieItem.mCurrentAudioLanguage = movieItem.mAudioOptions.mLanguages.get(position);
				
				DataManager.cacheMovieList(getActivity());
				((TextView)getView().findViewById(R.id.audio_selector)).setText(StringManager.getTranslationForLanguage(movieItem.mCurrentAudioLanguage, getActivity()));
				
				// Updates the queued download pack only when download info is known. Without it,
				// the pack is set later in onSuccess.
				if(details != null) {
					DownloadManager.updateDownloadPackLanguage(movieItem, -1, details);
				}
				UiUtils.setupDetailsRights(getView(), movieItem, isRedeem, isSelected);
				// The new index becomes the confirmed one, so a later cancel reverts to it.
				oldLanguage = position;
			} else {
				if(details == null) {
					
					// onSuccess will call languageChange once the download info arrives.
					info = INFO_LANGUAGE;
					((PMMainActivity)getActivity()).showLoadingOverlay();
					new RetrieveDownloadInfo().execute(getActivity(), movieItem, DetailsFragment.this, DetailsFragment.this);
					// the language popup stays open until the download info has been retrieved
					return;
				} else {
					languageChange();
				}
				
			}
			
			languageWindow.dismiss();
			
		}
	};

	
	/**
	 * Cancel handler for both languageChange popups. It restores the audio language at
	 * oldLanguage, caches the movie list and resets the selector label.
	 */
	OnPopupClickListener negativeListener = new OnPopupClickListener() {
		@Override
		public void onClick(View v) {
			movieItem.mCurrentAudioLanguage = movieItem.mAudioOptions.mLanguages.get(oldLanguage);
			DataManager.cacheMovieList(getActivity());
			((TextView)getView().findViewById(R.id.audio_selector)).setText(StringManager.getTranslationForLanguage(movieItem.mCurrentAudioLanguage, getActivity()));
		}
	};
	
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		// Both selectors toggle the shared popup. isAudio is set before setupLanguageWindow so the
		// right list is built, and the activity's menu window is closed first.
		case R.id.audio_selector:
			isAudio = true;
			if(languageWindow.isShowing()) {
				languageWindow.dismiss();
			} else {
				((PMMainActivity)getActivity()).dismissMenuWindow();
				setupLanguageWindow();
			}
			break;
		case R.id.sub_selector:
			isAudio = false;
			if(languageWindow.isShowing()) {
				languageWindow.dismiss();
			} else {
				((PMMainActivity)getActivity()).dismissMenuWindow();
				setupLanguageWindow();
			}
			break;
		// Toggles the menu panel. Hiding the panel also closes the language popup.
		case R.id.menu_clickable:
			
			if(getView().findViewById(R.id.menu_layout).getVisibility() == View.VISIBLE) {
				if(languageWindow.isShowing()) {
					languageWindow.dismiss();
				}
				getView().findViewById(R.id.menu_layout).setVisibility(View.GONE);
			} else {
				getView().findViewById(R.id.menu_layout).setVisibility(View.VISIBLE);
			}
			break;
		// Tapping the downloading progress bar pauses the download, the same as the pause button.
		case R.id.downloading_progress:
		case R.id.pause_clickable:
			
				
			DownloadManager.pauseDownload(movieItem.mMovieId);
			UiUtils.setupDetailsRights(getView(), movieItem, isRedeem, isSelected);
			break;
		case R.id.download_clickable:
			// Without download info or metadata, this only fetches download info. info is not set
			// here, so onSuccess resumes nothing and the user taps again.
			if(details == null || details.video == null || responseData == null) {
				
				((PMMainActivity)getActivity()).showLoadingOverlay();
				new RetrieveDownloadInfo().execute(getActivity(), movieItem, DetailsFragment.this, DetailsFragment.this);
				return;
			}
			
			 // Network gate. With no Wi-Fi and mobile downloads turned off, a popup offers a way
			 // to account settings and nothing is downloaded. With no Wi-Fi but mobile allowed, an
			 // optional data-rates warning appears, and both of its buttons start the download. On
			 // Wi-Fi, the download starts directly.
			 ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			 NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			 if(!mWifi.isConnected() && !DataManager.getMobilePref(getActivity())) {
				 
				 // This local PopupInfo named info hides the int field info inside this block.
				 PopupInfo info = new PopupInfo();
					info.mHeaderId = ID.download_movie_title;
					info.mHeaderPart = movieItem.mTitle;
					info.mBodyIds.add(ID.connect_to_wifi);
					info.mBodyParts.add( movieItem.mTitle);
					info.mNegativeId = ID.settings;
					info.mPositiveId = ID.ok;
					((PMMainActivity)getActivity()).gotoPopup(info, false, null, 
							new OnPopupClickListener() {
								@Override
								public void onClick(View v) {
									((PMMainActivity)getActivity()).gotoAccount();
								}
							}, null);
					break;
				}
				if(!mWifi.isConnected()) {
					if(OptionalDialogDisplayManager.getInstance().getDisplay(OptionalDialogDisplayManager.CELLULAR_NOTIFICATION))  {
						PopupInfo info = new PopupInfo();
						info.mBodyIds.add(ID.data_rates);
						info.mBodyParts.add(movieItem.mTitle);
						info.mNegativeId = ID.dont_show_me;
						info.mPositiveId = ID.continue_on;
						((PMMainActivity)getActivity()).gotoPopup(info, false, null, 
								new OnPopupClickListener() {
									@Override
									public void onClick(View v) {
										// "Don't show me" turns off future cellular warnings and
										// still proceeds with the download.
										OptionalDialogDisplayManager.getInstance().disableDisplay(getActivity(), OptionalDialogDisplayManager.CELLULAR_NOTIFICATION);
										startDownload();
									}
								}, 
								new OnPopupClickListener() {
									@Override
									public void onClick(View v) {
										startDownload();
									}
								});
						break;
					}
				}
				startDownload();
				break;
		// Uses the same fetch and network gates as download_clickable, but each path ends in a
		// confirmation popup showing size and languages. Its download button calls
		// startDownloadGoToDownloadManager.
		case R.id.download_movie_clickable: {
			if(details == null || details.video == null || responseData == null) {
				((PMMainActivity)getActivity()).showLoadingOverlay();
				new RetrieveDownloadInfo().execute(getActivity(), movieItem, DetailsFragment.this, DetailsFragment.this);
				return;
			}
			
			ConnectivityManager connManager2 = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			 NetworkInfo mWifi2 = connManager2.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			 if(!mWifi2.isConnected() && !DataManager.getMobilePref(getActivity())) {
				 
				 PopupInfo info = new PopupInfo();
					info.mHeaderId = ID.download_movie_title;
					info.mHeaderPart = movieItem.mTitle;
					info.mBodyIds.add(ID.connect_to_wifi);
					info.mBodyParts.add( movieItem.mTitle);
					info.mNegativeId = ID.settings;
					info.mPositiveId = ID.ok;
					((PMMainActivity)getActivity()).gotoPopup(info, false, null, 
							new OnPopupClickListener() {
								@Override
								public void onClick(View v) {
									((PMMainActivity)getActivity()).gotoAccount();
								}
							}, null);
					break;
				}
				if(!mWifi2.isConnected()) {
					if(OptionalDialogDisplayManager.getInstance().getDisplay(OptionalDialogDisplayManager.CELLULAR_NOTIFICATION))  {
						PopupInfo info = new PopupInfo();
						info.mBodyIds.add(ID.data_rates);
						info.mBodyParts.add(movieItem.mTitle);
						info.mNegativeId = ID.dont_show_me;
						info.mPositiveId = ID.continue_on;
						((PMMainActivity)getActivity()).gotoPopup(info, false, null, 
								new OnPopupClickListener() {
									@Override
									public void onClick(View v) {
										OptionalDialogDisplayManager.getInstance().disableDisplay(getActivity(), OptionalDialogDisplayManager.CELLULAR_NOTIFICATION);
										String download_prep = StringManager.getString(ID.download_movie_just_audio);
										String.format(download_prep, 
												movieItem.mTitle, calculateBytes() / 1048576,
												StringManager.getTranslationForLanguage(movieItem.mCurrentAudioLanguage, getActivity()));
										
										// Body parts go in this order: title, size, subtitle
										// language only when one is set, then audio language. The
										// audio_sub text is chosen exactly when the subtitle part
										// is present, so the parts match the chosen text.
										PopupInfo info = new PopupInfo();
										if(movieItem.mCurrentSubLanguage != null) {
											info.mBodyIds.add(ID.download_movie_audio_sub);
										} else {
											info.mBodyIds.add(ID.download_movie_just_audio);
										}
										
										info.mHeaderPart = movieItem.mTitle;
										info.mBodyParts.add(movieItem.mTitle);
										// Integer division turns bytes into whole megabytes, so
										// 1,610,612,736 bytes shows as 1536.
										info.mBodyParts.add((calculateBytes() / 1048576) + "");
										if(movieItem.mCurrentSubLanguage != null) {
											info.mBodyParts.add(StringManager.getTranslationForLanguage(movieItem.mCurrentSubLanguage, getActivity()));
										}
										info.mBodyParts.add(StringManager.getTranslationForLanguage(movieItem.mCurrentAudioLanguage, getActivity()));
										info.mNegativeId = ID.cancel;
										info.mPositiveId = ID.download;
										((PMMainActivity)getActivity()).gotoPopup(info, true, null, null, 
												new OnPopupClickListener() {
													@Override
													public void onClick(View v) {
														startDownloadGoToDownloadManager();
													}
												}, movieItem.mMovieId, -1, true);
									}
								}, 
								new OnPopupClickListener() {
									@Override
									public void onClick(View v) {
										String download_prep = StringManager.getString(ID.download_movie_just_audio);
										String.format(download_prep, 
												movieItem.mTitle, calculateBytes() / 1048576,
												StringManager.getTranslationForLanguage(movieItem.mCurrentAudioLanguage, getActivity()));
										
										PopupInfo info = new PopupInfo();
										if(movieItem.mCurrentSubLanguage != null) {
											info.mBodyIds.add(ID.download_movie_audio_sub);
										} else {
											info.mBodyIds.add(ID.download_movie_just_audio);
										}
										
										info.mHeaderPart = movieItem.mTitle;
										info.mBodyParts.add(movieItem.mTitle);
										info.mBodyParts.add((calculateBytes() / 1048576) + "");
										if(movieItem.mCurrentSubLanguage != null) {
											info.mBodyParts.add(StringManager.getTranslationForLanguage(movieItem.mCurrentSubLanguage, getActivity()));
										}
										info.mBodyParts.add(StringManager.getTranslationForLanguage(movieItem.mCurrentAudioLanguage, getActivity()));
										info.mNegativeId = ID.cancel;
										info.mPositiveId = ID.download;
										((PMMainActivity)getActivity()).gotoPopup(info, true, null, null, 
												new OnPopupClickListener() {
													@Override
													public void onClick(View v) {
														startDownloadGoToDownloadManager();
													}
												}, movieItem.mMovieId, -1, true);
									}
								});
						break;
					}
					// Reached on mobile data when the cellular warning has been turned off.
					String download_prep = StringManager.getString(ID.download_movie_just_audio);
					String.format(download_prep, 
							movieItem.mTitle, calculateBytes() / 1048576,
							StringManager.getTranslationForLanguage(movieItem.mCurrentAudioLanguage, getActivity()));
					
					PopupInfo info = new PopupInfo();
					if(movieItem.mCurrentSubLanguage != null) {
						info.mBodyIds.add(ID.download_movie_audio_sub);
					} else {
						info.mBodyIds.add(ID.download_movie_just_audio);
					}
					
					info.mHeaderPart = movieItem.mTitle;
					info.mBodyParts.add(movieItem.mTitle);
					info.mBodyParts.add((calculateBytes() / 1048576) + "");
					if(movieItem.mCurrentSubLanguage != null) {
						info.mBodyParts.add(StringManager.getTranslationForLanguage(movieItem.mCurrentSubLanguage, getActivity()));
					}
					info.mBodyParts.add(StringManager.getTranslationForLanguage(movieItem.mCurrentAudioLanguage, getActivity()));
					info.mNegativeId = ID.cancel;
					info.mPositiveId = ID.download;
					((PMMainActivity)getActivity()).gotoPopup(info, true, null, null, 
							new OnPopupClickListener() {
								@Override
								public void onClick(View v) {
									startDownloadGoToDownloadManager();
								}
							}, movieItem.mMovieId, -1, true);
					break;
				}
				// Reached when Wi-Fi is connected.
				String download_prep = StringManager.getString(ID.download_movie_just_audio);
				String.format(download_prep, 
						movieItem.mTitle, calculateBytes() / 1048576,
						StringManager.getTranslationForLanguage(movieItem.mCurrentAudioLanguage, getActivity()));
				
				PopupInfo info = new PopupInfo();
				if(movieItem.mCurrentSubLanguage != null) {
					info.mBodyIds.add(ID.download_movie_audio_sub);
				} else {
					info.mBodyIds.add(ID.download_movie_just_audio);
				}
				
				info.mHeaderPart = movieItem.mTitle;
				info.mBodyParts.add(movieItem.mTitle);
				info.mBodyParts.add((calculateBytes() / 1048576) + "");
				if(movieItem.mCurrentSubLanguage != null) {
					info.mBodyParts.add(StringManager.getTranslationForLanguage(movieItem.mCurrentSubLanguage, getActivity()));
				}
				info.mBodyParts.add(StringManager.getTranslationForLanguage(movieItem.mCurrentAudioLanguage, getActivity()));
				info.mNegativeId = ID.cancel;
				info.mPositiveId = ID.download;
				((PMMainActivity)getActivity()).gotoPopup(info, true, null, null, 
						new OnPopupClickListener() {
							@Override
							public void onClick(View v) {
								startDownloadGoToDownloadManager();
							}
						}, movieItem.mMovieId, -1, true);
				break;
		}
		case R.id.play_clickable:
			// If the movie is neither downloaded nor ready to play, tapping play starts a
			// download. When download info is missing, it is fetched first and INFO_DOWNLOAD makes
			// onSuccess start the download. Otherwise the player opens.
			if(!DownloadManager.isDownloaded(movieItem.mMovieId) && !UiUtils.isMoviePlayReady(movieItem.mMovieId)) {
				 if(details == null) {
					info = INFO_DOWNLOAD;
					((PMMainActivity)getActivity()).showLoadingOverlay();
					new RetrieveDownloadInfo().execute(getActivity(), movieItem, DetailsFragment.this, DetailsFragment.this);
					break;
				} else {
					startDownload();
				}
			} else {
				((PMMainActivity)getActivity()).gotoRadius60Player(movieItem, -1);
			}
			break;
		case R.id.redeem_clickable:
			((PMMainActivity)getActivity()).updateRedeemList(movieItem);
			getActivity().onBackPressed();
			break;
		case R.id.delete_clickable: {
			PopupInfo info = new PopupInfo();
			info.mHeaderId = ID.delete;
			info.mHeaderPart = movieItem.mTitle;
			info.mBodyIds.add(ID.delete_confirm);
			info.mBodyParts.add( movieItem.mTitle);
			info.mNegativeId = ID.cancel;
			info.mPositiveId = ID.delete;
			((PMMainActivity)getActivity()).gotoPopup(info, false, null, null, 
					new OnPopupClickListener() {	
						@Override
						public void onClick(View v) {
							DownloadManager.deleteMovie(movieItem, -1);
							UiUtils.setupDetailsRights(getView(), movieItem, isRedeem, isSelected);
						}
					});
		
			break;
		}
		case R.id.trailer_clickable:
		case R.id.trailer_reg_clickable:
			// Without at least one trailer, the tap only logs, so launchTrailer can safely read
			// the first trailer.
			if(responseData == null || responseData.mTrailers == null || responseData.mTrailers.size() == 0) {
				Log.e("Details Fragment", "No Trailer Available");
			} else {
				launchTrailer();
			}
			break;
		}
	}
	
	/**
	 * Runs a two-step confirmation for switching audio on a movie whose download has started. The
	 * first popup explains the change. Its download button opens a second popup with the size of
	 * the newLanguage track, and that popup's download button commits the change and starts the
	 * download. Cancelling either popup runs negativeListener. details must be non-null here.
	 */
	private void languageChange() {
		PopupInfo info = new PopupInfo();
		info.mHeaderId = ID.download;
		info.mBodyIds.add(ID.language_setting_change);
		info.mBodyIds.add(ID.download_language);
		info.mNegativeId = ID.cancel;
		info.mPositiveId = ID.download;
		((PMMainActivity)getActivity()).gotoPopup(info, false, null, negativeListener, 
				new OnPopupClickListener() {
					@Override
					public void onClick(View v) {
					
						String download_title = StringManager.getString(ID.download_movie_title);
						String.format(download_title, movieItem.mTitle);
						
						String download_prep = StringManager.getString(ID.download_movie_just_audio);
						String.format(download_prep, 
								movieItem.mTitle, getAudioFileSize() / 1048576,
								StringManager.getTranslationForLanguage(movieItem.mCurrentAudioLanguage, getActivity()));
						
						PopupInfo info = new PopupInfo();
						info.mHeaderId = ID.download_movie_title;
						info.mHeaderPart = movieItem.mTitle;
						info.mBodyIds.add(ID.download_movie_just_audio);
						info.mBodyParts.add(movieItem.mTitle);
						// Only the single audio track for newLanguage is counted, converted to
						// whole megabytes by integer division.
						info.mBodyParts.add((getAudioFileSize() / 1048576) + "");
						info.mLanguage.add(movieItem.mAudioOptions.mLanguages.get(newLanguage));
						info.mNegativeId = ID.cancel;
						info.mPositiveId = ID.download;
						((PMMainActivity)getActivity()).gotoPopup(info, false, null, negativeListener, 
								new OnPopupClickListener() {
									@Override
									public void onClick(View v) {
										// Commits the change: the chosen index becomes
										// oldLanguage, so later reverts land on it.
										movieItem.mCurrentAudioLanguage = movieItem.mAudioOptions.mLanguages.get(newLanguage);
										DataManager.cacheMovieList(getActivity());
										oldLanguage = newLanguage;
										((TextView)getView().findViewById(R.id.audio_selector)).setText(StringManager.getTranslationForLanguage(movieItem.mCurrentAudioLanguage, getActivity()));
										DownloadManager.updateDownloadPackLanguage(movieItem, -1, details);
										
										UiUtils.setupDetailsRights(getView(), movieItem, isRedeem, isSelected);
										((TextView)getView().findViewById(R.id.downloading_progress_text)).setText(StringManager.getString(ID.downloading));
										startDownload();
									}
								}, movieItem.mMovieId, -1, false);
					}
				}, false);
	}
	
	
	/**
	 * Rebuilds the grid each time the popup opens and shows it below sub_container.
	 */
	private void setupLanguageWindow() {
		View view = languageWindow.getContentView();
	
		GridView grid = (GridView)view.findViewById(R.id.language_grid);
		if(isAudio) {
			((TextView)view.findViewById(R.id.title_text)).setText(StringManager.getString(ID.audio_language));
			grid.setAdapter(new AccountFragment.LanguageAdapter(movieItem.mAudioOptions.mLanguages, 
					getActivity(), movieItem.mCurrentAudioLanguage, audClickListener));
		} else {
			((TextView)view.findViewById(R.id.title_text)).setText(StringManager.getString(ID.subtitle_language));
			// The subtitle list gets a null entry at the front meaning off, which shifts every
			// real language by one. With languages [en, fr], position 2 selects fr. The ArrayList
			// copy keeps the movie's own list unchanged.
			ArrayList<String> langArr = new ArrayList<String>(movieItem.mSubtitleOptions.mLanguages);
			langArr.add(0, null);
			grid.setAdapter(
					new AccountFragment.LanguageAdapter(langArr,
							getActivity(), movieItem.mCurrentSubLanguage, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int position = (Integer)v.getTag();
							newLanguage = position;
							// Subtitle choices apply immediately, with no download check or
							// confirmation.
							if(position == 0) {
								movieItem.mCurrentSubLanguage = null;
							} else {
								movieItem.mCurrentSubLanguage = movieItem.mSubtitleOptions.mLanguages.get(position-1);
							}
							DataManager.cacheMovieList(getActivity());
							if (movieItem.mCurrentSubLanguage == null) {
							    	((TextView)getView().findViewById(R.id.sub_selector)).setText(StringManager.getString(ID.off));
							} else {
							    	((TextView)getView().findViewById(R.id.sub_selector)).setText(StringManager.getTranslationForLanguage(movieItem.mCurrentSubLanguage, getActivity()));
							}
							languageWindow.dismiss();
						}
					}));
		}
		
		languageWindow.showAsDropDown(getView().findViewById(R.id.sub_container));
	}


	@Override
	public void onWifiLost(boolean downloading) {
		
		if(getActivity() != null && downloading){
			Log.d("Details", "Network Error");
			PopupInfo info = new PopupInfo();
			info.mHeaderId = ID.error;
			info.mBodyIds.add(ID.wifi_lost);
			info.mPositiveId = ID.ok;
			((PMMainActivity)getActivity()).gotoPopup(info, false, null, null, null);
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					if(getActivity() == null || getActivity().isFinishing()) {
						return;
					}
					UiUtils.setupDetailsRights(getView(), movieItem, isRedeem, isSelected);
				}
			});
		}
	}
	
	@Override
	public void onDownloadError(int movieId, int episodeId, String reason) {
		if(getActivity() != null && movieId == movieItem.mMovieId){
			Log.d("Details", "Network Error");
			((PMMainActivity)getActivity()).handleNetworkFailure(reason);
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(getActivity() == null || getActivity().isFinishing()) {
						return;
					}
					UiUtils.setupDetailsRights(getView(), movieItem, isRedeem, isSelected);
				}
			});
		}
	}

	@Override
	public void onDownloadError(int movieId, int childMovieId, Exception e) {
		if(getActivity() != null && movieId == movieItem.mMovieId){
			((PMMainActivity)getActivity()).handleNetworkExceptionFailure(e);
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(getActivity() == null || getActivity().isFinishing()) {
						return;
					}
					UiUtils.setupDetailsRights(getView(), movieItem, isRedeem, isSelected);	
				}
			});
		}
	}

	@Override
	public void onDownloadError(int movieId, int childMovieId, ApiRequest.ApiResponse r,
			ApiRequest s) {
		if(getActivity() != null && movieId == movieItem.mMovieId){
			((PMMainActivity)getActivity()).handleNetworkApiResponse(s, r);
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					if(getActivity() == null || getActivity().isFinishing()) {
						return;
					}
					UiUtils.setupDetailsRights(getView(), movieItem, isRedeem, isSelected);
				}
			});
		}
	}

	@Override
	public void onDownloadUpdated(final int movieId, int episodeId, final String timeRemaining) {
		if(getActivity() != null && movieId == movieItem.mMovieId){
			
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// getView is also checked because the text and the progress bar are read
					// directly from the view.
					if(getActivity() == null || getActivity().isFinishing() || getView() == null) {
						return;
					}
					
					((TextView)getView().findViewById(R.id.downloading_progress_text)).setText(StringManager.getString(ID.downloading) + " - " + timeRemaining);
					ProgressBar dProgressBar = ((ProgressBar)getView().findViewById(R.id.downloading_bar));
					int progress = DownloadManager.getProgressForMovie(movieId);
					if(dProgressBar.getProgress() != progress) 
						dProgressBar.setProgress(progress);
				}
			});
		}
	}

	@Override
	public void onDownloadFinished(final int movieId, int episodeId) {
		if(getActivity() != null && movieId == movieItem.mMovieId){
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(getActivity() == null || getActivity().isFinishing()) {
						return;
					}
					UiUtils.setupDetailsRights(getView(), movieItem, isRedeem, isSelected);
				}
			});
		}
	}

	@Override
	public void onDownloadLicense(int movieId, int episodeId) {
		if(getActivity() != null && movieId == movieItem.mMovieId){
			
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(getActivity() == null || getActivity().isFinishing() || getView() == null) {
						return;
					}
					
					((TextView)getView().findViewById(R.id.downloading_progress_text)).setText(StringManager.getString(ID.acquiring_license));
					ProgressBar dProgressBar = ((ProgressBar)getView().findViewById(R.id.downloading_bar));
					int progress = 100;
					if(dProgressBar.getProgress() != progress) 
						dProgressBar.setProgress(progress);
				}
			});
		}
	}
	
	@Override
	public void onDownloadPaused(int movieId, int episodeId) {
		if(getActivity() != null && movieId == movieItem.mMovieId){
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(getActivity() == null || getActivity().isFinishing()) {
						return;
					}
					UiUtils.setupDetailsRights(getView(), movieItem, isRedeem,  isSelected);
				}
			});
		}
	}


	@Override
	public void onDownloadResumed(int movieId, int episodeId) {
		if(getActivity() != null && movieId == movieItem.mMovieId){
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(getActivity() == null || getActivity().isFinishing()) {
						return;
					}
					UiUtils.setupDetailsRights(getView(), movieItem, isRedeem, isSelected);
				}
			});
		}
	}
	

	@Override
	public void onDownloadStarted(int movieId, int episodeId) {
		if(movieId == movieItem.mMovieId && getActivity() != null){
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(getActivity() == null || getActivity().isFinishing()) {
						return;
					}
					UiUtils.setupDetailsRights(getView(), movieItem, isRedeem, isSelected);
				}
			});
		}
		
	}
	
	@Override
	public void onPlaybackReady(final int movieId, final int episodeId) {
		if(movieId == movieItem.mMovieId && getActivity() != null){
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(getActivity() == null || getActivity().isFinishing()) {
						return;
					}
					UiUtils.setupDetailsRights(getView(), movieItem, isRedeem, isSelected);
				}
			});
		}
	}

	@Override
	public void onSdCardAction(String mountStatus) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(getActivity() == null || getActivity().isFinishing()) {
					return;
				}
				UiUtils.setupDetailsRights(getView(), movieItem, isRedeem, isSelected);
			}
		});
	}

	@Override
	public void onRefresh() {
		
	}
	
	
	/**
	 * Estimates the download size. It adds the video bytes, the first audio track matching the
	 * current audio language, and every subtitle track whether or not one is selected. For
	 * example, 1,500,000,000 + 100,000,000 + 2 × 50,000 = 1,600,100,000. It returns 0 while
	 * details is null.
	 */
	private long calculateBytes() {
		if(details != null) {
			long totalSize = details.video.mTotalBytes;
			
			for(int i = 0; i < details.audio.size(); i++) {
				if(details.audio.get(i).mLanguage.equals(movieItem.mCurrentAudioLanguage)) {
					totalSize += details.audio.get(i).mTotalBytes;
					break;
				}
			}
			
			for(int i = 0; i < details.subtitles.size(); i++) {
				totalSize += details.subtitles.get(i).mTotalBytes;
			}
			
			return totalSize;
		} else {
			return 0;
		}
	}
	
	/**
	 * Returns the size of the first audio track whose language matches the newLanguage entry, or 0
	 * if none matches. details must be non-null.
	 */
	private long getAudioFileSize() {
		
		long totalSize = 0;
		for(int i = 0; i < details.audio.size(); i++) {
			if(details.audio.get(i).mLanguage.equals(movieItem.mAudioOptions.mLanguages.get(newLanguage))) {
				totalSize += details.audio.get(i).mTotalBytes;
				break;
			}
		}
		return totalSize;
	}


	@Override
	public void onSuccess(final ProductDetails details, int movieId) {
		// Stored before posting, so click handlers already see the new details even before the UI
		// runnable runs.
		this.details = details;
		if(getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// If the video or track entry is missing, this shows a content-unavailable
					// popup and stops. Any pending info action stays unresolved.
					if(details.video == null || details.track == null) {
						((PMMainActivity)getActivity()).hideLoadingOverlay();
						PopupInfo info = new PopupInfo();
						info.mHeaderId = ID.content_not_found;
						info.mBodyIds.add(ID.movie_unavailable);
						info.mPositiveId = ID.ok;
						((PMMainActivity)getActivity()).gotoPopup(info, false, null, null, null);
						return;
					}
					
					// Attaches the current audio language to the download pack before the buttons
					// are redrawn.
					DownloadManager.updateDownloadPackLanguage(movieItem, -1, details);
					UiUtils.setupDetailsRights(getView(), movieItem, isRedeem, isSelected);
					((PMMainActivity)getActivity()).hideLoadingOverlay();
					
					// info is reset before the pending action runs, so it runs exactly once per
					// fetch.
					if(info == INFO_DOWNLOAD) {
						info = INFO_DEFAULT;
						startDownload();
					} else if(info == INFO_LANGUAGE) {
						info = INFO_DEFAULT;
						languageChange();
					}
				}
			});
		}
	}


	/**
	 * Finds activities that view video/mp4, takes the first match and launches it explicitly with
	 * the first trailer URL. If no activity matches, nothing happens.
	 */
	private void launchTrailer() {
		if(getActivity() != null){

			PackageManager pm = getActivity().getPackageManager();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setType("video/mp4");
			
			List<ResolveInfo>resInfo = pm.queryIntentActivities(intent, 2);
			if(resInfo != null && resInfo.size() != 0) {
			
				ActivityInfo act = resInfo.get(0).activityInfo;
				ComponentName name = new ComponentName(act.applicationInfo.packageName, act.name);
			
				Intent launchIntent = new Intent(Intent.ACTION_VIEW);       
				launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				// The flags start the player in its own task.
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED); 
				launchIntent.setComponent(name);
			
				launchIntent.setDataAndType(Uri.parse(responseData.mTrailers.get(0).mTrailerUrl), "video/mp4"); 
				getActivity().startActivity (launchIntent);   
			}
		
		}

	}

	/**
	 * Consumes back presses while the language popup is open, closing it instead. It returns false
	 * otherwise so the caller handles back normally.
	 */
	public boolean onBackPressed() {
		if(languageWindow.isShowing()){
			languageWindow.dismiss();
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Queues this movie's download using the current details. On success the buttons are redrawn.
	 * A space failure shows nothing here, and any other failure shows a please-connect popup.
	 */
	private void startDownload() {
		int downloadResp = DownloadManager.startQueueDownload((PMMainActivity)getActivity(), movieItem, -1,
				details);
		if(downloadResp == DownloadManager.DOWNLOAD_SUCCESS) {
			UiUtils.setupDetailsRights(getView(), movieItem, isRedeem, isSelected);
		} else if(downloadResp != DownloadManager.DOWNLOAD_FAIL_SPACE && getActivity() != null) {
			PopupInfo info = new PopupInfo();
			info.mHeaderId = ID.error;
			info.mPositiveId = ID.ok;
			info.mBodyIds.add(ID.please_connect);
			info.mBodyParts.add(movieItem.mTitle);
			((PMMainActivity)getActivity()).gotoPopup(info, false, null, null, null);
		}
	
	}
	
	/**
	 * Same as startDownload, but on success it opens the activity's download manager focused on
	 * this movie instead of redrawing this screen.
	 */
	private void startDownloadGoToDownloadManager() {
		int downloadResp = DownloadManager.startQueueDownload((PMMainActivity)getActivity(), movieItem, -1,
				details);
		if(downloadResp == DownloadManager.DOWNLOAD_SUCCESS) {
			((PMMainActivity)getActivity()).gotoDownloadManager(true, movieItem.mMovieId, -1);	
		} else if(downloadResp != DownloadManager.DOWNLOAD_FAIL_SPACE && getActivity() != null) {
			PopupInfo info = new PopupInfo();
			info.mHeaderId = ID.error;
			info.mPositiveId = ID.ok;
			info.mBodyIds.add(ID.please_connect);
			info.mBodyParts.add(movieItem.mTitle);
			((PMMainActivity)getActivity()).gotoPopup(info, false, null, null, null);
		}
	
	}
}
