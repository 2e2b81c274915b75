/*
 * Builds a borderless, titleless popup dialog whose header, body and one or two button labels come
 * from a serialized PopupInfo in the fragment arguments, resolved through StringManager and filled
 * in with String.format. onCreateView reads the arguments, assembles the text, picks a one- or
 * two-button layout and, when asked, shows two check boxes that set the download location of a
 * movie or series episode fetched from DataManager. The click and dismiss listeners live in static
 * fields, so every instance shares them until resetListeners clears them. onDestroy fires the
 * dismiss listener and casts the host to PMMainActivity to reset its popup id, so the dialog must
 * be hosted by that activity.
 */
package com.ralvora.privilege3.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ralvora.privilege3.DataManager;
import com.ralvora.privilege3.PMMainActivity;
import com.ralvora.privilege3.PopupInfo;
import com.ralvora.privilege3.R;
import com.ralvora.privilege3.StringManager;
import com.ralvora.privilege3.download.DownloadManager;
import com.ralvora.privilege3.fragments.listeners.OnDismissedListener;
import com.ralvora.privilege3.fragments.listeners.OnPopupClickListener;
import com.ralvora.privilege3.network.data.BaseItem;
import com.ralvora.privilege3.network.data.MovieItem;
import com.ralvora.privilege3.network.data.SeriesItem;

public class PopupFragment extends DialogFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	public static final String FRAGMENT_ID = "PM.popup_id";

	public static final String SERIALIZABLE_EXTRA_INFO = "PM.serializable_extra_info";
	public static final String BOOLEAN_EXTRA_CHECKBOX = "PM.boolean_extra_checkbox";
	public static final String BOOLEAN_EXTRA_DISMISSABLE = "PM.boolean_extra_dismissable";
	public static final String INT_EXTRA_MOVIE_ID = "PM.int_extra_movie_id";
	public static final String INT_EXTRA_CHILD_ID = "PM.int_extra_child_id";

	public static final int LOGOUT_POPUP = 1;

	private View view = null;

	private boolean checkBox;
	private boolean dismissable;
	private BaseItem movieItem;
	private int childId;

	/**
	 * Static, so a setter called on any instance replaces the callback for all instances, and it
	 * outlives the fragment until resetListeners runs.
	 */
	private static OnPopupClickListener negativeListener;
	private static OnPopupClickListener positiveListener;
	private static OnDismissedListener dismissedListener;
	private String negativeButton;
	private String positiveButton;

	/**
	 * Set by onCheckedChanged just before it toggles the opposite check box, so the nested
	 * callback that toggle causes can be skipped.
	 */
	boolean loopStopper = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The arguments must exist and hold a PopupInfo, because info is dereferenced below
		// without a null check.
		PopupInfo info = (PopupInfo) getArguments().getSerializable(SERIALIZABLE_EXTRA_INFO);
		checkBox = getArguments().getBoolean(BOOLEAN_EXTRA_CHECKBOX);
		// Missing flags default to no check boxes and a dismissable background.
		dismissable = getArguments().getBoolean(BOOLEAN_EXTRA_DISMISSABLE, true);
		// -1 means no movie, which leaves movieItem null and the check-box section below hidden.
		int movieId = getArguments().getInt(INT_EXTRA_MOVIE_ID, -1);
		childId = getArguments().getInt(INT_EXTRA_CHILD_ID, -1);
		if (movieId != -1) {
			movieItem = DataManager.getMovieItem(movieId, childId);
		}

		// COUNT_ALWAYS_LAST marks "no button", which leaves the label null and drives the layout
		// choice below.
		if (info.mNegativeId != StringManager.ID.COUNT_ALWAYS_LAST)
			negativeButton = StringManager.getString(info.mNegativeId);

		if (info.mPositiveId != StringManager.ID.COUNT_ALWAYS_LAST) {
			positiveButton = StringManager.getString(info.mPositiveId);

			if (info.mPositivePart != null)
				positiveButton = String.format(positiveButton, info.mPositivePart);
		}
		String header = StringManager.getString(info.mHeaderId);
		// A non-empty header string is used as a format template for mHeaderPart. If the header
		// string is empty, the part becomes the whole header, e.g. "" with part "Logout" gives
		// "Logout".
		if (info.mHeaderPart != null && header.length() > 0)
			header = String.format(header, info.mHeaderPart);
		else if (info.mHeaderPart != null) {
			header = info.mHeaderPart;
		}

		header = header.replace("*", "");

		String body = "";
		// The plain mBody is used alone only when there are no body ids. Otherwise the id strings
		// are joined with single spaces and trimmed, and mBody is appended after formatting.
		if (info.mBody != null && info.mBodyIds.size() == 0) {
			body = info.mBody;
		} else {

			// Without languages, up to five parts fill the template. With zero parts or more than
			// five, the joined text is left unformatted. With one part a format error is swallowed
			// and the unformatted text is kept, while with two to five parts an error propagates.
			if (info.mLanguage.size() == 0) {
				for (int index = 0; index < info.mBodyIds.size(); index++) {
					body += StringManager.getString(info.mBodyIds.get(index)) + " ";
				}

				body = body.trim();

				if (info.mBodyParts.size() == 1) {
					try {
						body = String.format(body, info.mBodyParts.get(0));
					} catch (Exception e) {
					}
				} else if (info.mBodyParts.size() == 2)
					body = String.format(body, info.mBodyParts.get(0), info.mBodyParts.get(1));
				else if (info.mBodyParts.size() == 3)
					body = String.format(body, info.mBodyParts.get(0), info.mBodyParts.get(1), info.mBodyParts.get(2));
				else if (info.mBodyParts.size() == 4)
					body = String.format(body, info.mBodyParts.get(0), info.mBodyParts.get(1), info.mBodyParts.get(2), info.mBodyParts.get(3));
				else if (info.mBodyParts.size() == 5)
					body = String.format(body, info.mBodyParts.get(0), info.mBodyParts.get(1), info.mBodyParts.get(2), info.mBodyParts.get(3), info.mBodyParts.get(4));

				// Appended after formatting and with no separator, so any % in mBody is never read
				// as a format specifier.
				if (info.mBody != null)
					body += info.mBody;
			} else {
				// Translated language names are passed after the body parts, so their placeholders
				// must come last in the template. For example, parts ["X"] and one language give
				// the arguments {"X", language}.
				for (int index = 0; index < info.mBodyIds.size(); index++) {
					body += StringManager.getString(info.mBodyIds.get(index)) + " ";
				}

				body = body.trim();

				String language = null;
				String language2 = null;
				// Only one or two languages are translated. For any other count both stay null and
				// the one-language branch runs with a null argument.
				if (info.mLanguage.size() == 1) {
					language = StringManager.getTranslationForLanguage(info.mLanguage.get(0), getActivity());
				} else if (info.mLanguage.size() == 2) {
					language = StringManager.getTranslationForLanguage(info.mLanguage.get(0), getActivity());
					language2 = StringManager.getTranslationForLanguage(info.mLanguage.get(1), getActivity());
				}

				if (language2 == null) {
					if (info.mBodyParts.size() == 0)
						body = String.format(body, (Object[]) new String[] { language });
					else if (info.mBodyParts.size() == 1)
						body = String.format(body, (Object[]) new String[] { info.mBodyParts.get(0), language });
					else if (info.mBodyParts.size() == 2)
						body = String.format(body, (Object[]) new String[] { info.mBodyParts.get(0), info.mBodyParts.get(1), language });
					else if (info.mBodyParts.size() == 3)
						body = String.format(body, (Object[]) new String[] { info.mBodyParts.get(0), info.mBodyParts.get(1), info.mBodyParts.get(2),
								language });
					else if (info.mBodyParts.size() == 4)
						body = String.format(body, (Object[]) new String[] { info.mBodyParts.get(0), info.mBodyParts.get(1), info.mBodyParts.get(2),
								info.mBodyParts.get(3), language });
					else if (info.mBodyParts.size() == 5)
						body = String.format(body, (Object[]) new String[] { info.mBodyParts.get(0), info.mBodyParts.get(1), info.mBodyParts.get(2),
								info.mBodyParts.get(3), info.mBodyParts.get(4), language });
				}

				else {
					if (info.mBodyParts.size() == 0)
						body = String.format(body, (Object[]) new String[] { language, language2 });
					else if (info.mBodyParts.size() == 1)
						body = String.format(body, (Object[]) new String[] { info.mBodyParts.get(0), language, language2 });
					else if (info.mBodyParts.size() == 2)
						body = String.format(body, (Object[]) new String[] { info.mBodyParts.get(0), info.mBodyParts.get(1), language, language2 });
					else if (info.mBodyParts.size() == 3)
						body = String.format(body, (Object[]) new String[] { info.mBodyParts.get(0), info.mBodyParts.get(1), info.mBodyParts.get(2),
								language, language2 });
					else if (info.mBodyParts.size() == 4)
						body = String.format(body,
								(Object[]) new String[] { info.mBodyParts.get(0), info.mBodyParts.get(1), info.mBodyParts.get(2), info.mBodyParts.get(3),
										language, language2 });
					else if (info.mBodyParts.size() == 5)
						body = String.format(
								body,
								(Object[]) new String[] { info.mBodyParts.get(0), info.mBodyParts.get(1), info.mBodyParts.get(2), info.mBodyParts.get(3),
										info.mBodyParts.get(4), language, language2 });
				}

				if (info.mBody != null)
					body += info.mBody;
			}
		}

		// Without a negative label, the single layout is used for the positive button. With only a
		// negative label, the single layout's button gets the negative id, so the lookups below
		// and onClick treat it as the negative button. With both labels, the two-button layout is
		// used.
		if (negativeButton == null)
			view = inflater.inflate(R.layout.single_popup_dialog, null);
		else if (positiveButton == null) {
			view = inflater.inflate(R.layout.single_popup_dialog, null);
			view.findViewById(R.id.popup_positive_text).setId(R.id.popup_negative_text);
		} else
			view = inflater.inflate(R.layout.popup_dialog, null);

		view.setOnClickListener(this);
		// popup_fg matches no case in onClick, so taps on it do nothing, while the root view
		// dismisses only if its id is popup_bg.
		view.findViewById(R.id.popup_fg).setOnClickListener(this);

		TextView headerTextView = (TextView) view.findViewById(R.id.popup_title_text);
		headerTextView.setText(header);

		TextView bodyTextView = (TextView) view.findViewById(R.id.popup_content_text);
		bodyTextView.setText(body);

		if (negativeButton != null) {
			TextView negativeTextView = (TextView) view.findViewById(R.id.popup_negative_text);
			negativeTextView.setText(negativeButton);
			view.findViewById(R.id.popup_negative_text).setOnClickListener(this);
		}

		if (positiveButton != null) {
			TextView positiveTextView = (TextView) view.findViewById(R.id.popup_positive_text);
			positiveTextView.setText(positiveButton);
			view.findViewById(R.id.popup_positive_text).setOnClickListener(this);
		}

		// The location choice appears only when the caller asked for it, DownloadManager reports
		// external storage, and the movie id resolved to an item.
		if (checkBox && DownloadManager.checkExternal() && movieItem != null) {

			view.findViewById(R.id.sd_checkbox_holder).setVisibility(View.VISIBLE);
			TextView sdCardText = (TextView) view.findViewById(R.id.sdcard_text);
			sdCardText.setText(StringManager.getString(StringManager.ID.download_to_sd_card));

			view.findViewById(R.id.internal_checkbox_holder).setVisibility(View.VISIBLE);
			TextView internalText = (TextView) view.findViewById(R.id.internal_text);
			internalText.setText(StringManager.getString(StringManager.ID.download_to_device));

			CheckBox externalCheckBox = (CheckBox) view.findViewById(R.id.sdcard_check_box);
			CheckBox internalCheckBox = (CheckBox) view.findViewById(R.id.internal_check_box);

			// download location: 1 = SD card, 0 = device
			if (movieItem instanceof MovieItem) {
				// A stored location equal to neither constant leaves both boxes unchecked.
				externalCheckBox.setChecked(((MovieItem) movieItem).mPrefDownloadLocation == DownloadManager.EXTERNAL_DIRECTORY);
				internalCheckBox.setChecked(((MovieItem) movieItem).mPrefDownloadLocation == DownloadManager.INTERNAL_DIRECTORY);
			} else {
				// Any item that is not a MovieItem is cast to SeriesItem, and the episode whose
				// child product id equals childId supplies the state. If none matches, both boxes
				// keep their layout defaults.
				SeriesItem series = (SeriesItem) movieItem;
				for (int index = 0; index < series.mEpisodes.size(); index++)
					if (series.mEpisodes.get(index).mAudioOptions.mChildProductId == childId) {
						externalCheckBox.setChecked(series.mEpisodes.get(index).mPrefDownloadLocation == DownloadManager.EXTERNAL_DIRECTORY);
						internalCheckBox.setChecked(series.mEpisodes.get(index).mPrefDownloadLocation == DownloadManager.INTERNAL_DIRECTORY);
						break;
					}
			}

			// Listeners are attached only after the initial setChecked calls, so showing the
			// stored state never writes a preference back.
			externalCheckBox.setOnCheckedChangeListener(this);
			internalCheckBox.setOnCheckedChangeListener(this);
		}

		return view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// requestFeature must run before the dialog gets content, which happens only after
		// onCreateView returns the view.
		Dialog dialog = new Dialog(getActivity(), R.style.dialog_no_border);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}

	public void setNegativeListener(OnPopupClickListener listener) {
		negativeListener = listener;
	}

	public void setPositiveListener(OnPopupClickListener listener) {
		positiveListener = listener;
	}

	public void setDismissedListener(OnDismissedListener listener) {
		dismissedListener = listener;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.popup_bg:
			// Background taps close the popup through the activity's back handling, and only when
			// the dismissable argument was true or absent.
			if (getActivity() != null && dismissable)
				getActivity().onBackPressed();
			break;
		case R.id.popup_negative_text:
			// Back is pressed before the listener runs, so the listener fires after the close was
			// requested. The label check keeps a hidden or unset button from acting.
			if (negativeButton != null) {
				if (getActivity() != null)
					getActivity().onBackPressed();
				if (negativeListener != null)
					negativeListener.onClick(v);
			}
			break;

		case R.id.popup_positive_text:
			if (positiveButton != null) {
				if (getActivity() != null)
					getActivity().onBackPressed();
				if (positiveListener != null)
					positiveListener.onClick(v);
			}
			break;
		}
	}

	@Override
	public void onDestroy() {
		// The dismiss listener fires on every destroy, whichever way the popup was closed.
		if (dismissedListener != null)
			dismissedListener.onDismissed();
		((PMMainActivity) getActivity()).resetPopupId();
		super.onDestroy();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// skip the callback caused by toggling the other check box below
		if (loopStopper) {
			loopStopper = false;
			return;
		}

		// Example: the user checks SD, the preference becomes EXTERNAL_DIRECTORY and the internal
		// box is unchecked. The nested callback sees the flag, clears it and returns without
		// writing the preference again.
		loopStopper = true;

		if (movieItem instanceof MovieItem) {
			if (buttonView.getId() == R.id.sdcard_check_box) {
				((MovieItem) movieItem).mPrefDownloadLocation = isChecked ? DownloadManager.EXTERNAL_DIRECTORY : DownloadManager.INTERNAL_DIRECTORY;
				((CheckBox) view.findViewById(R.id.internal_check_box)).setChecked(!isChecked);
			} else if (buttonView.getId() == R.id.internal_check_box) {
				// internal
				((MovieItem) movieItem).mPrefDownloadLocation = isChecked ? DownloadManager.INTERNAL_DIRECTORY : DownloadManager.EXTERNAL_DIRECTORY;
				((CheckBox) view.findViewById(R.id.sdcard_check_box)).setChecked(!isChecked);
			}

		} else {
			// Uses the same episode lookup as onCreateView. If no episode matches childId, nothing
			// is written and the opposite box is not changed.
			SeriesItem series = (SeriesItem) movieItem;

			for (int index = 0; index < series.mEpisodes.size(); index++) {
				if (series.mEpisodes.get(index).mAudioOptions.mChildProductId == childId) {
					if (buttonView.getId() == R.id.sdcard_check_box) {
						series.mEpisodes.get(index).mPrefDownloadLocation = isChecked ? DownloadManager.EXTERNAL_DIRECTORY : DownloadManager.INTERNAL_DIRECTORY;
						((CheckBox) view.findViewById(R.id.internal_check_box)).setChecked(!isChecked);
					} else if (buttonView.getId() == R.id.internal_check_box) {
						// internal
						series.mEpisodes.get(index).mPrefDownloadLocation = isChecked ? DownloadManager.INTERNAL_DIRECTORY : DownloadManager.EXTERNAL_DIRECTORY;
						((CheckBox) view.findViewById(R.id.sdcard_check_box)).setChecked(!isChecked);

					}
					break;
				}
			}
		}
		// When the other box was already in that state no second call came to clear the flag.
		loopStopper = false;
	}

	/**
	 * Clears the shared static callbacks so that a later popup does not fire listeners registered
	 * for an earlier one.
	 */
	public static void resetListeners() {
		negativeListener = null;
		positiveListener = null;
		dismissedListener = null;
	}

}
