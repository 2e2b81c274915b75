/*
 * Runs the download-queue screen: a list whose rows follow DownloadManager.downloadList, with
 * buttons that play, pause, reorder, delete or start each download, plus audio, subtitle and
 * storage pickers on layouts that have them. The fragment registers as a DownloadListener in
 * onCreateView and unregisters in onDestroyView. In between, most download events end in
 * refresh(), which posts notifyDataSetChanged to the UI thread; progress and license events
 * instead patch the visible rows directly. Starting a download or changing audio language runs
 * RetrieveDownloadInfo, whose result arrives in onSuccess. Just before each request, the fields
 * hackIdItem and downloadPrompt are set to tell onSuccess which item the result belongs to and
 * whether to confirm a download or handle a language change.
 */
package com.ralvora.privilege3.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralvora.privilege3.DataManager;
import com.ralvora.privilege3.OptionalDialogDisplayManager;
import com.ralvora.privilege3.PMMainActivity;
import com.ralvora.privilege3.PopupInfo;
import com.ralvora.privilege3.ProductDetails;
import com.ralvora.privilege3.R;
import com.ralvora.privilege3.RetrieveDownloadInfo;
import com.ralvora.privilege3.ServiceConstants;
import com.ralvora.privilege3.SpinnerAdapter;
import com.ralvora.privilege3.StringManager;
import com.ralvora.privilege3.StringManager.ID;
import com.ralvora.privilege3.UiUtils;
import com.ralvora.privilege3.download.DownloadListener;
import com.ralvora.privilege3.download.DownloadManager;
import com.ralvora.privilege3.download.DownloadManager.OrderItem;
import com.ralvora.privilege3.download.DownloadPack;
import com.ralvora.privilege3.fragments.listeners.DownloadInfoListener;
import com.ralvora.privilege3.fragments.listeners.OnPopupClickListener;
import com.ralvora.privilege3.network.ImageLoader;
import com.ralvora.privilege3.network.NetworkResponseListener;
import com.ralvora.privilege3.network.data.ApiRequest;
import com.ralvora.privilege3.network.data.ApiRequest.ApiResponse;
import com.ralvora.privilege3.network.data.BaseItem;
import com.ralvora.privilege3.network.data.MovieItem;
import com.ralvora.privilege3.network.data.SeriesItem;
import com.ralvora.privilege3.network.data.SeriesItem.EpisodeItem;

import java.util.ArrayList;

import org.apache.http.StatusLine;

/**
 * One object fills four roles: network listener and download-info listener for
 * RetrieveDownloadInfo requests, click listener for every button in every row, and download
 * listener registered with DownloadManager. Rows and their controls are tagged with an OrderItem
 * that holds the movie id and child id. Click and progress handlers read that tag back instead of
 * using adapter positions.
 */
public class DownloadManagerFragment extends PMFragment implements NetworkResponseListener, OnClickListener,
		DownloadListener, DownloadInfoListener {

	/**
	 * Argument flag. When true, onCreateView shows a one-time popup about the item named by
	 * MOVIE_ID_KEY and CHILD_ID_KEY.
	 */
	public static final String POPUP_KEY = "pm.POPUP_KEY";
	public static final String MOVIE_ID_KEY = "pm.MOVIE_ID";
	public static final String CHILD_ID_KEY = "pm.CHILD_ID";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated without a parent and kept in the view field. onCreateView returns it at the
		// end.
		view = inflater.inflate(R.layout.download_manager, null);
		// Runs before the adapter is attached, and the adapter reads its row count from
		// DownloadManager.downloadList.
		DownloadManager.updateQueue();

		((PMMainActivity) getActivity()).showShadow();

		TextView choose = (TextView) view.findViewById(R.id.download_manager_text);
		choose.setText(StringManager.getString(StringManager.ID.download_manager));

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Only narrow screens get a fixed pixel left margin; other screens keep the layout's own
		// value. For example, a 480px-wide portrait screen gets 15, and a 760px-wide landscape
		// screen gets 170.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) choose.getLayoutParams();
		if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (metrics.widthPixels < 500) {
				params.leftMargin = 15;
			}
		} else {
			if (metrics.widthPixels < 800) {
				params.leftMargin = 170;
			}
		}

		ListView listView = (ListView) view.findViewById(R.id.list_view);
		// Kept in a field so refresh() can call notifyDataSetChanged on it from any callback.
		listView.setAdapter(adapter = new DownloadAdapter());

		// Paired with removeDownloadListener in onDestroyView. Callbacks can arrive while the view
		// exists, and each handler checks getActivity() or goes through runOnUiThread before
		// touching views.
		DownloadManager.addDownloadListener(this);

		// The dimensions are divided by the font scale, so the pixel sizes later applied with
		// COMPLEX_UNIT_PX do not grow with the user's font setting. For example, a 20px dimension
		// at font scale 1.25 becomes 16px.
		float density = getActivity().getResources().getConfiguration().fontScale;
		spinnerTextSize = (getActivity().getResources().getDimension(R.dimen.download_spinner_text_size)) / density;
		headerTextSize = (getActivity().getResources().getDimension(R.dimen.download_item_text_size)) / density;
		downloadTextSize = (getActivity().getResources().getDimension(R.dimen.grid_button_text_size)) / density;

		// The popup appears only when the caller asked for it and the user has not turned off this
		// popup category.
		if (getArguments().getBoolean(POPUP_KEY) == true) {
			if (OptionalDialogDisplayManager.getInstance().getDisplay(OptionalDialogDisplayManager.DOWNLOAD_MANAGER)) {
				// The flag is written back as false in the arguments bundle, so a recreated view
				// does not show the same popup again.
				getArguments().putBoolean(POPUP_KEY, false);
				PopupInfo info = new PopupInfo();
				int movieId = getArguments().getInt(MOVIE_ID_KEY);
				int childId = getArguments().getInt(CHILD_ID_KEY);
				// The title shown in the popup comes from this lookup, so the ids in the arguments
				// must match an item DataManager knows.
				BaseItem item = DataManager.getMovieItem(movieId, childId);

				// If other downloads are waiting, the popup says the item was queued. Otherwise it
				// names the storage the download pack will use: the SD card text for
				// EXTERNAL_DIRECTORY, and phone memory for any other location.
				if (DownloadManager.areDownloadsQueued()) {
					info.mBodyIds.add(StringManager.ID.added_to_download_queue);
					info.mBodyParts.add(item.mTitle);
				} else {
					info.mBodyIds.add(StringManager.ID.manage_download);
					info.mBodyParts.add(item.mTitle);
					DownloadPack dlPack = DownloadManager.getDownloadPack(movieId, childId);
					if (dlPack.mDownloadLocation == DownloadManager.EXTERNAL_DIRECTORY) {
						info.mBodyParts.add(StringManager.getString(StringManager.ID.sd_card));
					} else {
						info.mBodyParts.add(StringManager.getString(StringManager.ID.phone_memory));
					}
				}

				info.mPositiveId = StringManager.ID.ok;
				// The negative button is the "don't show me" choice. Its listener, passed as the
				// fourth gotoPopup argument, turns off the DOWNLOAD_MANAGER popup for later
				// visits, while OK has no listener.
				info.mNegativeId = StringManager.ID.dont_show_me;
				((PMMainActivity) getActivity()).gotoPopup(info, false, null, new OnPopupClickListener() {
					@Override
					public void onClick(View v) {
						OptionalDialogDisplayManager.getInstance().disableDisplay(getActivity(),
								OptionalDialogDisplayManager.DOWNLOAD_MANAGER);
					}
				}, null);
			}
		}

		return view;
	}

	@Override
	public void onDestroyView() {
		// Unregistering before super.onDestroyView stops download events from reaching a view that
		// is being torn down.
		DownloadManager.removeDownloadListener(this);
		super.onDestroyView();
	}

	/**
	 * Pixel text sizes computed once in onCreateView and applied to every row in getView.
	 */
	float headerTextSize;
	float downloadTextSize;
	float spinnerTextSize;
	View view = null;
	DownloadAdapter adapter = null;
	/**
	 * True when the pending RetrieveDownloadInfo request came from a download button, so onSuccess
	 * shows the size confirmation. False when it came from the audio spinner, so onSuccess handles
	 * a language change.
	 */
	boolean downloadPrompt = false;
	/**
	 * Indices into the audio language list. They are set by the audio spinner listener before a
	 * request, and the cancel paths in languageChange use them to restore the previous choice.
	 */
	int oldLanguage, newLanguage;
	/**
	 * The spinner whose selection started the current language request. Cancel paths reset its
	 * selection to oldLanguage.
	 */
	Spinner currentSpinner = null;

	/**
	 * Called from onSuccess when the audio choice changes on content whose download has already
	 * started and the chosen language is not downloaded. It shows two popups in a row: a notice
	 * that the setting changes, then the download size. Cancelling either one restores the old
	 * language and spinner position. The final Download button stores the new language and starts
	 * the audio download.
	 */
	private void languageChange(final BaseItem movieItem, final int episode, final ProductDetails details) {
		long totalSize = 0;

		// Only the newly chosen audio track's bytes are counted, because this path re-downloads
		// audio alone. The size stays 0 if no track matches.
		String chosen = movieItem instanceof MovieItem ? ((MovieItem) movieItem).mAudioOptions.mLanguages.get(newLanguage)
				: ((SeriesItem) movieItem).mEpisodes.get(episode).mAudioOptions.mLanguages.get(newLanguage);
		// Only the first ProductDetails audio track whose language string equals the chosen one is
		// counted.
		for (int i = 0; i < details.audio.size(); i++) {
			if (details.audio.get(i).mLanguage.equals(chosen)) {
				totalSize += details.audio.get(i).mTotalBytes;
				break;
			}
		}
		// Copied into a final local so the anonymous listeners below can read it.
		final long finalSize = totalSize;
		PopupInfo info = new PopupInfo();
		info.mHeaderId = ID.download;
		info.mBodyIds.add(ID.language_setting_change);
		info.mBodyIds.add(ID.download_language);
		info.mNegativeId = ID.cancel;
		info.mPositiveId = ID.download;
		((PMMainActivity) getActivity()).gotoPopup(info, false, null, new OnPopupClickListener() {

			@Override
			public void onClick(View v) {
				if (movieItem instanceof MovieItem) {
					// Cancel path. The item goes back to its previous audio language, and that
					// choice is persisted before the spinner is reset.
					movieItem.mCurrentAudioLanguage = ((MovieItem) movieItem).mAudioOptions.mLanguages.get(oldLanguage);

					DataManager.cacheMovieList(getActivity());
					// The listener is removed before setSelection so restoring the old position
					// does not start another language request. audioItemSelectListener then
					// reattaches it through a posted Runnable.
					currentSpinner.setOnItemSelectedListener(null);
					currentSpinner.setSelection(oldLanguage);
					audioItemSelectListener(currentSpinner, movieItem, null);
				} else {
					movieItem.mCurrentAudioLanguage = ((SeriesItem) movieItem).mEpisodes.get(episode).mAudioOptions.mLanguages
							.get(oldLanguage);

					DataManager.cacheMovieList(getActivity());
					currentSpinner.setOnItemSelectedListener(null);
					currentSpinner.setSelection(oldLanguage);
					audioItemSelectListener(currentSpinner, movieItem, ((SeriesItem) movieItem).mEpisodes.get(episode));
				}
			}
		}, new OnPopupClickListener() {

			@Override
			public void onClick(View v) {
				String download_title = StringManager.getString(ID.download_movie_title);
				String.format(download_title, movieItem.mTitle);

				String download_prep = StringManager.getString(ID.download_movie_just_audio);

				String.format(download_prep, movieItem.mTitle, finalSize / 1048576L,
						StringManager.getTranslationForLanguage(movieItem.mCurrentAudioLanguage, getActivity()));

				PopupInfo info = new PopupInfo();
				info.mHeaderId = ID.download_movie_title;
				info.mHeaderPart = movieItem.mTitle;
				info.mBodyIds.add(ID.download_movie_just_audio);
				info.mBodyParts.add(movieItem.mTitle);
				// The size is shown in whole MiB, and integer division drops the remainder. For
				// example, 52,000,000 bytes shows as 49.
				info.mBodyParts.add(finalSize / 1048576L + "");
				info.mLanguage.add(chosen);
				info.mNegativeId = ID.cancel;
				info.mPositiveId = ID.download;

				// Movies pass -1 as the child id. Series pass the selected episode's child product
				// id, which the popup receives together with the movie id.
				int childId = -1;
				if (movieItem instanceof SeriesItem) {
					childId = ((SeriesItem) movieItem).mEpisodes.get(episode).mAudioOptions.mChildProductId;
				}

				((PMMainActivity) getActivity()).gotoPopup(info, false, null, new OnPopupClickListener() {

					@Override
					public void onClick(View v) {
						if (movieItem instanceof MovieItem) {
							movieItem.mCurrentAudioLanguage = ((MovieItem) movieItem).mAudioOptions.mLanguages
									.get(oldLanguage);

							DataManager.cacheMovieList(getActivity());
							currentSpinner.setOnItemSelectedListener(null);
							currentSpinner.setSelection(oldLanguage);
							audioItemSelectListener(currentSpinner, movieItem, null);
						} else {
							movieItem.mCurrentAudioLanguage = ((SeriesItem) movieItem).mEpisodes.get(episode).mAudioOptions.mLanguages
									.get(oldLanguage);

							DataManager.cacheMovieList(getActivity());
							currentSpinner.setOnItemSelectedListener(null);
							currentSpinner.setSelection(oldLanguage);
							audioItemSelectListener(currentSpinner, movieItem,
									((SeriesItem) movieItem).mEpisodes.get(episode));
						}

					}
				}, new OnPopupClickListener() {

					@Override
					public void onClick(View v) {
						// Confirm path. The new language is stored and cached before
						// startDownload, so the download is built with the newly chosen track.
						if (movieItem instanceof MovieItem) {
							movieItem.mCurrentAudioLanguage = ((MovieItem) movieItem).mAudioOptions.mLanguages
									.get(newLanguage);
						} else {
							movieItem.mCurrentAudioLanguage = ((SeriesItem) movieItem).mEpisodes.get(episode).mAudioOptions.mLanguages
									.get(newLanguage);
						}

						DataManager.cacheMovieList(getActivity());
						startDownload(movieItem, episode, details);

					}
				}, movieItem.mMovieId, childId, false);

			}
		});
	}

	@Override
	public void onClick(View v) {

		// The tag is the OrderItem set in getView. When a view has no tag, item stays null.
		OrderItem ids = (OrderItem) v.getTag();
		BaseItem item = null;
		if (ids != null) {
			item = DataManager.getMovieItem(ids.mMovieId, ids.mChildId);
		}

		switch (v.getId()) {

		// Both the poster and the title open the details screen for the tagged item.
		case R.id.poster_clickable:
		case R.id.movie_title:
			((PMMainActivity) getActivity()).gotoDetails(item, false);
			break;

		case R.id.play_button: {
			// Movies play with episode index -1. For series, the episode whose child product id
			// equals the tagged child id is searched, and its index is passed to the player. If no
			// episode matches, nothing plays.
			if (item instanceof MovieItem) {
				((PMMainActivity) getActivity()).gotoRadius60Player(item, -1);
			} else {
				for (int i = 0; i < ((SeriesItem) item).mEpisodes.size(); i++) {
					if (((SeriesItem) item).mEpisodes.get(i).mAudioOptions.mChildProductId == ids.mChildId) {
						((PMMainActivity) getActivity()).gotoRadius60Player(item, i);
						break;
					}
				}
			}

		}
			break;
		case R.id.download_button: {

			ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(
					Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			// A download proceeds on Wi-Fi, or on another network when the mobile-data preference
			// allows it. If neither holds, a connect-to-Wi-Fi popup appears, and its settings
			// button opens the account screen.
			if (mWifi.isConnected() || DataManager.getMobilePref(getActivity())) {
				if (!mWifi.isConnected()) {
					// On mobile data, an optional data-charges popup comes first. Both of its
					// buttons go on to fetch download info, and "don't show me" also turns off
					// future popups of this kind.
					if (OptionalDialogDisplayManager.getInstance().getDisplay(OptionalDialogDisplayManager.CELLULAR_NOTIFICATION)) {
						PopupInfo info = new PopupInfo();
						info.mBodyIds.add(StringManager.ID.data_rates);
						info.mBodyParts.add(item.mTitle);
						info.mNegativeId = StringManager.ID.dont_show_me;
						info.mPositiveId = StringManager.ID.continue_on;
						final BaseItem popupItem = item;
						((PMMainActivity) getActivity()).gotoPopup(info, false, null, new OnPopupClickListener() {

							@Override
							public void onClick(View v) {
								OptionalDialogDisplayManager.getInstance().disableDisplay(getActivity(),
										OptionalDialogDisplayManager.CELLULAR_NOTIFICATION);
								// hackIdItem and downloadPrompt must be set before the request,
								// because onSuccess reads them to find the item and to choose the
								// confirmation path.
								hackIdItem = ids;
								downloadPrompt = true;
								((PMMainActivity) getActivity()).showLoadingOverlay();
								if (popupItem instanceof MovieItem) {
									new RetrieveDownloadInfo().execute(getActivity(), popupItem,
											DownloadManagerFragment.this, DownloadManagerFragment.this);
								} else {
									// The episode index stays -1 when no episode carries the
									// tagged child id.
									int episode = -1;
									for (int i = 0; i < ((SeriesItem) popupItem).mEpisodes.size(); i++) {
										if (((SeriesItem) popupItem).mEpisodes.get(i).mAudioOptions.mChildProductId == ids.mChildId) {
											episode = i;
											break;
										}
									}
									new RetrieveDownloadInfo().execute(getActivity(), popupItem, episode,
											DownloadManagerFragment.this, DownloadManagerFragment.this);
								}

							}
						}, new OnPopupClickListener() {

							@Override
							public void onClick(View v) {
								hackIdItem = ids;
								downloadPrompt = true;
								((PMMainActivity) getActivity()).showLoadingOverlay();
								if (popupItem instanceof MovieItem) {
									new RetrieveDownloadInfo().execute(getActivity(), popupItem,
											DownloadManagerFragment.this, DownloadManagerFragment.this);
								} else {
									int episode = -1;
									for (int i = 0; i < ((SeriesItem) popupItem).mEpisodes.size(); i++) {
										if (((SeriesItem) popupItem).mEpisodes.get(i).mAudioOptions.mChildProductId == ids.mChildId) {
											episode = i;
											break;
										}
									}
									new RetrieveDownloadInfo().execute(getActivity(), popupItem, episode,
											DownloadManagerFragment.this, DownloadManagerFragment.this);
								}

							}
						});
					} else {
						hackIdItem = ids;
						downloadPrompt = true;
						((PMMainActivity) getActivity()).showLoadingOverlay();
						if (item instanceof MovieItem) {
							new RetrieveDownloadInfo().execute(getActivity(), item, this, this);
						} else {
							int episode = -1;
							for (int i = 0; i < ((SeriesItem) item).mEpisodes.size(); i++) {
								if (((SeriesItem) item).mEpisodes.get(i).mAudioOptions.mChildProductId == ids.mChildId) {
									episode = i;
									break;
								}
							}
							new RetrieveDownloadInfo().execute(getActivity(), item, episode, this, this);
						}
					}
				} else {
					hackIdItem = ids;
					downloadPrompt = true;
					((PMMainActivity) getActivity()).showLoadingOverlay();
					if (item instanceof MovieItem) {
						new RetrieveDownloadInfo().execute(getActivity(), item, this, this);
					} else {
						int episode = -1;
						for (int i = 0; i < ((SeriesItem) item).mEpisodes.size(); i++) {
							if (((SeriesItem) item).mEpisodes.get(i).mAudioOptions.mChildProductId == ids.mChildId) {
								episode = i;
								break;
							}
						}
						new RetrieveDownloadInfo().execute(getActivity(), item, episode, this, this);
					}
				}
			} else {
				PopupInfo info = new PopupInfo();
				info.mHeaderId = StringManager.ID.download_movie_title;
				info.mHeaderPart = item.mTitle;
				info.mBodyIds.add(StringManager.ID.connect_to_wifi);
				info.mBodyParts.add(item.mTitle);
				info.mNegativeId = StringManager.ID.settings;
				info.mPositiveId = StringManager.ID.ok;
				((PMMainActivity) getActivity()).gotoPopup(info, false, null, new OnPopupClickListener() {
					@Override
					public void onClick(View v) {
						((PMMainActivity) getActivity()).gotoAccount();
					}
				}, null);

			}
		}
			break;
		case R.id.up_button:
			// For the first entry in the queue, up calls moveFirstDownload; any other entry moves
			// one place higher. refresh() then rebinds the rows to the new order.
			if (DownloadManager.isFirstInQueue(ids.mMovieId, ids.mChildId)) {
				DownloadManager.moveFirstDownload();
			} else {
				DownloadManager.moveDownloadHigher(ids.mMovieId, ids.mChildId);
			}
			refresh();
			break;
		case R.id.pause_button:
			DownloadManager.pauseDownload(ids.mMovieId, ids.mChildId);
			refresh();
			break;
		case R.id.down_button:
			// getView shows the down button on a paused row only when that row is at position 0
			// and other downloads are queued. In that case, down calls moveFirstDownload instead
			// of moveDownloadLower.
			if (DownloadManager.isDownloadingPaused(ids.mMovieId, ids.mChildId)) {
				DownloadManager.moveFirstDownload();
			} else {
				DownloadManager.moveDownloadLower(ids.mMovieId, ids.mChildId);
			}
			refresh();
			break;
		// Deletion happens only from the positive button of the confirmation popup, which is
		// passed as the fifth gotoPopup argument.
		case R.id.delete_button: {
			PopupInfo info = new PopupInfo();
			info.mHeaderId = StringManager.ID.delete;
			info.mHeaderPart = item.mTitle;
			info.mBodyIds.add(StringManager.ID.delete_confirm);
			info.mBodyParts.add(item.mTitle);
			info.mNegativeId = StringManager.ID.cancel;
			info.mPositiveId = StringManager.ID.delete;
			final BaseItem popupItem = item;
			((PMMainActivity) getActivity()).gotoPopup(info, false, null, null, new OnPopupClickListener() {

				@Override
				public void onClick(View v) {
					DownloadManager.deleteMovie(popupItem, ids.mChildId);
					refresh();
				}
			});

		}
			break;
		}
	}

	/**
	 * The row count follows DownloadManager.downloadList on every call. getItem and getItemId
	 * return null and 0, because rows are identified by their OrderItem tags.
	 */
	class DownloadAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return DownloadManager.downloadList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			// Click listeners are attached only when a row is first inflated. Recycled rows keep
			// them, and only their tags and state are rebound below.
			if (view == null) {
				view = LayoutInflater.from(getActivity()).inflate(R.layout.download_list_item, parent, false);
				view.findViewById(R.id.play_button).setOnClickListener(DownloadManagerFragment.this);
				view.findViewById(R.id.pause_button).setOnClickListener(DownloadManagerFragment.this);
				view.findViewById(R.id.download_button).setOnClickListener(DownloadManagerFragment.this);
				view.findViewById(R.id.delete_button).setOnClickListener(DownloadManagerFragment.this);
				view.findViewById(R.id.up_button).setOnClickListener(DownloadManagerFragment.this);
				view.findViewById(R.id.down_button).setOnClickListener(DownloadManagerFragment.this);
				view.findViewById(R.id.poster_clickable).setOnClickListener(DownloadManagerFragment.this);
				view.findViewById(R.id.movie_title).setOnClickListener(DownloadManagerFragment.this);
			}

			if (DownloadManager.downloadList != null) {

				DownloadPack dlPack = DownloadManager.downloadList.get(position);

				if (dlPack != null) {
					// A fresh OrderItem is made on each bind and set on the row and on every
					// control. This keeps a recycled row's clicks and progress updates tied to the
					// pack now shown, not the one shown before.
					OrderItem ids = new OrderItem();
					ids.mChildId = dlPack.mChildId;
					ids.mMovieId = dlPack.mMovieId;
					BaseItem movie = DataManager.getMovieItem(dlPack.mMovieId, dlPack.mChildId);

					view.setTag(ids);

					// For series, the episode whose child product id matches the pack is found.
					// tmpEp stays null for movies or when no episode matches.
					EpisodeItem tmpEp = null;
					if (movie instanceof SeriesItem) {
						SeriesItem tmpSer = (SeriesItem) movie;
						for (int i = 0; i < tmpSer.mEpisodes.size(); i++) {
							if (tmpSer.mEpisodes.get(i).mAudioOptions.mChildProductId == ids.mChildId) {
								tmpEp = tmpSer.mEpisodes.get(i);
								break;
							}
						}
					}

					final EpisodeItem episode = tmpEp;

					final View playButton = view.findViewById(R.id.play_button);
					final View pauseButton = view.findViewById(R.id.pause_button);
					final View downloadButton = view.findViewById(R.id.download_button);
					final View deleteButton = view.findViewById(R.id.delete_button);
					View upButton = view.findViewById(R.id.up_button);
					View downButton = view.findViewById(R.id.down_button);
					final ProgressBar downloadProgress = (ProgressBar) view.findViewById(R.id.downloading_bar);
					View pausedProgress = view.findViewById(R.id.paused_progress);
					playButton.setTag(ids);
					pauseButton.setTag(ids);
					downloadButton.setTag(ids);
					deleteButton.setTag(ids);
					upButton.setTag(ids);
					downButton.setTag(ids);
					downloadProgress.setTag(ids);
					pausedProgress.setTag(ids);
					view.findViewById(R.id.poster_clickable).setTag(ids);
					view.findViewById(R.id.movie_title).setTag(ids);
					view.findViewById(R.id.paused_bar).setTag(ids);

					TextView downloadText = ((TextView) view.findViewById(R.id.downloading_text));
					downloadText.setText("");
					TextView pausedText = (TextView) view.findViewById(R.id.paused_progress_text);
					pausedText.setText("");
					if (movie instanceof MovieItem) {
						((TextView) view.findViewById(R.id.movie_title)).setText(movie.mTitle);
					} else {
						// Series titles get the episode number appended. For example, episode 3
						// shows as "Title E3".
						String title = movie.mTitle;
						title += " E" + episode.mEpisode;
						((TextView) view.findViewById(R.id.movie_title)).setText(title);
					}

					boolean isPhone = true;

					TextView audio = (TextView) view.findViewById(R.id.audio_language_text);
					TextView subs = (TextView) view.findViewById(R.id.subtitles_text);
					TextView dlLocation = (TextView) view.findViewById(R.id.download_location_text);

					final Spinner subSpinner = (Spinner) view.findViewById(R.id.subtitle_spinner);
					final Spinner audSpinner = (Spinner) view.findViewById(R.id.audio_language_spinner);
					final Spinner downloadSpinner = (Spinner) view.findViewById(R.id.download_location_spinner);
					// Layouts without the audio label count as the phone layout. Audio, subtitle
					// and storage controls are set up only when the label exists, and the later
					// state code checks isPhone before touching them.
					if (audio != null) {
						isPhone = false;
						// Episodes hide the audio and subtitle pickers, so those pickers are
						// filled only for movies.
						if (episode != null) {
							audio.setVisibility(View.INVISIBLE);
							subs.setVisibility(View.INVISIBLE);
							subSpinner.setVisibility(View.INVISIBLE);
							audSpinner.setVisibility(View.INVISIBLE);
						} else {
							audio.setVisibility(View.VISIBLE);
							subs.setVisibility(View.VISIBLE);
							subSpinner.setVisibility(View.VISIBLE);
							audSpinner.setVisibility(View.VISIBLE);

							audio.setText(StringManager.getString(StringManager.ID.audio_language));
							audio.setTextColor(getActivity().getResources().getColor(R.color.white));
							audio.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSize);

							subs.setText(StringManager.getString(StringManager.ID.subtitles));
							subs.setTextColor(getActivity().getResources().getColor(R.color.white));
							subs.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSize);

							ArrayList<String> langArr = StringManager.makeLanguageArray("",
									((MovieItem) movie).mSubtitleOptions.mLanguages);

							int audIndex = ((MovieItem) movie).mAudioOptions.mLanguages
									.indexOf(movie.mCurrentAudioLanguage);

							// While the movie is downloading, the audio list uses the
							// disabled-looking spinner layout.
							if (DownloadManager.isDownloading(movie.mMovieId)) {
								audSpinner.setAdapter(new SpinnerAdapter(getActivity(),
										R.layout.disabled_spinner_view, R.id.textView1, StringManager
												.makeLanguageArray("", ((MovieItem) movie).mAudioOptions.mLanguages),
										spinnerTextSize));
							} else {
								audSpinner.setAdapter(new SpinnerAdapter(getActivity(), R.layout.spinner_view,
										R.id.textView1, StringManager.makeLanguageArray("",
												((MovieItem) movie).mAudioOptions.mLanguages), spinnerTextSize));
							}

							// "Off" is inserted at position 0, so spinner position p maps to
							// subtitle language p-1. For example, current subtitle index 1 selects
							// position 2. If the current subtitle is not in the list, the spinner
							// keeps its default selection.
							langArr.add(0, StringManager.getString(StringManager.ID.off));
							subSpinner.setAdapter(new SpinnerAdapter(getActivity(), R.layout.spinner_view,
									R.id.textView1, langArr, spinnerTextSize));
							subSpinner.setClickable(true);
							int index = ((MovieItem) movie).mSubtitleOptions.mLanguages.indexOf(movie.mCurrentSubLanguage);
							if (index != -1) {
								subSpinner.setSelection(index + 1);
							}

							// The subtitle listener is attached in a posted Runnable, after the
							// setSelection above has been applied during binding.
							subSpinner.post(new Runnable() {

								@Override
								public void run() {
									subSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

										@Override
										public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
											if (parent != null) {
												// Position 0 ("Off") clears the subtitle language.
												// Any other position stores the language one index
												// lower.
												if (position == 0) {
													movie.mCurrentSubLanguage = null;
												} else {

													movie.mCurrentSubLanguage = ((MovieItem) movie).mSubtitleOptions.mLanguages
															.get(position -1);
												}
											}
										}

										@Override
										public void onNothingSelected(AdapterView<?> parent) {

										}
									});
								}
							});
							// The listener is cleared before the selection is set, so binding does
							// not start a language-change request. audioItemSelectListener
							// attaches a new one afterwards.
							audSpinner.setOnItemSelectedListener(null);
							audSpinner.setClickable(true);
							if (audIndex != -1) {
								audSpinner.setSelection(audIndex);
							}

							audioItemSelectListener(audSpinner, movie, episode);

						}
						ArrayList<String> downOpts = new ArrayList<String>();
						downOpts.add(StringManager.getString(StringManager.ID.phone_memory));
						downOpts.add(StringManager.getString(StringManager.ID.sd_card));

						// Without external storage the location choice is shown but locked.
						// Position 0 is phone memory and position 1 is the SD card, the same values
						// as INTERNAL_DIRECTORY and EXTERNAL_DIRECTORY in mDownloadLocation.
						if (DownloadManager.checkExternal()) {
							// Once content has started downloading, its storage location is shown
							// locked and greyed.
							if (DownloadManager.hasContentStartedDownload(movie.mMovieId, ids.mChildId)) {
								downloadSpinner.setAdapter(new SpinnerAdapter(getActivity(),
										R.layout.disabled_spinner_view, R.id.textView1, downOpts, spinnerTextSize));
								downloadSpinner.setClickable(false);

								dlLocation.setTextColor(getActivity().getResources().getColor(R.color.disabled));

							} else {
								downloadSpinner.setAdapter(new SpinnerAdapter(getActivity(), R.layout.spinner_view,
										R.id.textView1, downOpts, spinnerTextSize));
								downloadSpinner.setClickable(true);
								dlLocation.setTextColor(getActivity().getResources().getColor(R.color.white));

							}

							// The selected position, 0 for phone memory or 1 for the SD card, is
							// stored on the movie or, for series, on the episode.
							downloadSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

								@Override
								public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
									if (parent != null) {
										if (movie instanceof MovieItem) {
											((MovieItem) movie).mPrefDownloadLocation = position;
										} else {
											episode.mPrefDownloadLocation = position;
										}
									}
								}

								@Override
								public void onNothingSelected(AdapterView<?> parent) {

								}
							});
						} else {
							dlLocation.setTextColor(getActivity().getResources().getColor(R.color.disabled));
							downloadSpinner.setAdapter(new SpinnerAdapter(getActivity(),
									R.layout.disabled_spinner_view, R.id.textView1, downOpts, spinnerTextSize));
							downloadSpinner.setClickable(false);
						}

						// The saved location is selected in both branches, so even the locked
						// spinner shows the stored choice.
						if (movie instanceof MovieItem) {
							downloadSpinner.setSelection(((MovieItem) movie).mPrefDownloadLocation);
						} else {
							downloadSpinner.setSelection(episode.mPrefDownloadLocation);
						}

						dlLocation.setText(StringManager.getString(StringManager.ID.download_location));
						dlLocation.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSize);
					}

					((TextView) view.findViewById(R.id.downloading_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
							downloadTextSize);
					((TextView) view.findViewById(R.id.paused_progress_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
							downloadTextSize);

					ImageView poster = (ImageView) view.findViewById(R.id.movie_poster);

					// Tagged with the position and cleared, so a recycled row does not show the
					// previous poster while the loader fetches this one.
					poster.setTag(position);
					poster.setImageBitmap(null);

					int width = (int) getActivity().getResources().getDimension(R.dimen.download_image_width);
					int height = (int) getActivity().getResources().getDimension(R.dimen.download_image_height);

					// The first row requests its poster with width and height -1 instead of the
					// dimension sizes.
					if (position == 0) {
						width = -1;
						height = -1;
					}

					ImageLoader.queueImageRequest(getActivity(), poster, null, position, movie.mThumbnailUrl,
							getCacheId(movie, movie.mThumbnailUrl), width, height);

					// Every control is reset to visible first, because recycled rows keep the
					// previous row's state. The branches below are checked in order: downloaded,
					// downloading, paused, queued, and otherwise not started. The first that
					// matches hides what does not apply.
					playButton.setVisibility(View.VISIBLE);
					pauseButton.setVisibility(View.VISIBLE);
					downloadButton.setVisibility(View.VISIBLE);
					deleteButton.setVisibility(View.VISIBLE);
					upButton.setVisibility(View.VISIBLE);
					downButton.setVisibility(View.VISIBLE);
					downloadProgress.setVisibility(View.VISIBLE);
					pausedProgress.setVisibility(View.GONE);
					upButton.setEnabled(true);
					downButton.setEnabled(true);
					// A finished download keeps only the play and delete buttons, and its storage
					// label is greyed on the larger layout.
					if (DownloadManager.isDownloaded(movie.mMovieId, ids.mChildId)) {
						pauseButton.setVisibility(View.INVISIBLE);
						upButton.setVisibility(View.GONE);
						downButton.setVisibility(View.GONE);
						downloadButton.setVisibility(View.GONE);
						downloadProgress.setVisibility(View.INVISIBLE);
						if (!isPhone) {
							dlLocation.setTextColor(getActivity().getResources().getColor(R.color.disabled));
						}
					} else if (DownloadManager.isDownloading(movie.mMovieId, ids.mChildId)) {

						// During download, the audio and storage pickers are locked on the larger
						// layout.
						if (!isPhone) {
							audio.setTextColor(getActivity().getResources().getColor(R.color.disabled));
							audSpinner.setClickable(false);
							dlLocation.setTextColor(getActivity().getResources().getColor(R.color.disabled));
							downloadSpinner.setClickable(false);

						}

						// Play stays hidden until UiUtils reports that the content can be played
						// while it is still downloading.
						if (!UiUtils.isMoviePlayReady(movie.mMovieId, ids.mChildId)) {
							playButton.setVisibility(View.INVISIBLE);
						}
						downloadButton.setVisibility(View.GONE);
						upButton.setVisibility(View.GONE);
						downButton.setVisibility(View.GONE);
						// The progress layer is cast to AnimationDrawable and started, so the bar
						// animates while the progress value comes from DownloadManager.
						LayerDrawable ld = (LayerDrawable) downloadProgress.getProgressDrawable();
						ld.findDrawableByLayerId(android.R.id.progress);
						((AnimationDrawable) ld.findDrawableByLayerId(android.R.id.progress)).start();
						downloadProgress.setProgress(DownloadManager.getProgressForMovie(movie.mMovieId, ids.mChildId));

						((TextView) view.findViewById(R.id.downloading_text))
								.setText(StringManager.getString(StringManager.ID.downloading));
					} else if (DownloadManager.isDownloadingPaused(movie.mMovieId, ids.mChildId)) {
						// Paused rows swap the downloading bar for the paused bar, which is filled
						// with the same progress value.
						pausedProgress.setVisibility(View.VISIBLE);
						ProgressBar paused_bar = (ProgressBar) view.findViewById(R.id.paused_bar);

						paused_bar.setProgress(DownloadManager.getProgressForMovie(movie.mMovieId, ids.mChildId));
						pausedText.setText(StringManager.getString(StringManager.ID.paused));

						playButton.setVisibility(View.GONE);
						upButton.setVisibility(View.GONE);

						// Only a paused row at position 0 with other downloads queued gets the
						// down button, which onClick turns into moveFirstDownload. Other paused
						// rows get neither up nor down.
						if (position == 0 && DownloadManager.areDownloadsQueued()) {
							downButton.setVisibility(View.VISIBLE);
							pauseButton.setVisibility(View.GONE);

						} else {
							pauseButton.setVisibility(View.INVISIBLE);
							downButton.setVisibility(View.GONE);
						}

						downloadProgress.setVisibility(View.INVISIBLE);
						downloadText.setText("");
					} else if (DownloadManager.isQueued(movie.mMovieId, ids.mChildId)) {
						pausedProgress.setVisibility(View.VISIBLE);
						ProgressBar paused_bar = (ProgressBar) view.findViewById(R.id.paused_bar);

						paused_bar.setProgress(DownloadManager.getProgressForMovie(movie.mMovieId, ids.mChildId));
						pausedText.setText(StringManager.getString(StringManager.ID.queued));

						playButton.setVisibility(View.GONE);
						pauseButton.setVisibility(View.GONE);
						downloadButton.setVisibility(View.GONE);
						deleteButton.setVisibility(View.VISIBLE);
						downloadProgress.setVisibility(View.INVISIBLE);
						downloadText.setText("");

						// Up is disabled for the first queued row while something is downloading,
						// and down is disabled for the last queued row.
						if (DownloadManager.isFirstInQueue(movie.mMovieId, ids.mChildId)
								&& DownloadManager.isDownloading()) {
							upButton.setEnabled(false);
						}
						if (DownloadManager.isLastInQueue(movie.mMovieId, ids.mChildId)) {
							downButton.setEnabled(false);
						}
					} else {
						// An item that is not started only offers the download button.
						playButton.setVisibility(View.INVISIBLE);
						pauseButton.setVisibility(View.INVISIBLE);
						deleteButton.setVisibility(View.INVISIBLE);
						upButton.setVisibility(View.GONE);
						downButton.setVisibility(View.GONE);
						downloadProgress.setVisibility(View.INVISIBLE);
					}

				}
			}

			return view;
		}

	}

	/**
	 * Ids of the item that the latest RetrieveDownloadInfo request concerns. It is set by the
	 * download button paths and the audio spinner listener, and read in onSuccess. Only one value
	 * is kept, so onSuccess always uses the most recent request's ids.
	 */
	OrderItem hackIdItem;

	@Override
	public void failedWithStatus(ApiRequest request, StatusLine status) {
		// Failures are passed to the activity's handlers only while the fragment is attached.
		if (getActivity() != null) {
			((PMMainActivity) getActivity()).handleNetworkStatusLineFailure(status);
		}
	}

	@Override
	public void failedWithException(ApiRequest request, Exception status) {
		if (getActivity() != null) {
			((PMMainActivity) getActivity()).handleNetworkExceptionFailure(status);
		}
	}

	@Override
	public void receivedResponse(ApiRequest request, ApiResponse data) {
		// Responses are acted on only when the code is not SUCCESS; successful responses need no
		// action here.
		if (data.mResponseCode != ServiceConstants.CallbackConstants.SUCCESS) {
			if (getActivity() != null) {
				((PMMainActivity) getActivity()).handleNetworkApiResponse(request, data);
			}
		}
	}

	@Override
	public void onWifiLost(boolean downloading) {
		// The list is always refreshed, but the error popup appears only if a download was running
		// when Wi-Fi dropped.
		if (getActivity() != null) {
			refresh();
			if (downloading) {
				PopupInfo info = new PopupInfo();
				info.mHeaderId = StringManager.ID.error;
				info.mBodyIds.add(StringManager.ID.wifi_lost);
				info.mNegativeId = StringManager.ID.ok;
				((PMMainActivity) getActivity()).gotoPopup(info, false, null, null, null);
			}
		}
	}

	@Override
	public void onDownloadError(int movieId, int videoId, String reason) {
		// Each error overload reports through the matching activity handler and then rebinds the
		// list.
		if (getActivity() != null) {
			((PMMainActivity) getActivity()).handleNetworkFailure(reason);
			refresh();
		}
	}

	@Override
	public void onDownloadError(int movieId, int videoId, Exception reason) {
		if (getActivity() != null) {
			((PMMainActivity) getActivity()).handleNetworkExceptionFailure(reason);
			refresh();
		}
	}

	@Override
	public void onDownloadError(int movieId, int videoId, ApiResponse reason, ApiRequest request) {
		if (getActivity() != null) {
			((PMMainActivity) getActivity()).handleNetworkApiResponse(request, reason);
			refresh();
		}
	}

	@Override
	public void onDownloadFinished(int movieId, int childId) {
		refresh();
	}

	@Override
	public void onDownloadLicense(int movieId, int childId) {
		acquiringLicense(movieId, childId);
	}

	@Override
	public void onDownloadUpdated(int movieId, int childId, String timeRemaining) {
		refreshDownloadProgress(movieId, childId, timeRemaining);
	}

	@Override
	public void onDownloadPaused(int movieId, int childId) {
		refresh();
	}

	@Override
	public void onDownloadResumed(int movieId, int videoId) {
		refresh();
	}

	@Override
	public void onDownloadStarted(int movieId, int videoId) {
		refresh();
	}
	
	@Override
	public void onPlaybackReady(int movieId,int childId){
		refresh();
	}
	
	@Override
	public void onSdCardAction(String action){
		refresh();
	}
	
	@Override
	public void onRefresh() {
		refresh();
	}

	/**
	 * Only rows currently on screen are searched. A row matches when its tag has the same movie id
	 * and either childId is -1 or the child ids are equal. The first match shows the license text
	 * and a full bar, and the loop stops there.
	 */
	private void acquiringLicense(final int movieId, final int childId) {
		if (getActivity() != null && DownloadManager.downloadList != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (getActivity() != null && !getActivity().isFinishing()) {
						ListView listView = (ListView) getView().findViewById(R.id.list_view);
						if (listView != null) {
							int count = listView.getChildCount();
							for (int i = 0; i < count; i++) {
								View child = listView.getChildAt(i);
								if (child != null) {
									OrderItem item = (OrderItem) child.getTag();
									if (item.mMovieId == movieId) {
										if (childId == -1 || childId == item.mChildId) {
											((TextView) child.findViewById(R.id.downloading_text))
													.setText(StringManager
															.getString(StringManager.ID.acquiring_license));
											ProgressBar dProgressBar = ((ProgressBar) child
													.findViewById(R.id.downloading_bar));
											int progress = 100;
											// The bar is set and redrawn only when its value
											// differs from 100, which avoids needless
											// invalidation.
											if (dProgressBar.getProgress() != progress) {
												dProgressBar.setProgress(progress);
												dProgressBar.invalidate();
											}
											break;
										}
									}
								}
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Safe to call from any thread, since the work is posted to the UI thread. It is skipped when
	 * the fragment is detached, the activity is finishing, or no adapter exists yet.
	 */
	private void refresh() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null && !getActivity().isFinishing()) {
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			});
		}
	}

	/**
	 * Finds a visible row the same way acquiringLicense does. It shows the text as "<downloading>
	 * - <timeRemaining>" and sets the bar to DownloadManager's progress for the callback's ids,
	 * redrawing only when the value changed.
	 */
	private void refreshDownloadProgress(final int movieId, final int childId, final String timeRemaining) {
		if (getActivity() != null && DownloadManager.downloadList != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (getActivity() != null && !getActivity().isFinishing()) {
						ListView listView = (ListView) getView().findViewById(R.id.list_view);
						if (listView != null) {
							int count = listView.getChildCount();
							for (int i = 0; i < count; i++) {
								View child = listView.getChildAt(i);
								if (child != null) {
									OrderItem item = (OrderItem) child.getTag();
									if (item.mMovieId == movieId) {
										if (childId == -1 || childId == item.mChildId) {
											((TextView) child.findViewById(R.id.downloading_text))
													.setText(StringManager.getString(StringManager.ID.downloading)
															+ " - " + timeRemaining);
											ProgressBar dProgressBar = ((ProgressBar) child
													.findViewById(R.id.downloading_bar));
											int progress = DownloadManager.getProgressForMovie(movieId, childId);
											if (dProgressBar.getProgress() != progress) {
												dProgressBar.setProgress(progress);
												dProgressBar.invalidate();
											}
											break;
										}
									}
								}
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Result of a RetrieveDownloadInfo request, handled on the UI thread. Both video and track
	 * details are required; without them a content-not-found popup appears. The item is found
	 * through hackIdItem, not through the details.
	 */
	@Override
	public void onSuccess(final ProductDetails details, final int episode) {
		if (getActivity() == null) return;
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (getActivity() == null) return;
				((PMMainActivity) getActivity()).hideLoadingOverlay();

				if (details.video != null && details.track != null) {
					BaseItem movieItem = null;

					movieItem = DataManager.getMovieItem(hackIdItem.mMovieId, hackIdItem.mChildId);

					// The total is the video bytes, plus the first audio track matching the
					// current audio language, plus every subtitle track. For example, 900,000,000
					// + 60,000,000 + 2 × 100,000 = 960,200,000 bytes, which the popup shows as
					// 915.
					long totalSize = 0;
					totalSize += details.video.mTotalBytes; // Video
					int childId = -1;
					String language = movieItem.mCurrentAudioLanguage;
					if (!(movieItem instanceof MovieItem)) {
						childId = ((SeriesItem) movieItem).mEpisodes.get(episode).mAudioOptions.mChildProductId;
					}
					for (int i = 0; i < details.audio.size(); i++) {
						if (details.audio.get(i).mLanguage.equals(language)) {
							totalSize += details.audio.get(i).mTotalBytes;
							break;
						}
					}

					for (int i = 0; i < details.subtitles.size(); i++) {
						totalSize += details.subtitles.get(i).mTotalBytes;
					}

					// Spinner-triggered requests never reach the download prompt. A language
					// change goes to languageChange when the language is not yet downloaded and
					// the download has started. Otherwise the language is stored, cached and
					// applied to the download pack.
					if (!downloadPrompt) {
						if (!DownloadManager.checkIfLanguageDownloaded(movieItem, episode, language)
								&& DownloadManager.hasStartedDownloading(movieItem.mMovieId, childId)) {
							languageChange(movieItem, episode, details);
							return;
						} else {
							movieItem.mCurrentAudioLanguage = language;
							DataManager.cacheMovieList(getActivity());
							DownloadManager.updateDownloadPackLanguage(movieItem, episode, details);
							return;
						}
					}

					// Paused or queued items start again without a prompt. Other items first show
					// a confirmation with the size in MiB. The body variant, and whether one or
					// two language entries are listed, depends on whether a subtitle language is
					// set.
					if (!DownloadManager.isDownloadingPaused(movieItem.mMovieId, childId)
							&& !DownloadManager.isQueued(movieItem.mMovieId, childId)) {
						String download_title = StringManager.getString(ID.download_movie_title);
						String.format(download_title, movieItem.mTitle);

						String download_prep = StringManager.getString(ID.download_movie_just_audio);

						String.format(download_prep, movieItem.mTitle, totalSize / 1048576L,
								StringManager.getTranslationForLanguage(movieItem.mCurrentAudioLanguage, getActivity()));

						PopupInfo info = new PopupInfo();
						info.mHeaderId = ID.download_movie_title;
						info.mHeaderPart = movieItem.mTitle;

						if (movieItem.mCurrentSubLanguage != null) {
							info.mBodyIds.add(ID.download_movie_audio_sub);
						} else {
							info.mBodyIds.add(ID.download_movie_just_audio);
						}
						info.mBodyParts.add(movieItem.mTitle);
						info.mBodyParts.add(totalSize / 1048576L + "");
						if (movieItem.mCurrentSubLanguage != null) {
							info.mLanguage.add(movieItem.mCurrentAudioLanguage);
							info.mLanguage.add(movieItem.mCurrentSubLanguage);
						} else {
							info.mLanguage.add(movieItem.mCurrentAudioLanguage);
						}
						info.mNegativeId = ID.cancel;
						info.mPositiveId = ID.download;

						final BaseItem fMovieItem = movieItem;
						((PMMainActivity) getActivity()).gotoPopup(info, false, null, null, new OnPopupClickListener() {

							@Override
							public void onClick(View v) {
								startDownload(fMovieItem, episode, details);
							}
						});

					} else {
						startDownload(movieItem, episode, details);
					}
				} else {
					PopupInfo info = new PopupInfo();
					info.mHeaderId = StringManager.ID.content_not_found;
					info.mBodyIds.add(StringManager.ID.movie_unavailable);
					info.mPositiveId = StringManager.ID.ok;
					((PMMainActivity) getActivity()).gotoPopup(info, false, null, null, null);
				}
			}
		});
	}

	/**
	 * The listener is attached in a posted Runnable, after any pending selection change on the
	 * spinner. A selection records the item ids, the index of the current audio language as
	 * oldLanguage, and the chosen position as newLanguage. It then requests download info with
	 * downloadPrompt false, so onSuccess treats the result as a language change.
	 */
	private void audioItemSelectListener(final Spinner spinner, final BaseItem movieItem, final EpisodeItem episode) {
		spinner.post(new Runnable() {

			@Override
			public void run() {
				spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
						if (parent != null) {

							hackIdItem = new OrderItem();
							hackIdItem.mMovieId = movieItem.mMovieId;
							// The child id stays -1 for movies. For episodes it is set only when
							// the current language is found in the episode's list, and oldLanguage
							// keeps its previous value when no language matches.
							hackIdItem.mChildId = -1;
							if (movieItem instanceof MovieItem) {
								for (int i = 0; i < ((MovieItem) movieItem).mAudioOptions.mLanguages.size(); i++) {
									if (((MovieItem) movieItem).mAudioOptions.mLanguages.get(i).equals(
											movieItem.mCurrentAudioLanguage)) {
										oldLanguage = i;
										break;
									}
								}
							} else {
								for (int i = 0; i < episode.mAudioOptions.mLanguages.size(); i++) {
									if (episode.mAudioOptions.mLanguages.get(i).equals(
											movieItem.mCurrentAudioLanguage)) {
										oldLanguage = i;
										hackIdItem.mChildId = episode.mAudioOptions.mChildProductId;
										break;
									}
								}
							}
							newLanguage = position;
							currentSpinner = (Spinner) parent;
							((PMMainActivity) getActivity()).showLoadingOverlay();
							downloadPrompt = false;

							new RetrieveDownloadInfo().execute(getActivity(), movieItem,
									DownloadManagerFragment.this, DownloadManagerFragment.this);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
			}
		});
	}

	/**
	 * Hands the item to the download queue. Success rebinds the list, and a Wi-Fi failure shows a
	 * connect popup while the fragment is attached. Any other result code gets no handling here.
	 */
	private void startDownload(final BaseItem movieItem, final int episode, final ProductDetails details) {
		int downloadResp = DownloadManager.startQueueDownload(((PMMainActivity) getActivity()), movieItem, episode,
				details);
		if (downloadResp == DownloadManager.DOWNLOAD_SUCCESS) {
			refresh();
		} else if (downloadResp == DownloadManager.DOWNLOAD_FAIL_WIFI) {
			if (getActivity() != null) {
				PopupInfo info = new PopupInfo();
				info.mHeaderId = StringManager.ID.error;
				info.mNegativeId = StringManager.ID.ok;
				info.mBodyIds.add(StringManager.ID.please_connect);
				info.mBodyParts.add(movieItem.mTitle);
				((PMMainActivity) getActivity()).gotoPopup(info, false, null, null, null);
			}
		}
	}

}
