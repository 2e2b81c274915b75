/*
 * Shows one series: its header details, a list of episodes, and per-episode download, pause,
 * delete and play controls, using the SeriesItem passed in the fragment arguments. onCreateView
 * queues a MovieMetadataRequest. A successful response is cached, applied to the header by
 * processMetaData on the UI thread, and followed by one RetrieveDownloadInfo call per episode,
 * each of which reports back through onSuccess. If the request throws, cached metadata is used
 * when present. The responseData, details and isVisible fields are shared by the adapter, the
 * click handlers and the callbacks, and details and isVisible are indexed by the same episode
 * position as seriesItem.mEpisodes. DownloadManager and network callbacks may arrive on other
 * threads, so they post updateUI to the UI thread, and updateUI rebuilds the episode rows from
 * DownloadManager state.
 */
package com.ralvora.privilege3.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils.TruncateAt;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvora.privilege3.ContentPositionTracker;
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
import com.ralvora.privilege3.network.data.ApiRequest.ApiResponse;
import com.ralvora.privilege3.network.data.MovieMetadataRequest;
import com.ralvora.privilege3.network.data.MovieMetadataRequest.Response;
import com.ralvora.privilege3.network.data.MovieMetadataRequest.Response.CastMember;
import com.ralvora.privilege3.network.data.SeriesItem;
import com.ralvora.privilege3.network.data.SeriesItem.EpisodeItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.StatusLine;

/**
 * The fragment is its own listener for metadata responses, view clicks, DownloadManager events and
 * per-episode download info, so every callback below shares the fields of one instance.
 */
public class EpisodicDetailsFragment
    extends PMFragment
    implements NetworkResponseListener, OnClickListener, DownloadListener, DownloadInfoListener {

  /**
   * Argument key whose value must be a Serializable SeriesItem; onCreateView casts it without
   * checking, so a missing or different value fails there.
   */
  public static final String MOVIE_ITEM = "pm.MOVIE_ITEM";

  /**
   * Argument key for redeem mode. When it is true the language selectors are hidden, the list
   * adapter is detached, and updateUI stops refreshing.
   */
  public static final String REDEEM = "pm.REDEEM";

  /**
   * Stays null until processMetaData's UI-thread runnable assigns it. The adapter reports zero
   * rows and the trailer click returns early while it is null.
   */
  MovieMetadataRequest.Response responseData = null;

  /**
   * The series being shown, read from the arguments. Audio and subtitle choices are written back
   * into it and persisted through DataManager.cacheMovieList.
   */
  SeriesItem seriesItem;

  /**
   * One slot per episode, at the same index as seriesItem.mEpisodes. A slot holds null until
   * onSuccess stores that episode's ProductDetails, and the download paths read the slot for sizes
   * and queueing.
   */
  ArrayList<ProductDetails> details = null;

  /**
   * requestState value meaning the pending info fetch for expectedEpisode should continue into
   * download() when it arrives.
   */
  private static final int DOWNLOAD_STATE = 0;

  /**
   * requestState value meaning the pending fetch exists only to refresh language data, so
   * onSuccess just hides the overlay.
   */
  private static final int DETAILS_STATE = 1;

  /**
   * A single popup shared by the audio and subtitle pickers; setupLanguageWindow replaces its
   * title and grid adapter before each showing.
   */
  private PopupWindow languageWindow;

  boolean isPlay = false;

  boolean isRedeem = false;

  /**
   * Read only in onSuccess, and only when the arriving episode equals expectedEpisode.
   */
  int requestState = DOWNLOAD_STATE;

  View headerView;

  /**
   * Row count and content depend on responseData, so notifyDataSetChanged must come after
   * responseData is set.
   */
  EpisodeAdapter adapter;

  /**
   * Expanded flag per episode row, kept in step with seriesItem.mEpisodes so getView can restore
   * the expanded state on recycled rows.
   */
  ArrayList<Boolean> isVisible = new ArrayList<Boolean>();

  /**
   * Chosen by the audio or subtitle selector click just before setupLanguageWindow runs, and
   * decides which list that method builds.
   */
  private boolean isAudio;

  /**
   * Index of the episode whose info fetch should trigger follow-up work in onSuccess, or -1 when
   * none. Only one index is held, so a later fetch overwrites an earlier one.
   */
  int expectedEpisode = -1;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    setHasOptionsMenu(true);
    View view = inflater.inflate(R.layout.episodic_details, null);
    // getArguments() must be non-null and carry MOVIE_ITEM, otherwise this line throws before any
    // view work.
    seriesItem = (SeriesItem) this.getArguments().getSerializable(MOVIE_ITEM);
    isRedeem = this.getArguments().getBoolean(REDEEM, false);

    // Pre-sizes both per-episode lists so later get, remove and add calls at an episode index
    // always find a slot; three episodes give [null, null, null] and [false, false, false].
    details = new ArrayList<ProductDetails>();
    for (int i = 0; i < seriesItem.mEpisodes.size(); i++) {
      details.add(null);
      isVisible.add(false);
    }

    ((PMMainActivity) getActivity()).showLoadingOverlay();

    ((PMMainActivity) this.getActivity()).showShadow();
    (this.getActivity().findViewById(R.id.header_layout)).setVisibility(View.VISIBLE);

    view.findViewById(R.id.trailer_reg_clickable).setOnClickListener(this);
    ((TextView) view.findViewById(R.id.audio_language_text)).setText(StringManager
        .getString(StringManager.ID.audio_language));
    ((TextView) view.findViewById(R.id.subtitles_text)).setText(StringManager
        .getString(StringManager.ID.subtitles));
    ((TextView) view.findViewById(R.id.trailer_reg_clickable)).setText(StringManager
        .getString(StringManager.ID.watch_trailer));
    // Display width is read here only to pick the popup height below.
    DisplayMetrics metrics = new DisplayMetrics();
    this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
    int height = getResources().getDimensionPixelSize(R.dimen.language_selector_height);

    // On landscape screens narrower than 800 pixels, the popup height from the dimension resource
    // is replaced by a fixed pixel value. A 1280-pixel-wide landscape screen keeps the resource
    // height.
    if(this.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
    {
    	if(metrics.widthPixels < 800)
    	{
    		height = 275;
    	}
    }
    
    // The popup and its content are created once per view and reused for both pickers; its grid is
    // forced to one column.
    View langOptions = LayoutInflater.from(this.getActivity()).inflate(R.layout.language_selector, null);
    languageWindow = new PopupWindow(langOptions,
        getResources().getDimensionPixelSize(R.dimen.language_selector_width), height);
    ((GridView) languageWindow.getContentView().findViewById(R.id.language_grid)).setNumColumns(1);
    
    // A null subtitle language means subtitles are off, which matches the null entry the subtitle
    // picker puts at index 0.
    if(seriesItem.mCurrentSubLanguage == null) {
      ((TextView) view.findViewById(R.id.sub_selector)).setText(StringManager
          .getString(StringManager.ID.off));
    } else {
      ((TextView) view.findViewById(R.id.sub_selector)).setText(StringManager
          .getTranslationForLanguage(seriesItem.mCurrentSubLanguage, getActivity()));
    }
    ((TextView) view.findViewById(R.id.audio_selector)).setText(StringManager
        .getTranslationForLanguage(this.seriesItem.mCurrentAudioLanguage, getActivity()));
    // These clickable views route to this fragment's onClick, which switches on the view id; their
    // tags are not set, so onClick sees a null position for them.
    view.findViewById(R.id.sub_selector).setOnClickListener(this);
    view.findViewById(R.id.audio_selector).setOnClickListener(this);
    view.findViewById(R.id.menu_clickable).setOnClickListener(this);
    // The header is added before setAdapter, which older ListView versions require.
    headerView = inflater.inflate(R.layout.episodic_header, null);
    adapter = new EpisodeAdapter();
    ListView episodeList = (ListView) view.findViewById(R.id.episode_list);
    episodeList.addHeaderView(headerView);
    episodeList.setAdapter(adapter);
    // Registered here and removed in onDestroyView, so download events only reach this fragment
    // while its view exists.
    DownloadManager.addDownloadListener(this);

    // The request asks for metadata in the locale's language. Its result comes back to
    // receivedResponse, failedWithStatus or failedWithException, because this fragment is the
    // response listener.
    MovieMetadataRequest mdReq = new MovieMetadataRequest(this.getActivity(),
        this.seriesItem.mMovieId, LocationHelper.getLanguageForLocale(this.getActivity()));
    mdReq.responseListener = this;
    NetworkManager.getInstance().queueNetworkRequest(mdReq);

    // In redeem mode the language pickers are hidden and the list gets no adapter, so no episode
    // rows appear, although the metadata request is still queued.
    if (isRedeem) {
      view.findViewById(R.id.sub_container).setVisibility(View.GONE);
      view.findViewById(R.id.audio_container).setVisibility(View.GONE);
      episodeList.setAdapter(null);
    }

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    updateUI();
  }

  @Override
  public void onDestroyView() {
    DownloadManager.removeDownloadListener(this);
    languageWindow.dismiss();
    super.onDestroyView();
  }

  @Override
  public void failedWithStatus(ApiRequest sentRequest, StatusLine status) {
    if (this.getActivity() != null) {
      ((PMMainActivity) this.getActivity()).handleNetworkStatusLineFailure(status);
    }
  }

  @Override
  public void failedWithException(ApiRequest sentRequest, Exception status) {
    if (this.getActivity() != null) {
      if (sentRequest instanceof MovieMetadataRequest) {
         MovieMetadataRequest.Response data = DataManager
                .getCachedMetaData(this.getActivity(), ((MovieMetadataRequest) sentRequest).mMovieId);
         if (data != null) {
           processMetaData(data);
           ((PMMainActivity) this.getActivity()).hideLoadingOverlay();
           return;
         }
      }
      if (this.getActivity() != null) {
        ((PMMainActivity) this.getActivity()).handleNetworkExceptionFailure(status);
      }
    }
  }

  /**
   * Callable from any thread. It posts all work to the UI thread, so responseData is set there, in
   * the same step as the list refresh.
   */
  private void processMetaData(final MovieMetadataRequest.Response data) {
    if (this.getActivity() != null) {
      this.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Set here, in the same UI step as notifyDataSetChanged, since the adapter count reads it.
          responseData = data;
          // If the activity is gone or finishing, or the views are gone, only responseData is
          // updated and no views are touched.
          if (getActivity() != null && !getActivity().isFinishing() && headerView != null && getView() != null) {
            ImageView iv = null;
            // In landscape the poster image belongs to the fragment's own layout; in portrait it
            // sits inside the list header.
            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
              iv = (ImageView) getView().findViewById(R.id.movie_poster_image);
            } else {
              iv = (ImageView) headerView.findViewById(R.id.movie_poster_image);
            }
            if (iv != null) {
              iv.setTag(0);
            }
            String packShotUrl = "";

            // The first pack shot is the default, replaced by the first one of type "DisplayArt".
            // For [Poster, DisplayArt] the second URL is used; an empty list leaves the URL as "".
            if (responseData.mPackShots.size() > 0) {
              packShotUrl = responseData.mPackShots.get(0).mPackShotUrl;
              for (MovieMetadataRequest.Response.PackShot ps : responseData.mPackShots) {
                if (ps.mPackShotType.equals("DisplayArt")) {
                  packShotUrl = ps.mPackShotUrl;
                  break;
                }
              }
            }

            ImageLoader
                 .queueImageRequest(getActivity(), iv, null, 0,
                      packShotUrl, getCacheId(seriesItem, packShotUrl));
            ((TextView) headerView.findViewById(R.id.title_text)).setText(responseData.mMovieName);
            ((TextView) headerView.findViewById(R.id.year_text)).setText("(" + responseData.mYear + ")");
            // This local string shadows the details field inside the runnable. Rating and language
            // are joined by a separator only when both are non-empty: "PG" and "English" give "PG
            // |  English", while a null rating and "English" give "English".
            String details = "";
            if (responseData.mRating != null) {
              details += responseData.mRating;
            }

            if (responseData.mLanguage != null) {
              if (details.length() != 0 && responseData.mLanguage.length() != 0) {
                details += "  |  ";
              }
              details += responseData.mLanguage;
            }
            ((TextView) headerView.findViewById(R.id.details_text)).setText(details);
            // Each name is followed by ", " and the last two characters are then cut off, so
            // [Drama, Comedy] becomes "Drama, Comedy". With no genres the genre view keeps its
            // layout visibility.
            if (responseData.mGenres.size() > 0) {
              String genres = "";
              for (int i = 0; i < responseData.mGenres.size(); i++) {
                genres = genres + responseData.mGenres.get(i).mName + ", ";
              }
              genres = genres.substring(0, genres.length() - 2);
              ((TextView) headerView.findViewById(R.id.genre_text)).setText(genres);
              ((TextView) headerView.findViewById(R.id.genre_text)).setVisibility(View.VISIBLE);
            }
            ((TextView) headerView.findViewById(R.id.starring_title_text)).setText(StringManager
                .getString(StringManager.ID.starring));
            ((TextView) headerView.findViewById(R.id.starring_title_text)).getLayoutParams().width =
                ViewGroup.LayoutParams.MATCH_PARENT;
            // The separator goes before every name but the first, so no trimming is needed; an
            // empty cast list leaves the text empty.
            String cast = "";
            for (CastMember castMember : responseData.mCastMembers) {
              if (cast.length() != 0) {
                cast = cast + ", ";
              }
              cast = cast + castMember.mName;
            }
            ((TextView) headerView.findViewById(R.id.starring_text)).setText(cast);
            ((TextView) headerView.findViewById(R.id.synopsis_title_text)).setText(StringManager
                .getString(StringManager.ID.synopsis));
            ((TextView) headerView.findViewById(R.id.synopsis_title_text)).getLayoutParams().width =
                ViewGroup.LayoutParams.MATCH_PARENT;
            ((TextView) headerView.findViewById(R.id.synopsis_text)).setText(responseData.mLongSynopsis);
            ((TextView) headerView.findViewById(R.id.copyright_text)).setText(responseData.mCopyRight);
            // With responseData now set, getCount switches from 0 to the smaller of the two
            // episode list sizes.
            adapter.notifyDataSetChanged();
          }
        }


      });
    }
  }

  @Override
  public void receivedResponse(ApiRequest sentRequest, ApiResponse data) {
    if (getActivity() == null) {
      return;
    }
    if (data.mResponseCode == ServiceConstants.CallbackConstants.SUCCESS) {
      if (data instanceof MovieMetadataRequest.Response) {
        if (this.getActivity() != null) {
          // The response is cached before it is shown so that failedWithException can fall back to
          // it on a later exception.
          DataManager.cacheMetaData(this.getActivity(), (MovieMetadataRequest.Response) data, seriesItem.mMovieId);
          processMetaData((MovieMetadataRequest.Response) data);
          // One info fetch per episode; each finishes in onSuccess with its own index.
          // expectedEpisode is not set here, so these results only store details and hide the
          // overlay.
          for(int i = 0; i < this.seriesItem.mEpisodes.size(); i++) {
            new RetrieveDownloadInfo().execute(getActivity(), seriesItem, i, this, this);
          }
        }
      }
    } else {
      if (this.getActivity() != null) {
        ((PMMainActivity) this.getActivity()).handleNetworkApiResponse(sentRequest, data);
      }
    }
  }

  @Override
  public void onClick(View v) {
    Integer position = (Integer) v.getTag();
    EpisodeItem episode = null;
    if (position != null) {
      episode = seriesItem.mEpisodes.get(position);
    }
    switch (v.getId()) {
    case R.id.play_button:
      ((PMMainActivity) this.getActivity()).gotoRadius60Player(seriesItem, position);
      break;
    case R.id.delete_button:
      // Confirmation text takes the episode number and title from the metadata list. On the
      // positive button, the download stored for this episode's child product id is removed and
      // the rows are rebuilt.
      Response.Episode episodeMeta = responseData.mEpisodes.get(position);
      PopupInfo info = new PopupInfo();
      info.mHeaderId = ID.delete;
      info.mBodyIds.add(ID.delete_confirm_episode);
      info.mBodyParts.add("" + episodeMeta .mEpisodeNumber);
      info.mBodyParts.add(episodeMeta.mTitle);
      info.mNegativeId = ID.cancel;
      info.mPositiveId = ID.delete;
      final EpisodeItem item = episode;
      ((PMMainActivity) getActivity()).gotoPopup(info, false, null, null, new OnPopupClickListener() {
        @Override
        public void onClick(View v) {
          DownloadManager.deleteMovie(seriesItem, item.mAudioOptions.mChildProductId);
          updateUI();
        }
      });
      break;
    case R.id.trailer_reg_clickable:
      // With no metadata or an empty trailer list, the click is logged and ignored.
      if (responseData == null || responseData.mTrailers == null || responseData.mTrailers.size() == 0) {
        Log.e("Details Fragment", "No Trailer Available");
        return;
      }
      launchTrailer();
      break;
    case R.id.expand_clickable:
      // Toggles the row without a full list refresh by changing the row's views directly (the
      // parent of the clicked view). intValue() selects List.remove(int index); passing the
      // Integer would call remove(Object) and drop the first equal Boolean instead. The
      // remove-then-add keeps the list length unchanged.
      if(this.isVisible.get(position)) {
        this.isVisible.remove(position.intValue());
        this.isVisible.add(position, false);
        TextView title = (TextView)((View)v.getParent()).findViewById(R.id.episode_title);
        title.setSelected(false);
        title.setEllipsize(TruncateAt.END);
        (((ImageView)v.findViewById(R.id.expand_clickable))).setImageResource(R.drawable.expand);
        ((View)v.getParent()).findViewById(R.id.synopsis_text).setVisibility(View.GONE);
        // Collapsing hides the progress area only when the screen_size integer resource is 0;
        // expanding always shows it.
        if(this.getActivity().getResources().getInteger(R.integer.screen_size)==0){
          ((View)v.getParent()).findViewById(R.id.progress_container).setVisibility(View.GONE);
        }
      } else {
        this.isVisible.remove(position.intValue());
        this.isVisible.add(position, true);
        TextView title = (TextView)((View)v.getParent()).findViewById(R.id.episode_title);
        title.setSelected(true);
        title.setEllipsize(TruncateAt.MARQUEE);
        (((ImageView)v.findViewById(R.id.expand_clickable))).setImageResource(R.drawable.minimize);
        ((View)v.getParent()).findViewById(R.id.synopsis_text).setVisibility(View.VISIBLE);
        ((View)v.getParent()).findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
      }
      break;
    case R.id.pause_button:
      // Pauses by movie id and this episode's child product id, then rebuilds the rows to show the
      // paused state.
      DownloadManager.pauseDownload(seriesItem.mMovieId,
          episode.mAudioOptions.mChildProductId);
      updateUI();
      break;
    case R.id.download_button:
      // Without stored info for this episode, the fetch is started and marked as expected in
      // DOWNLOAD_STATE, so onSuccess calls download() once the info arrives. With info but no
      // video, the click does nothing.
      if (details.get(position) == null) {
        ((PMMainActivity) this.getActivity()).showLoadingOverlay();
        expectedEpisode = position;
        requestState = DOWNLOAD_STATE;
        new RetrieveDownloadInfo().execute(getActivity(), seriesItem, position.intValue(),
            EpisodicDetailsFragment.this, EpisodicDetailsFragment.this);
      } else if (details.get(position).video != null && responseData != null) {
        download(position);
      }
      break;
    case R.id.audio_selector:
      // The same popup serves both pickers. A click while it is showing only closes it, even if it
      // was opened by the other selector.
      isAudio =true;
      if (languageWindow.isShowing()) {
        languageWindow.dismiss();
      } else {
        ((PMMainActivity) this.getActivity()).dismissMenuWindow();
        setupLanguageWindow();
      }
      break;
    case R.id.sub_selector:
      isAudio = false;
      if (languageWindow.isShowing()) {
        languageWindow.dismiss();
      } else {
        ((PMMainActivity) this.getActivity()).dismissMenuWindow();
        setupLanguageWindow();
      }
      break;
    case R.id.menu_clickable:
      // Hiding the menu also closes the language popup so it is not left floating without the
      // menu.
      if (getView().findViewById(R.id.menu_layout).getVisibility() == View.VISIBLE) {
        if (languageWindow.isShowing()) {
          languageWindow.dismiss();
        }
        getView().findViewById(R.id.menu_layout).setVisibility(View.GONE);
      } else {
        getView().findViewById(R.id.menu_layout).setVisibility(View.VISIBLE);
      }
      break;
    }
  }

  /**
   * Language lists come from the first episode only and apply to the whole series, so the series
   * must have at least one episode. Nothing is shown when the fragment has no view.
   */
  private void setupLanguageWindow() {
    if (getView() != null) {
      View view = languageWindow.getContentView();
      GridView grid = (GridView) view.findViewById(R.id.language_grid);

      if (isAudio) {
        ((TextView) view.findViewById(R.id.title_text)).setText(StringManager
            .getString(StringManager.ID.audio_language));
        // Audio taps go to audClickListener, which also refreshes per-episode download data.
        grid.setAdapter(new AccountFragment.LanguageAdapter(seriesItem.mEpisodes.get(0).mAudioOptions.mLanguages,
            getActivity(), seriesItem.mCurrentAudioLanguage, audClickListener));
      } else {
        ((TextView) view.findViewById(R.id.title_text)).setText(StringManager
            .getString(StringManager.ID.subtitle_language));
        // The copy gets a null at index 0 that stands for "off", so tags are shifted by one. With
        // languages [fr, de], tag 0 clears the subtitle language and tag 2 selects de through
        // get(2 - 1).
        ArrayList<String> langArr = new ArrayList<String>(seriesItem.mEpisodes.get(0).mSubtitleOptions.mLanguages);
        langArr.add(0, null);
        grid.setAdapter(new AccountFragment.LanguageAdapter(langArr, getActivity(),
            seriesItem.mCurrentSubLanguage, new OnClickListener() {
              @Override
              public void onClick(View v) {
                int position = ((Integer) v.getTag()).intValue();
                if(position == 0) {
                  seriesItem.mCurrentSubLanguage = null;
                }
                else {
                  seriesItem.mCurrentSubLanguage = seriesItem.mEpisodes.get(0).mSubtitleOptions.mLanguages.get(position - 1);
                }
                // The choice is stored on seriesItem, and the movie list is re-cached after the
                // change.
                DataManager.cacheMovieList(getActivity());
                if(seriesItem.mCurrentSubLanguage == null) {
                  ((TextView) getView().findViewById(R.id.sub_selector)).setText(StringManager
                      .getString(StringManager.ID.off));
                } else {
                  ((TextView) getView().findViewById(R.id.sub_selector)).setText(StringManager.getTranslationForLanguage(
                      seriesItem.mCurrentSubLanguage, getActivity()));
                }
                languageWindow.dismiss();
              }
            }));
      }

      // Both pickers drop down from the subtitle container.
      languageWindow.showAsDropDown(getView().findViewById(R.id.sub_container));
    }
  }

  @Override
  public void onWifiLost(boolean downloading) {
    if(getActivity() != null && downloading) {
      Log.d("Details", "Network Error");
      PopupInfo info = new PopupInfo();
      info.mHeaderId = ID.error;
      info.mBodyIds.add(ID.wifi_lost);
      info.mPositiveId = StringManager.ID.ok;
      ((PMMainActivity) getActivity()).gotoPopup(info, false, null, null, null);
      this.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (getActivity() != null && !getActivity().isFinishing()) {
            updateUI();
          }
        }
      });
    }
  }

  @Override
  public void onDownloadError(int movieId, int childProductId, String reason) {
    if(getActivity() != null && movieId == seriesItem.mMovieId) {
      Log.d("Details", "Network Error");
      ((PMMainActivity) getActivity()).handleNetworkFailure(reason);
      this.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (getActivity() != null && !getActivity().isFinishing()) {
            updateUI();
          }
        }
      });
    }
  }

  @Override
  public void onDownloadError(int movieId, int childProductId, Exception reason) {
    if(getActivity() != null && movieId == seriesItem.mMovieId) {
      ((PMMainActivity) getActivity()).handleNetworkExceptionFailure(reason);
      this.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (getActivity() != null && !getActivity().isFinishing()) {
            updateUI();
          }
        }
      });
    }
  }

  @Override
  public void onDownloadError(int movieId, int childProductId, ApiResponse reason, ApiRequest request) {
    if(getActivity() != null && movieId == seriesItem.mMovieId) {
      ((PMMainActivity) getActivity()).handleNetworkApiResponse(request, reason);
      this.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (getActivity() != null && !getActivity().isFinishing()) {
            updateUI();
          }
        }
      });
    }
  }

  @Override
  public void onDownloadUpdated(final int movieId, final int childProductId, String timeRemaining) {
    if(getActivity() != null && movieId == seriesItem.mMovieId) {
      this.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
            ListView listView = (ListView) getView().findViewById(R.id.episode_list);
            if (listView != null) {
              int count = listView.getChildCount();
              for (int i = 0; i < count; i++) {
                View view = listView.getChildAt(i);
                Integer id = (Integer) view.getTag();

                // The header row, when on screen, has no tag.
                if (id != null && id == childProductId) {
                  ((TextView) view.findViewById(R.id.progress_text)).setText(StringManager
                      .getString(StringManager.ID.downloading)
                      + " - "
                      + timeRemaining);
                  ProgressBar dProgressBar = ((ProgressBar) view.findViewById(R.id.downloading_bar));
                  int progress = DownloadManager.getProgressForMovie(movieId, childProductId);
                  // The bar is touched only when the value changed, which avoids redrawing on
                  // every progress tick.
                  if (dProgressBar.getProgress() != progress) {
                    dProgressBar.setProgress(progress);
                    dProgressBar.invalidate();
                  }
                  // Each child product id appears on at most one visible row, so the scan stops at
                  // the first match.
                  break;
                }
              }
            }
          }
        }
      });
    }
  }

  @Override
  public void onDownloadFinished(int movieId, int childProductId) {
    if(getActivity() != null && movieId == seriesItem.mMovieId) {
      this.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (getActivity() != null && !getActivity().isFinishing()) {
            updateUI();
          }
        }
      });
    }
  }

  @Override
  public void onDownloadLicense(int movieId, int childProductId) {
    if(getActivity() != null && movieId == seriesItem.mMovieId) {
      this.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (getActivity() != null && !getActivity().isFinishing()) {
            updateUI();
          }
        }
      });
    }
  }

  @Override
  public void onDownloadPaused(int movieId, int childProductId) {
    if(getActivity() != null && movieId == seriesItem.mMovieId) {
      this.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (getActivity() != null && !getActivity().isFinishing()) {
            updateUI();
          }
        }
      });
    }
  }

  @Override
  public void onDownloadResumed(int movieId, int childProductId) {
    if(getActivity() != null && movieId == seriesItem.mMovieId) {
      this.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (getActivity() != null && !getActivity().isFinishing()) {
            updateUI();
          }
        }
      });
    }
  }

  @Override
  public void onDownloadStarted(int movieId, int childProductId) {
    if (movieId == seriesItem.mMovieId && getActivity() != null) {
      this.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (getActivity() != null && !getActivity().isFinishing()) {
            updateUI();
          }
        }
      });
    }
  }

  @Override
  public void onPlaybackReady(int movieId, int childProductId) {
    if (movieId == seriesItem.mMovieId && getActivity() != null) {
      this.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (getActivity() != null && !getActivity().isFinishing()) {
            updateUI();
          }
        }
      });
    }
  }


  @Override
  public void onSdCardAction(String action) {
    this.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (getActivity() != null && !getActivity().isFinishing()) {
          updateUI();
        }
      }
    });
  }

  @Override
  public void onRefresh() {
    if (this.getActivity() != null) {
      this.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (getActivity() != null && !getActivity().isFinishing()) {
            updateUI();
          }
        }
      });
    }
  }

  /**
   * Handles a tap on an audio language. The tag indexes the first episode's audio list, and the
   * choice applies to all episodes.
   */
  OnClickListener audClickListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      int position =((Integer) v.getTag()).intValue();
      seriesItem.mCurrentAudioLanguage = seriesItem.mEpisodes.get(0).mAudioOptions.mLanguages.get(position);
      DataManager.cacheMovieList(getActivity());
      
      if(details!=null)
      {
      // Episodes with stored info get their download pack language updated at once. Missing ones
      // are fetched in DETAILS_STATE, and onSuccess applies the same update when their info
      // arrives. With [d0, null, null], episode 0 is updated now, episodes 1 and 2 are fetched,
      // and expectedEpisode ends as 2.
      for(int i = 0; i < seriesItem.mEpisodes.size(); i++) {
        if (details.get(i) == null) {
          // Download info for this episode is not loaded yet, so fetch it first
          ((PMMainActivity) EpisodicDetailsFragment.this.getActivity()).showLoadingOverlay();
          expectedEpisode = i;
          requestState = DETAILS_STATE;
          new RetrieveDownloadInfo().execute(getActivity(), seriesItem, i,
              EpisodicDetailsFragment.this, EpisodicDetailsFragment.this);
        } else {
          DownloadManager.updateDownloadPackLanguage(seriesItem, i, details.get(i));
        } 
      }
      }
      
      ((TextView) getView().findViewById(R.id.audio_selector)).setText(StringManager
          .getTranslationForLanguage(seriesItem.mCurrentAudioLanguage, getActivity()));
      languageWindow.dismiss();
      // Rebuilds rows after the language change; fetches still in flight refresh again through
      // onSuccess.
      updateUI();
    }
  };

  /**
   * Adapter for the episode rows. Each position indexes responseData.mEpisodes,
   * seriesItem.mEpisodes, isVisible and details in parallel.
   */
  class EpisodeAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      // Zero until both episode lists exist, then the smaller size, so getView never reads past
      // either list; ten series episodes and eight metadata episodes give eight rows.
      return seriesItem != null && seriesItem.mEpisodes != null && responseData != null && responseData.mEpisodes != null ?
          (seriesItem.mEpisodes.size() > responseData.mEpisodes.size() ?
          responseData.mEpisodes.size() : seriesItem.mEpisodes.size()) : 0;
    }

    @Override
    public Object getItem(int position) {
      return seriesItem != null && seriesItem.mEpisodes != null && responseData != null && responseData.mEpisodes != null ?
          (seriesItem.mEpisodes.size() > responseData.mEpisodes.size() ?
          responseData.mEpisodes.get(position) : seriesItem.mEpisodes.get(position)) : null;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = LayoutInflater.from(getActivity()).inflate(R.layout.episode_item, null);
      }
      Response.Episode episode = responseData.mEpisodes.get(position);
      EpisodeItem episodeItem = seriesItem.mEpisodes.get(position);
      // The row tag is the child product id, which onDownloadUpdated uses to find this row; the
      // buttons are tagged with the list position for onClick.
      convertView.setTag(episodeItem.mAudioOptions.mChildProductId);
      ((TextView) convertView.findViewById(R.id.pos_text)).setText(episode.mEpisodeNumber + ".");
      ((TextView) convertView.findViewById(R.id.episode_title)).setText(episode.mTitle);
      ((TextView) convertView.findViewById(R.id.synopsis_text)).setText(episode.mLongSynopsis);
      ((TextView) convertView.findViewById(R.id.progress_text)).setText("Progress");
      View play_button = convertView.findViewById(R.id.play_button);
      View delete_button = convertView.findViewById(R.id.delete_button);
      View pause_button = convertView.findViewById(R.id.pause_button);
      View download_button = convertView.findViewById(R.id.download_button);

      ProgressBar download_progress_bar = (ProgressBar) convertView.findViewById(R.id.downloading_bar);
      ProgressBar pause_progress_bar = (ProgressBar) convertView.findViewById(R.id.paused_bar);
      TextView progress_text = (TextView) convertView.findViewById(R.id.progress_text);

      play_button.setOnClickListener(EpisodicDetailsFragment.this);
      play_button.setTag(position);
      delete_button.setOnClickListener(EpisodicDetailsFragment.this);
      delete_button.setTag(position);
      pause_button.setOnClickListener(EpisodicDetailsFragment.this);
      pause_button.setTag(position);
      download_button.setOnClickListener(EpisodicDetailsFragment.this);
      download_button.setTag(position);
      play_button.setVisibility(View.VISIBLE);
      delete_button.setVisibility(View.VISIBLE);
      pause_button.setVisibility(View.VISIBLE);
      download_button.setVisibility(View.VISIBLE);
      download_button.setEnabled(true);
      progress_text.setVisibility(View.VISIBLE);
      download_progress_bar.setVisibility(View.VISIBLE);
      pause_progress_bar.setVisibility(View.VISIBLE);

      // Re-applies the expanded or collapsed state stored for this position, matching what the
      // expand click sets directly.
      if(isVisible.get(position)) {
        ((ImageView)convertView.findViewById(R.id.expand_clickable)).setImageResource(R.drawable.minimize);
        (convertView.findViewById(R.id.synopsis_text)).setVisibility(View.VISIBLE);
        convertView.findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
        TextView title = (TextView)convertView.findViewById(R.id.episode_title);
          title.setSelected(true);
          title.setEllipsize(TruncateAt.MARQUEE);
      } else {
        (((ImageView)convertView.findViewById(R.id.expand_clickable))).setImageResource(R.drawable.expand);
        (convertView.findViewById(R.id.synopsis_text)).setVisibility(View.GONE);
        TextView title = (TextView)convertView.findViewById(R.id.episode_title);
        title.setSelected(false);
        title.setEllipsize(TruncateAt.END);
        if(getActivity().getResources().getInteger(R.integer.screen_size)==0)
        {
          convertView.findViewById(R.id.progress_container).setVisibility(View.GONE);
        }
      } 
      
      // The state checks run in the order downloaded, downloading, paused, queued, then none, and
      // the first match decides the row.
      if (DownloadManager.isDownloaded(seriesItem.mMovieId, episodeItem.mAudioOptions.mChildProductId)) {
        pause_button.setVisibility(View.INVISIBLE);
        download_button.setVisibility(View.GONE);
        download_progress_bar.setVisibility(View.GONE);
        // For a downloaded episode, the progress text shows the tracked playback time. An empty
        // time hides the bar; otherwise the bar shows the percentage watched.
        String time = ContentPositionTracker.getItemTime(episodeItem.mAudioOptions.mChildProductId, getActivity());
        if(time.equals("")){
          progress_text.setText(time);
          pause_progress_bar.setVisibility(View.GONE);
        } else {
          progress_text.setText(time);
          pause_progress_bar.setProgress(ContentPositionTracker.percentageComplete(episodeItem.mAudioOptions.mChildProductId, getActivity()));
        }
      } else if (DownloadManager.isDownloading(seriesItem.mMovieId, episodeItem.mAudioOptions.mChildProductId)) {
        // While downloading, play stays visible only once the episode is ready to play.
        if (!UiUtils.isMoviePlayReady(seriesItem.mMovieId, episodeItem.mAudioOptions.mChildProductId)) {
          play_button.setVisibility(View.GONE);
        }
        pause_progress_bar.setVisibility(View.GONE);
        download_button.setVisibility(View.GONE);
        // The progress drawable must be a LayerDrawable whose progress layer is an
        // AnimationDrawable; the cast fails otherwise. Starting it animates the downloading bar.
        LayerDrawable ld = (LayerDrawable) download_progress_bar.getProgressDrawable();
        ld.findDrawableByLayerId(android.R.id.progress);
        ((AnimationDrawable)ld.findDrawableByLayerId(android.R.id.progress)).start();
        download_progress_bar.setProgress(DownloadManager.getProgressForMovie(seriesItem.mMovieId, episodeItem.mAudioOptions.mChildProductId));
        progress_text.setText(StringManager.getString(StringManager.ID.downloading));
      } else if (DownloadManager.isDownloadingPaused(seriesItem.mMovieId, episodeItem.mAudioOptions.mChildProductId)) {
        // Paused downloads show their progress on the paused bar, with play and pause hidden.
        pause_progress_bar.setProgress(DownloadManager.getProgressForMovie(seriesItem.mMovieId, episodeItem
            .mAudioOptions.mChildProductId));
        progress_text.setText(StringManager.getString(StringManager.ID.paused));
        play_button.setVisibility(View.GONE);
        pause_button.setVisibility(View.INVISIBLE);
        download_progress_bar.setVisibility(View.GONE);
      } else if (DownloadManager.isQueued(seriesItem.mMovieId, episodeItem.mAudioOptions.mChildProductId)){
        // Queued episodes keep the download button visible but disabled, so the same episode
        // cannot be queued twice from here.
        pause_progress_bar.setProgress(DownloadManager.getProgressForMovie(seriesItem.mMovieId, episodeItem.mAudioOptions.mChildProductId));
        progress_text.setText(StringManager.getString(StringManager.ID.queued));
        play_button.setVisibility(View.GONE);
        pause_button.setVisibility(View.INVISIBLE);
        download_progress_bar.setVisibility(View.GONE);
        download_button.setEnabled(false);
      } else {
        // Not downloaded and not in any queue state: only the download and expand controls remain
        // usable.
        play_button.setVisibility(View.GONE);
        pause_button.setVisibility(View.INVISIBLE);
        delete_button.setVisibility(View.INVISIBLE);
        download_progress_bar.setVisibility(View.GONE);
        pause_progress_bar.setVisibility(View.INVISIBLE);
        progress_text.setVisibility(View.INVISIBLE);
      }

      convertView.findViewById(R.id.expand_clickable).setOnClickListener(EpisodicDetailsFragment.this);
      convertView.findViewById(R.id.expand_clickable).setTag(position);
      return convertView;
    }

  }

  /**
   * Size of one download: the video, plus the first audio track whose language equals the current
   * audio language, plus every subtitle track. With video 700 MiB, English audio 50 MiB and two 1
   * MiB subtitles, the total is 752 MiB. The episode's details slot must be filled.
   */
  private long calculateBytes(int episode) {
    if(details != null) {
      long totalSize = details.get(episode).video.mTotalBytes;
      int i = 0;
      for(i = 0; i < details.get(episode).audio.size(); i++) {
        if(details.get(episode).audio.get(i).mLanguage.equals(seriesItem.mCurrentAudioLanguage)) {
          totalSize += details.get(episode).audio.get(i).mTotalBytes;
          break;
        }
      }
      for(i = 0; i < details.get(episode).subtitles.size(); i++) {
          totalSize += details.get(episode).subtitles.get(i).mTotalBytes;
      }  
      return totalSize;
    }
    return 0;
  }
  
  @Override
  public void onSuccess(final ProductDetails detail, final int episode) {
    details.remove(episode);
    details.add(episode, detail);
    if (this.getActivity() != null) {
      this.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Without video or track the content-not-found popup is shown. The slot still holds this
          // result, so a later download click skips the fetch and takes the video-null path in
          // onClick.
          if (detail.video == null || detail.track == null) {
            ((PMMainActivity) getActivity()).hideLoadingOverlay();
            PopupInfo info = new PopupInfo();
            info.mHeaderId = ID.content_not_found;
            info.mBodyIds.add(ID.movie_unavailable);
            info.mPositiveId = StringManager.ID.ok;
            ((PMMainActivity) getActivity()).gotoPopup(info, false, null, null, null);
          } else {
            DownloadManager.updateDownloadPackLanguage(seriesItem, episode, detail);
            updateUI();
            // Only the expected episode continues the user's action: DOWNLOAD_STATE goes on to the
            // download dialogs, and both states reset expectedEpisode and hide the overlay.
            if (expectedEpisode == episode) {
              expectedEpisode = -1;
              if (requestState == DOWNLOAD_STATE) {
                download(episode);
                if (getActivity() != null) {
                  ((PMMainActivity) getActivity()).hideLoadingOverlay();
                }
              } else if(requestState == DETAILS_STATE){
                if (getActivity() != null) {
                  ((PMMainActivity) getActivity()).hideLoadingOverlay();
                }
              }
            } else {
              if (getActivity() != null) {
                ((PMMainActivity) getActivity()).hideLoadingOverlay();
              }
            }
          }
        }
      });
    }

  }

  /**
   * Opens the first trailer URL in the first activity that resolves a plain video/mp4 view intent;
   * with no such activity the call returns silently.
   */
  private void launchTrailer() {
    if (this.getActivity() != null) {
      PackageManager pm = this.getActivity().getPackageManager();
      Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
      intent.setType("video/mp4");

      List<ResolveInfo> launchers = pm.queryIntentActivities(intent, 2);
      if (launchers == null || launchers.size() == 0) {
        return;
      }
      ActivityInfo act = launchers.get(0).activityInfo;
      ComponentName name = new ComponentName(act.applicationInfo.packageName, act.name);

      // A new intent targets that activity explicitly and carries the trailer URL with the mp4
      // type.
      intent = new Intent(Intent.ACTION_VIEW);
      intent.addCategory(Intent.CATEGORY_LAUNCHER);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
      intent.setComponent(name);
      intent.setDataAndType(Uri.parse(responseData.mTrailers.get(0).mTrailerUrl), "video/mp4");
      this.getActivity().startActivity(intent);
    }
  }

  /**
   * Rebuilds all visible rows. Redeem mode has no adapter attached, so it is skipped there;
   * getActivity() must be non-null, which the UI-thread callers check before calling.
   */
  private void updateUI() {
    if (!isRedeem && !getActivity().isFinishing() && adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Chooses what to show before queueing an episode. With Wi-Fi off and mobile downloads not
   * allowed, a popup offers settings. With Wi-Fi off but allowed, a data-rates notice may come
   * first, then a size confirmation. With Wi-Fi on, a confirmation is shown unless the episode is
   * already queued or paused, which queues it directly.
   */
  private void download(final int position) {
    EpisodeItem episode = seriesItem.mEpisodes.get(position);
    Response.Episode episodeMeta = responseData.mEpisodes.get(position);

    ConnectivityManager connManager = (ConnectivityManager) this.getActivity().getSystemService(
        Context.CONNECTIVITY_SERVICE);
    NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

    // The settings button of this popup opens the account screen, where the mobile download
    // preference is set.
    if (!mWifi.isConnected() && !DataManager.getMobilePref(getActivity())) {
      PopupInfo info = new PopupInfo();
      info.mHeaderId = ID.download_movie_title;
      info.mHeaderPart = seriesItem.mTitle;
      info.mBodyIds.add(ID.connect_to_wifi);
      info.mBodyParts.add(seriesItem.mTitle);
      info.mNegativeId = ID.settings;
      info.mPositiveId = StringManager.ID.ok;
      ((PMMainActivity) this.getActivity()).gotoPopup(info, false, null, new OnPopupClickListener() {
        @Override
        public void onClick(View v) {
          ((PMMainActivity) getActivity()).gotoAccount();
        }
      }, null);
    } else if (!mWifi.isConnected()) {
      // The data-rates notice appears only while its display flag is on. Its "don't show" button
      // turns the flag off and then continues to the confirmation, and its continue button goes
      // straight to the confirmation.
      if(OptionalDialogDisplayManager.getInstance().getDisplay(OptionalDialogDisplayManager.CELLULAR_NOTIFICATION)) {
        PopupInfo info = new PopupInfo();
        info.mBodyIds.add(StringManager.ID.data_rates);
        info.mBodyParts.add(seriesItem.mTitle);
        info.mNegativeId = StringManager.ID.dont_show_me;
        info.mPositiveId = StringManager.ID.continue_on;
        ((PMMainActivity) this.getActivity()).gotoPopup(info, false, null, new OnPopupClickListener() {
          @Override
          public void onClick(View v) {
            OptionalDialogDisplayManager.getInstance().disableDisplay(getActivity(), OptionalDialogDisplayManager.CELLULAR_NOTIFICATION);
            String download_prep = StringManager
                     .getString(ID.download_movie_just_audio);
            String.format(download_prep, seriesItem.mTitle,
                 Long.valueOf(calculateBytes(position)/(1024 * 1024)),
                 StringManager.getTranslationForLanguage(seriesItem.mCurrentAudioLanguage, getActivity()));
            // The body text is chosen by whether subtitles are on, and the body parts follow in
            // the same order: title, size in whole MiB, subtitle language if any, then audio
            // language. Integer division truncates, so 1,572,864 bytes shows as 1.
            PopupInfo info = new PopupInfo();
            if(seriesItem.mCurrentSubLanguage != null) {
              info.mBodyIds.add(ID.download_movie_audio_sub);
            } else {
              info.mBodyIds.add(ID.download_movie_just_audio);
            }
            info.mHeaderPart = seriesItem.mTitle;
            info.mBodyParts.add(seriesItem.mTitle);
            info.mBodyParts.add("" + calculateBytes(position)/(1024 * 1024));
            
            if(seriesItem.mCurrentSubLanguage != null) {
              info.mBodyParts.add(StringManager.getTranslationForLanguage(seriesItem.mCurrentSubLanguage, getActivity()));
            }
            info.mBodyParts.add(StringManager.getTranslationForLanguage(seriesItem.mCurrentAudioLanguage, getActivity()));
            info.mNegativeId = StringManager.ID.cancel;
            info.mPositiveId = StringManager.ID.download;
            ((PMMainActivity) EpisodicDetailsFragment.this.getActivity()).gotoPopup(info, true, null, null, new OnPopupClickListener() {
              @Override
              public void onClick(View v) {
                startDownloadGotoDownloadManager(position);
              }
            }, seriesItem.mMovieId, episode.mAudioOptions.mChildProductId, true);
          }
        }, new OnPopupClickListener() {

          @Override
          public void onClick(View v) {
            String download_prep = StringManager
                 .getString(ID.download_movie_just_audio);
          String.format(download_prep, seriesItem.mTitle,
               Long.valueOf(calculateBytes(position)/(1024 * 1024)),
               StringManager.getTranslationForLanguage(seriesItem.mCurrentAudioLanguage, getActivity()));
          // Same confirmation as the other branches; confirming queues the download and opens the
          // download manager.
          PopupInfo info = new PopupInfo();
          if(seriesItem.mCurrentSubLanguage != null) {
            info.mBodyIds.add(ID.download_movie_audio_sub);
          } else {
            info.mBodyIds.add(ID.download_movie_just_audio);
          }
          info.mHeaderPart = seriesItem.mTitle;
          info.mBodyParts.add(seriesItem.mTitle);
          info.mBodyParts.add("" + calculateBytes(position)/(1024 * 1024));
          
          if(seriesItem.mCurrentSubLanguage != null) {
            info.mBodyParts.add(StringManager.getTranslationForLanguage(seriesItem.mCurrentSubLanguage, getActivity()));
          }
          info.mBodyParts.add(StringManager.getTranslationForLanguage(seriesItem.mCurrentAudioLanguage, getActivity()));
          info.mNegativeId = StringManager.ID.cancel;
          info.mPositiveId = StringManager.ID.download;
          ((PMMainActivity) EpisodicDetailsFragment.this.getActivity()).gotoPopup(info, true, null, null, new OnPopupClickListener() {
            @Override
            public void onClick(View v) {
              startDownloadGotoDownloadManager(position);
            }
          }, seriesItem.mMovieId, episode.mAudioOptions.mChildProductId, true);
          }
        });
      } else {
        String download_prep = StringManager
             .getString(ID.download_movie_just_audio);
        String.format(download_prep, seriesItem.mTitle,
             Long.valueOf(calculateBytes(position)/(1024 * 1024)),
             StringManager.getTranslationForLanguage(seriesItem.mCurrentAudioLanguage, getActivity()));
        // Cellular notice already dismissed for good: the size confirmation is shown at once.
        PopupInfo info = new PopupInfo();
        if(seriesItem.mCurrentSubLanguage != null) {
          info.mBodyIds.add(ID.download_movie_audio_sub);
        } else {
          info.mBodyIds.add(ID.download_movie_just_audio);
        }
        info.mHeaderPart = seriesItem.mTitle;
        info.mBodyParts.add(seriesItem.mTitle);
        info.mBodyParts.add("" + calculateBytes(position)/(1024 * 1024));
        
        if(seriesItem.mCurrentSubLanguage != null) {
          info.mBodyParts.add(StringManager.getTranslationForLanguage(seriesItem.mCurrentSubLanguage, getActivity()));
        }
        info.mBodyParts.add(StringManager.getTranslationForLanguage(seriesItem.mCurrentAudioLanguage, getActivity()));
        info.mNegativeId = StringManager.ID.cancel;
        info.mPositiveId = StringManager.ID.download;
        ((PMMainActivity) this.getActivity()).gotoPopup(info, true, null, null, new OnPopupClickListener() {
          @Override
          public void onClick(View v) {
            startDownloadGotoDownloadManager(position);
          }
        }, seriesItem.mMovieId, episode.mAudioOptions.mChildProductId, true);
      }
    } else if (!DownloadManager.isQueued(seriesItem.mMovieId, episode.mAudioOptions.mChildProductId)
         && !DownloadManager.isDownloadingPaused(seriesItem.mMovieId, episode.mAudioOptions.mChildProductId)) {
      // Over Wi-Fi the confirmation shows the episode number and title instead of a size.
      PopupInfo info = new PopupInfo();
      info.mBodyIds.add(ID.download_season_episode);
      info.mHeaderPart = seriesItem.mTitle;
      info.mBodyParts.add("" + episodeMeta.mEpisodeNumber);
      info.mBodyParts.add(episodeMeta.mTitle);
      info.mNegativeId = StringManager.ID.cancel;
      info.mPositiveId = StringManager.ID.download;
      ((PMMainActivity) this.getActivity()).gotoPopup(info, true, null, null, new OnPopupClickListener() {
        @Override
        public void onClick(View v) {
          startDownloadGotoDownloadManager(position);
        }
      }, seriesItem.mMovieId, episode.mAudioOptions.mChildProductId, true);
    } else {
      // Already queued or paused episodes are passed straight to the queue without a dialog.
      startDownload(position);
    }
  }

  /**
   * Returns true only when it closed the language popup, so the caller can tell whether the back
   * press was used.
   */
  public boolean onBackPressed() {
    boolean dismissed = false;
    if (languageWindow.isShowing()) {
      languageWindow.dismiss();
      dismissed = true;
    }
    return dismissed;
  }

  /**
   * Queues the episode with its stored details. Success rebuilds the rows and a Wi-Fi failure
   * shows a popup; other results show nothing from here.
   */
  private void startDownload(final int position) {
    final int downloadResp = DownloadManager.startQueueDownload((PMMainActivity) this.getActivity(), seriesItem,
        position, details.get(position));
    if (downloadResp == DownloadManager.DOWNLOAD_SUCCESS) {
      updateUI();
    } else if (downloadResp == DownloadManager.DOWNLOAD_FAIL_SPACE) {
    } else if (downloadResp == DownloadManager.DOWNLOAD_FAIL_WIFI) {
      if (getActivity() != null) {
        PopupInfo info = new PopupInfo();
        info.mHeaderId = ID.error;
        info.mPositiveId = StringManager.ID.ok;
        info.mBodyIds.add(ID.please_connect);
        info.mBodyParts.add(seriesItem.mTitle);
        ((PMMainActivity) getActivity()).gotoPopup(info, false, null, null, null);
      }
    }
  }

  /**
   * Same queueing as startDownload, but on success it opens the download manager focused on this
   * episode's child product id instead of rebuilding the rows.
   */
  private void startDownloadGotoDownloadManager(final int position) {
    final int downloadResp = DownloadManager.startQueueDownload((PMMainActivity) this.getActivity(), seriesItem,
        position, details.get(position));
    if (downloadResp == DownloadManager.DOWNLOAD_SUCCESS) {
      ((PMMainActivity) getActivity()).gotoDownloadManager(true, seriesItem.mMovieId, seriesItem.mEpisodes.get(position).mAudioOptions.mChildProductId);    }
    else if (downloadResp == DownloadManager.DOWNLOAD_FAIL_SPACE) {
    } else if (downloadResp == DownloadManager.DOWNLOAD_FAIL_WIFI) {
      if (getActivity() != null) {
        PopupInfo info = new PopupInfo();
        info.mHeaderId = ID.error;
        info.mPositiveId = StringManager.ID.ok;
        info.mBodyIds.add(ID.please_connect);
        info.mBodyParts.add(seriesItem.mTitle);
        ((PMMainActivity) getActivity()).gotoPopup(info, false, null, null, null);
      }
    }
  }
}
