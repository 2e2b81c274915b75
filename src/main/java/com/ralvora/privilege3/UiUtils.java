/*
 * Sets which controls of a movie row, a series row or a movie details view are shown and enabled,
 * based on the title's download state in DownloadManager. Each setup method first resets its
 * controls to a default, then takes the first matching state in a fixed order: downloading,
 * downloaded, paused, queued, otherwise not yet downloaded. The isMoviePlayReady overloads decide
 * whether a downloading title is far enough along to play. Label text in the row setups is set
 * through view.post, so it is applied later from the view's message queue. Exceptions inside the
 * try blocks are printed and swallowed.
 */
package com.ralvora.privilege3;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvora.privilege3.download.DownloadItem;
import com.ralvora.privilege3.download.DownloadManager;
import com.ralvora.privilege3.download.DownloadPack;
import com.ralvora.privilege3.network.data.MovieItem;
import com.ralvora.privilege3.network.data.SeriesItem;

public class UiUtils {

    /**
     * Fills one movie list row. The position is stored as a tag on every clickable, so whichever
     * one ends up visible carries the row's index. If any lookup or cast fails, the catch prints
     * the trace and the row keeps whatever was set up to that point.
     */
    public static void setupButtonRights(View rowView, MovieItem movie, int position) {
        try {
            View playDownloadClickable = rowView.findViewById(R.id.progressive_play_clickable);
            View moveToFrontClickable = rowView.findViewById(R.id.move_to_front_clickable);
            View playClickable = rowView.findViewById(R.id.play_clickable);
            View downloadClickable = rowView.findViewById(R.id.download_clickable);

            View playButton = rowView.findViewById(R.id.play_button);
            View pauseButton = rowView.findViewById(R.id.pause_button);
            View downloadImage = rowView.findViewById(R.id.download_image);

            // Enabled flags and visibility are reset before the state checks because only the
            // queued branch disables controls and each branch shows just its own; without the
            // reset, state left by an earlier call on the same row view would remain.
            downloadImage.setEnabled(true);
            downloadClickable.setEnabled(true);
            moveToFrontClickable.setEnabled(true);

            playDownloadClickable.setTag(position);
            moveToFrontClickable.setTag(position);
            playClickable.setTag(position);
            downloadClickable.setTag(position);

            playDownloadClickable.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.GONE);
            moveToFrontClickable.setVisibility(View.GONE);
            playClickable.setVisibility(View.GONE);
            downloadClickable.setVisibility(View.GONE);

            // Read before the branches because the downloaded branch looks up playback time by the
            // child product id of the movie's audio options, not by the movie id.
            final int childProductId = movie.mAudioOptions.mChildProductId;
            final TextView tv = (TextView) rowView.findViewById(R.id.episode_text);
            tv.setText("");

            // Checks run in this order and stop at the first hit, so a title reported as both
            // downloading and queued shows as downloading.
            if (DownloadManager.isDownloading(movie.mMovieId)) {
                // While downloading, the play icon appears once isMoviePlayReady passes, otherwise
                // the pause icon; either way the progressive play control is shown.
                if (UiUtils.isMoviePlayReady(movie.mMovieId)) {
                    playButton.setVisibility(View.VISIBLE);
                } else
                    pauseButton.setVisibility(View.VISIBLE);
                playDownloadClickable.setVisibility(View.VISIBLE);
                final ProgressBar downloadingBar = (ProgressBar) rowView.findViewById(R.id.downloading_bar);
                // Assumes the bar's progress drawable is a LayerDrawable whose progress layer is
                // an AnimationDrawable; if not, the ClassCastException lands in the catch and
                // neither the progress value nor the downloading label is set.
                LayerDrawable progressBarLayers = (LayerDrawable) downloadingBar.getProgressDrawable();
                AnimationDrawable downloadLoading = (AnimationDrawable) progressBarLayers.findDrawableByLayerId(android.R.id.progress);
                downloadLoading.start();
                downloadingBar.setProgress(DownloadManager.getProgressForMovie(movie.mMovieId));
                final View view = rowView;

                // The label is set in a posted Runnable, so it runs after this method returns, on
                // the view's handler.
                view.post(new Runnable() {
                    public void run() {
                        TextView downloadingText = ((TextView) view.findViewById(R.id.downloading_text));
                        downloadingText.setText(StringManager.getString(StringManager.ID.downloading));
                    }
                });
            } else if (DownloadManager.isDownloaded(movie.mMovieId)) {
                // The stored playback time for this child product becomes the row's progress text.
                final String movieProgress = ContentPositionTracker.getItemTime(childProductId, rowView.getContext());
                final View view = rowView;
                view.post(new Runnable() {
                    public void run() {
                        ((TextView) view.findViewById(R.id.progress_text)).setText(movieProgress);
                    }
                });
                playClickable.setVisibility(View.VISIBLE);

            } else if (DownloadManager.isDownloadingPaused(movie.mMovieId)) {
                moveToFrontClickable.setVisibility(View.VISIBLE);
                ProgressBar resumeBar = (ProgressBar) rowView.findViewById(R.id.resume_bar);
                resumeBar.setProgress(DownloadManager.getProgressForMovie(movie.mMovieId));
                View view = rowView;
                view.post(new Runnable() {
                    public void run() {
                        TextView pausedText = ((TextView) view.findViewById(R.id.paused_text));
                        pausedText.setText(StringManager.getString(StringManager.ID.paused));
                    }
                });
            } else if (DownloadManager.isQueued(movie.mMovieId)) {
                // A queued row shows the move-to-front control and its bar but disabled, and greys
                // out the download image, so progress is visible while the controls stay inactive.
                downloadImage.setEnabled(false);
                moveToFrontClickable.setEnabled(false);
                moveToFrontClickable.setVisibility(View.VISIBLE);
                ProgressBar resumeBar = (ProgressBar) rowView.findViewById(R.id.resume_bar);
                resumeBar.setProgress(DownloadManager.getProgressForMovie(movie.mMovieId));
                View view = rowView;
                view.post(new Runnable() {
                    public void run() {
                        TextView pausedText = ((TextView) view.findViewById(R.id.paused_text));
                        pausedText.setText(StringManager.getString(StringManager.ID.queued));
                    }
                });
            } else {
                // No download state: only the download control is visible.
                downloadClickable.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Series version of the row setup. The episode index and its child product id are computed
     * before the try, so a failure there, such as an empty episode list, propagates to the caller
     * instead of being swallowed. Every DownloadManager check uses the series id together with
     * that episode's child product id, so the row reflects the current episode only.
     */
    public static void setupSeriesButtonRights(View rowView, SeriesItem series, int position) {
        final int episode = ContentPositionTracker.getCurrentSeriesEpisode(series.mMovieId, series.mEpisodes.size(), rowView.getContext());
        final int childProductId = series.mEpisodes.get(episode).mAudioOptions.mChildProductId;
        try {
            View playDownloadClickable = rowView.findViewById(R.id.progressive_play_clickable);
            View playButton = rowView.findViewById(R.id.play_button);
            View pauseButton = rowView.findViewById(R.id.pause_button);
            View moveToFrontClickable = rowView.findViewById(R.id.move_to_front_clickable);
            View playClickable = rowView.findViewById(R.id.play_clickable);
            View downloadClickable = rowView.findViewById(R.id.download_clickable);
            View downloadImage = rowView.findViewById(R.id.download_image);

            downloadImage.setEnabled(true);
            moveToFrontClickable.setEnabled(true);

            playDownloadClickable.setTag(position);
            moveToFrontClickable.setTag(position);
            playClickable.setTag(position);
            downloadClickable.setTag(position);

            playDownloadClickable.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.GONE);
            moveToFrontClickable.setVisibility(View.GONE);
            playClickable.setVisibility(View.GONE);
            downloadClickable.setVisibility(View.GONE);
            ((TextView) rowView.findViewById(R.id.episode_text)).setText("");

            // Same branches as setupButtonRights, except the downloaded branch shows the episode
            // number instead of a saved playback time.
            if (DownloadManager.isDownloading(series.mMovieId, childProductId)) {
                if (UiUtils.isMoviePlayReady(series.mMovieId, childProductId)) {
                    playButton.setVisibility(View.VISIBLE);
                } else
                    pauseButton.setVisibility(View.VISIBLE);
                playDownloadClickable.setVisibility(View.VISIBLE);
                ProgressBar downloadingBar = (ProgressBar) rowView.findViewById(R.id.downloading_bar);
                LayerDrawable progressBarLayers = (LayerDrawable) downloadingBar.getProgressDrawable();
                AnimationDrawable downloadLoading = (AnimationDrawable) progressBarLayers.findDrawableByLayerId(android.R.id.progress);
                downloadLoading.start();
                downloadingBar.setProgress(DownloadManager.getProgressForMovie(series.mMovieId, childProductId));
                final View view = rowView;
                view.post(new Runnable() {
                    public void run() {
                        TextView downloadingText = ((TextView) view.findViewById(R.id.downloading_text));
                        downloadingText.setText(StringManager.getString(StringManager.ID.downloading));
                    }
                });
            } else if (DownloadManager.isDownloaded(series.mMovieId, childProductId)) {
                final View view = rowView;
                view.post(new Runnable() {
                    public void run() {
                        TextView progressText = ((TextView) view.findViewById(R.id.progress_text));
                        // episode is zero-based, so the label adds one: index 0 displays as
                        // episode 1.
                        progressText.setText(StringManager.formatString(StringManager.ID.episode, (episode + 1) + ""));
                    }
                });
                playClickable.setVisibility(View.VISIBLE);
            } else if (DownloadManager.isDownloadingPaused(series.mMovieId, childProductId)) {
                moveToFrontClickable.setVisibility(View.VISIBLE);
                ProgressBar resumeBar = (ProgressBar) rowView.findViewById(R.id.resume_bar);
                resumeBar.setProgress(DownloadManager.getProgressForMovie(series.mMovieId, childProductId));
                View view = rowView;
                view.post(new Runnable() {
                    public void run() {
                        TextView pausedText = ((TextView) view.findViewById(R.id.paused_text));
                        pausedText.setText(StringManager.getString(StringManager.ID.paused));
                    }
                });
            } else if (DownloadManager.isQueued(series.mMovieId, childProductId)) {
                downloadImage.setEnabled(false);
                moveToFrontClickable.setEnabled(false);
                moveToFrontClickable.setVisibility(View.VISIBLE);
                ProgressBar resumeBar = (ProgressBar) rowView.findViewById(R.id.resume_bar);
                resumeBar.setProgress(DownloadManager.getProgressForMovie(series.mMovieId, childProductId));
                View view = rowView;
                view.post(new Runnable() {
                    public void run() {
                        TextView pausedText = ((TextView) view.findViewById(R.id.paused_text));
                        pausedText.setText(StringManager.getString(StringManager.ID.queued));
                    }
                });
            } else {
                // With no download state, the episode label names the current episode beside the
                // download control.
                View v = rowView;
                v.post(new Runnable() {
                    public void run() {
                        TextView episodeText = ((TextView) v.findViewById(R.id.episode_text));
                        episodeText.setText(StringManager.formatString(StringManager.ID.episode, (episode + 1) + ""));
                    }
                });
                downloadClickable.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Configures the details view. With redeem set, only the redeem button can appear, and only
     * when the item is not selected and not already redeemed; the download state is not consulted.
     * Otherwise the redeem row is hidden, the audio and subtitle labels are set from
     * StringManager, and the same state order as the row setups picks the controls.
     */
    public static void setupDetailsRights(View view, MovieItem movie, boolean redeem, boolean selected) {
        try {
            View downloadMovieClickable = view.findViewById(R.id.download_movie_clickable);
            View pauseClickable = view.findViewById(R.id.pause_clickable);
            View deleteClickable = view.findViewById(R.id.delete_clickable);
            View playClickable = view.findViewById(R.id.play_clickable);
            View downloadingProgress = view.findViewById(R.id.downloading_progress);
            View pausedProgress = view.findViewById(R.id.paused_progress);
            View redeemClickable = view.findViewById(R.id.redeem_clickable);

            downloadMovieClickable.setVisibility(View.GONE);
            pauseClickable.setVisibility(View.GONE);
            deleteClickable.setVisibility(View.GONE);
            playClickable.setVisibility(View.GONE);
            downloadingProgress.setVisibility(View.GONE);
            pausedProgress.setVisibility(View.GONE);
            redeemClickable.setVisibility(View.GONE);

            // Both are re-enabled here because only the queued branch disables them.
            View downloadClickable = view.findViewById(R.id.download_clickable);
            downloadClickable.setEnabled(true);
            pausedProgress.setEnabled(true);

            if (redeem) {
                view.findViewById(R.id.redeemed_row).setVisibility(View.GONE);
                if (!selected && !movie.hasBeenRedeemed())
                    redeemClickable.setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.redeem_row).setVisibility(View.GONE);
                TextView tv2 = ((TextView) view.findViewById(R.id.audio_language_text));
                tv2.setText(StringManager.getString(StringManager.ID.audio_language));

                tv2 = ((TextView) view.findViewById(R.id.subtitles_text));
                tv2.setText(StringManager.getString(StringManager.ID.subtitles));

                if (DownloadManager.isDownloading(movie.mMovieId)) {
                    downloadingProgress.setVisibility(View.VISIBLE);
                    ProgressBar downloadingBar = (ProgressBar) view.findViewById(R.id.downloading_bar);
                    LayerDrawable progressBarLayers = (LayerDrawable) downloadingBar.getProgressDrawable();
                    AnimationDrawable downloadLoading = (AnimationDrawable) progressBarLayers.findDrawableByLayerId(android.R.id.progress);
                    downloadLoading.start();
                    downloadingBar.setProgress(DownloadManager.getProgressForMovie(movie.mMovieId));
                    // While downloading, pause and play are both shown, and play is enabled only
                    // when isMoviePlayReady passes, so a partly fetched title can start before it
                    // finishes.
                    pauseClickable.setVisibility(View.VISIBLE);
                    playClickable.setVisibility(View.VISIBLE);
                    if (isMoviePlayReady(movie.mMovieId)) {
                        playClickable.setEnabled(true);
                    } else
                        playClickable.setEnabled(false);
                } else if (DownloadManager.isDownloaded(movie.mMovieId)) {
                    // A finished download offers play and delete.
                    playClickable.setVisibility(View.VISIBLE);
                    playClickable.setEnabled(true);
                    deleteClickable.setVisibility(View.VISIBLE);
                    TextView progressText = (TextView) view.findViewById(R.id.downloading_progress_text);
                    progressText.setText(StringManager.getString(StringManager.ID.downloading));
                } else if (DownloadManager.isDownloadingPaused(movie.mMovieId)) {
                    // A paused download shows its bar and a delete control but no play control.
                    pausedProgress.setVisibility(View.VISIBLE);
                    ProgressBar pausedBar = (ProgressBar) view.findViewById(R.id.paused_bar);
                    pausedBar.setProgress(DownloadManager.getProgressForMovie(movie.mMovieId));
                    ((TextView) view.findViewById(R.id.paused_progress_text)).setText(StringManager.getString(StringManager.ID.paused));
                    deleteClickable.setVisibility(View.VISIBLE);
                } else if (DownloadManager.isQueued(movie.mMovieId)) {
                    // Queued titles show play and the paused bar, both disabled along with the
                    // download control, plus delete.
                    pausedProgress.setVisibility(View.VISIBLE);
                    playClickable.setVisibility(View.VISIBLE);
                    playClickable.setEnabled(false);
                    view.findViewById(R.id.download_clickable).setEnabled(false);
                    pausedProgress.setEnabled(false);
                    ProgressBar pausedBar = (ProgressBar) view.findViewById(R.id.paused_bar);
                    TextView progressText = (TextView) view.findViewById(R.id.paused_progress_text);
                    progressText.setText(StringManager.getString(StringManager.ID.queued));
                    pausedBar.setProgress(DownloadManager.getProgressForMovie(movie.mMovieId));
                    deleteClickable.setVisibility(View.VISIBLE);
                } else {
                    // Nothing downloaded: only the download-movie control is offered.
                    downloadMovieClickable.setVisibility(View.VISIBLE);
                    TextView progressText = (TextView) view.findViewById(R.id.downloading_progress_text);
                    progressText.setText(StringManager.getString(StringManager.ID.downloading));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Ready means a pack exists, at least 5242880 bytes of video are in, every audio file in the
     * pack's current language is complete, and the track file is complete. Audio in other
     * languages is ignored: with 6 MB of video, current-language audio at 10 of 10 MB, another
     * language at 0 of 10 MB and a full track file, the result is true.
     */
    public static boolean isMoviePlayReady(int movieId) {
        DownloadPack pack = DownloadManager.getDownloadPack(movieId);
        if (pack == null)
            return false;
        else if (pack.mVideoFile.downloadedSize < 5242880) //5MB
            return false;
        DownloadItem audio;
        for (int i = 0; i < pack.mAudioFiles.size(); i++) {
            audio = pack.mAudioFiles.get(i);
            if (audio.language.equals(pack.mCurrentLanguage) && audio.downloadedSize < audio.totalSize)
                return false;
        }
        // The track file must be fully present even though video only needs its first 5 MB.
        if (pack.mTrackFile.downloadedSize < pack.mTrackFile.totalSize)
            return false;
        else
            return true;
    }

    /**
     * Same test as the one-argument form, but the pack is looked up by movie id and child product
     * id.
     */
    public static boolean isMoviePlayReady(int movieId, int childProductId) {

        // Content id 37 is never reported as ready for progressive play
        if (movieId == 37)
            return false;

        DownloadPack pack = DownloadManager.getDownloadPack(movieId, childProductId);
        if (pack == null)
            return false;
        else if (pack.mVideoFile.downloadedSize < 5242880) //5MB
            return false;
        DownloadItem audio;
        for (int i = 0; i < pack.mAudioFiles.size(); i++) {
            audio = pack.mAudioFiles.get(i);
            if (audio.language.equals(pack.mCurrentLanguage) && audio.downloadedSize < audio.totalSize)
                return false;
        }
        if (pack.mTrackFile.downloadedSize < pack.mTrackFile.totalSize)
            return false;
        else
            return true;
    }
}
