/*
 * Plays downloaded video, audio, track and subtitle files through a MediaPlayer, using license
 * data fetched over the network. onCreate loads the item and its saved position. On Wi-Fi it
 * requests a one-time license code and then a license URL; otherwise it uses an empty license
 * string. Each surface creation runs InitThread, and playback opens once both the license and
 * InitThread's UI step are in place: OpenThread finds the files, calls Open and then Prepare, and
 * the init_done callback starts playback at the saved position. Position callbacks drive the
 * timestamp and seek bar, onPause and the end-of-content paths save progress, and any start
 * failure finishes with result BAD_INIT.
 */
package com.ralvora.privilege3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralvora.privilege3.download.DownloadItem;
import com.ralvora.privilege3.download.DownloadManager;
import com.ralvora.privilege3.download.DownloadPack;
import com.ralvora.privilege3.network.NetworkManager;
import com.ralvora.privilege3.network.NetworkResponseListener;
import com.ralvora.privilege3.network.data.ApiRequest;
import com.ralvora.privilege3.network.data.BaseItem;
import com.ralvora.privilege3.network.data.GetOneTimeLicenseCodeRequest;
import com.ralvora.privilege3.network.data.LicenseUrlRequest;
import com.ralvora.privilege3.network.data.LoginRequest;
import com.ralvora.privilege3.network.data.MovieItem;
import com.ralvora.privilege3.network.data.SeriesItem;
import com.example.MediaPlayer.MediaPlayer;

import java.io.File;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.http.StatusLine;

@SuppressLint("NewApi")
public class Radius60PlayerActivity extends Activity implements NetworkResponseListener, SurfaceHolder.Callback, MediaPlayer.MediaPlayerCallback, SeekBar.OnSeekBarChangeListener, View.OnClickListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Result extras set when playback cannot start: MOVIE_ID carries the item's mMovieId and
     * ERROR_ID the failure value, both returned with result code BAD_INIT.
     */
    public static final String MOVIE_ID = "pmg.MOVIE_ID";
    public static final String ERROR_ID = "pmg.ERROR_ID";

    /**
     * Intent extras read in onCreate; EPISODE defaults to -1 when absent and is used only as an
     * index into a series' episode list.
     */
    public static final String MOVIE_ITEM = "pm.MOVIE_ITEM";
    public static final String EPISODE = "pm.EPISODE";

    public static final int SESSION_TIMEOUT = 2;
    /**
     * Result code passed to setResult whenever the download pack is missing or opening the files
     * fails.
     */
    public static final int BAD_INIT = 1;

    /**
     * Codes returned by progressivePlay and completedPlay when a required file cannot be found;
     * all are nonzero, so OpenThread handles them the same way as a nonzero result from Open and
     * reports them in ERROR_ID.
     */
    public static final int MISSING_AUDIO = 1;
    public static final int MISSING_SUB = 2;
    public static final int MISSING_VIDEO = 3;
    public static final int MISSING_TRACK = 4;
    public static final int MISSING_FORCED_SUB = 5;

    private boolean userPaused = false;
    /**
     * Runs the delayed navigation-hide task that onClick schedules after the panel is hidden;
     * onDestroy cancels it so no queued task outlives the activity.
     */
    private Timer timer = new Timer();
    /**
     * Time of the last user interaction in milliseconds; the uiDissmissTask waiter keeps hiding
     * navigation postponed until 2000 ms have passed since this value.
     */
    private long dismissTime = 0;
    /**
     * Ensures at most one uiDissmissTask waiter thread exists; it is cleared on the UI thread when
     * the waiter finishes.
     */
    private boolean threadIsRunning = false;

    private SurfaceHolder surfaceHolder;
    private MediaPlayer mediaPlayer;
    /**
     * True only between the player's init_done callback and surface destruction or onDestroy;
     * every pause, seek, surface update and panel show checks it first.
     */
    private boolean initComplete;
    /** Set once InitThread's UI step has run for the current surface. */
    private boolean initStepDone;
    /**
     * Makes startMovie start at most one OpenThread until it is cleared after a successful Open or
     * on surface destruction.
     */
    private boolean isStarted;
    /**
     * Playback position in milliseconds, loaded from ContentPositionTracker, updated by pos
     * callbacks and seeking, and set to -1 once the content has ended.
     */
    private long playPosition;
    private BaseItem movieItem;
    private int childId;
    private int episode;
    /**
     * Stays null until the license arrives, or is set to an empty string when there is no Wi-Fi;
     * InitThread treats any non-null value as ready.
     */
    private String licenseStr;
    private String licenseCode;
    private SeekBar panel_seekBar;
    private boolean isPlaying;
    private TextView play_timestamp;
    private AlertDialog dialog;
    private AsyncTask<Object, Object, Object> dismissPanelTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an item nothing can be played, so the activity finishes before inflating the
        // layout.
        movieItem = (BaseItem)getIntent().getSerializableExtra(MOVIE_ITEM);
        episode = getIntent().getIntExtra(EPISODE, -1);
        if (movieItem == null) {
            finish();
            return;
        }
        setContentView(R.layout.radius60_player);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        View.OnSystemUiVisibilityChangeListener listener = new View.OnSystemUiVisibilityChangeListener() {

            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                Log.d("SystemVisibility", "visibility - " + visibility);
                View panel = findViewById(R.id.panel);
                // These visibility values hide the control panel; value 0 shows it again, but only
                // once the player has finished initializing.
                if (visibility == 2 || visibility == 6) {
                    panel.setVisibility(View.GONE);
                }
                else if (visibility == 0 && initComplete) {
                    panel.setVisibility(View.VISIBLE);
                    // Resetting dismissTime restarts the 2 s countdown, so navigation is hidden
                    // again 2 s after the panel reappears.
                    dismissTime = System.currentTimeMillis();
                    uiDissmissTask();
                }
            }

        };

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(listener);

        findViewById(R.id.panel).setVisibility(View.VISIBLE);

        // One-shot task: its background step sleeps 7 s, then onPostExecute on the UI thread hides
        // the panel and navigation, however the user has interacted in the meantime.
        dismissPanelTask = new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object... params) {
                try {
                    Thread.sleep(7000);
                } catch (InterruptedException e) {

                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                findViewById(R.id.panel).setVisibility(View.GONE);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }

        };
        dismissPanelTask.execute(null, null);

        // Registering the surface callback is what starts initialization: surfaceCreated launches
        // InitThread.
        SurfaceView sv = (SurfaceView)this.findViewById(R.id.v1);
        SurfaceHolder sh = sv.getHolder();
        sh.addCallback(this);

        // The child product id keys the saved position, the license request and the download pack;
        // for a series, EPISODE must be a valid index into mEpisodes.
        if (movieItem instanceof MovieItem) {
            childId = ((MovieItem)movieItem).mAudioOptions.mChildProductId;
        }
        else {
            childId = ((SeriesItem)movieItem).mEpisodes.get(episode).mAudioOptions.mChildProductId;
        }

        playPosition = ContentPositionTracker.getPosition(childId, this);
        initComplete = false;

        // Only constructed here; Init runs later on a background thread once a surface exists.
        mediaPlayer = new MediaPlayer();

        play_timestamp = (TextView) findViewById(R.id.play_timestamp);
        panel_seekBar = ((SeekBar)this.findViewById(R.id.panel_seekBar));

        ((ImageButton)this.findViewById(R.id.panel_butPlayPause)).setImageResource(R.drawable.pause);
        // Controls stay disabled until OpenThread's UI step reports a successful Open.
        this.findViewById(R.id.root_layout).setEnabled(false);
        this.findViewById(R.id.panel_butPlayPause).setEnabled(false);
        panel_seekBar.setEnabled(false);
        ((TextView)findViewById(R.id.loading_text)).setText(StringManager.getString(StringManager.ID.bufferring));

        ConnectivityManager connManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // On Wi-Fi the license comes from two chained requests handled in receivedResponse;
        // otherwise the empty license string lets InitThread start playback without a network
        // round trip.
        if (wifi.isConnected()) {
            GetOneTimeLicenseCodeRequest request = new GetOneTimeLicenseCodeRequest(this, childId);
            request.responseListener = this;
            NetworkManager.getInstance().queueNetworkRequest(request);
        }
        else {
            licenseStr = "";
        }
    }

    @Override
    protected void onPause() {
        // The player is paused only when initialized; the saved position is written in either
        // case, and after end of content it is -1.
        if(initComplete)
        {
            mediaPlayer.Pause();
            ((ImageButton)findViewById(R.id.panel_butPlayPause)).setImageResource(R.drawable.play);
        }
        if (movieItem != null) {
            int seriesId = -1;
            if (movieItem instanceof SeriesItem) {
                seriesId = movieItem.mMovieId;
            }
            ContentPositionTracker.updateTrackerItem(childId, seriesId, episode, playPosition, mediaPlayer.GetDuration(), this);
        }
        AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
        // Releases the solo stream and audio focus taken in onResume, so other apps' audio is
        // heard while this activity is paused.
        am.setStreamSolo(AudioManager.STREAM_MUSIC, false);
        am.abandonAudioFocus(this);
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Returning with a live player seeks back to the last recorded position; before init_done,
        // the seek happens in init_done instead.
        if(initComplete)
        {
            mediaPlayer.Seek(playPosition);
        }

        AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        am.setStreamSolo(AudioManager.STREAM_MUSIC, true);
    }
    @Override
    public void onDestroy()
    {
        // Dismissing an open error dialog here keeps its window from outliving the activity.
        if (dialog != null) {
            dialog.dismiss();
        }
        initComplete = false;
        // Cancelling the timer drops any pending navigation-hide task.
        timer.cancel();
        super.onDestroy();
    }

    /**
     * Starts a waiter thread that hides navigation once 2000 ms pass without interaction; later
     * updates to dismissTime extend the wait. For example, with dismissTime at t and a play/pause
     * tap at t+1500, navigation hides near t+3500, to within the 100 ms poll.
     */
    private void uiDissmissTask()
    {
        if (threadIsRunning) {
            return;
        }
        threadIsRunning = true;
        new Thread(new Runnable() {

            @Override
            public void run() {
                while (System.currentTimeMillis() - dismissTime < 2000) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {

                    }
                }
                // View work must happen on the UI thread, and the isFinishing check skips it if
                // the activity is closing.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        threadIsRunning = false;
                        if (Radius60PlayerActivity.this.isFinishing()) {
                            return;
                        }
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    }

                });
            }

        }).start();
    }

    /**
     * The dialog always shows StringManager's generic network failure text, and dismissing it
     * finishes the activity, so a network failure ends playback.
     */
    private void temporaryErrorPopup(String msg) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (Radius60PlayerActivity.this.isFinishing()) {
                    return;
                }
                String finalMsg = StringManager.getString(StringManager.ID.generic_network_failure);
                dialog = new AlertDialog.Builder(Radius60PlayerActivity.this).setTitle(StringManager.getString(StringManager.ID.network_error))
                        .setMessage(finalMsg).setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dlg) {
                        dialog = null;
                        finish();
                    }

                }).create();
                dialog.show();
            }

        });
    }

    /**
     * Routes a non-success response code: session errors trigger a silent re-login, and every
     * other code shows the closing error dialog.
     */
    private void temporaryErrorPopup(int code) {
        switch(code) {
            // Session problems: log in again with the stored credentials
            case ServiceConstants.CallbackConstants.INVALID_NONCE :
            case ServiceConstants.CallbackConstants.INVALID_SESSION_ID :
            {
                String email = DataManager.getStringPreference(this, DataManager.USER_EMAIL);
                String pass = DataManager.getStringPreference(this, DataManager.USER_PASSWORD);
                // The stored email is URL-encoded before sending; the LoginRequest response
                // handler then restarts the license chain with a new one-time code request.
                LoginRequest request = new LoginRequest(this, URLEncoder.encode(email), pass, null);
                request.responseListener = this;
                NetworkManager.getInstance().queueNetworkRequest(request);
                break;
            }
            default:
            {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (Radius60PlayerActivity.this.isFinishing()) {
                            return;
                        }
                        String finalMsg = StringManager.getString(StringManager.ID.generic_network_failure);
                        dialog = new AlertDialog.Builder(Radius60PlayerActivity.this).setTitle(StringManager.getString(StringManager.ID.network_error))
                                .setMessage(finalMsg).setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dlg) {
                                dialog = null;
                                finish();
                            }

                        }).create();
                        dialog.show();
                    }

                });
                break;
            }
        }
    }

    @Override
    public void failedWithStatus(ApiRequest sentRequest, StatusLine status) {
        // Both transport failures end in the closing error dialog.
        temporaryErrorPopup(" - " + status.getStatusCode());
    }

    @Override
    public void failedWithException(ApiRequest sentRequest, Exception status) {
        temporaryErrorPopup("");
    }

    @Override
    public void receivedResponse(ApiRequest sentRequest, ApiRequest.ApiResponse data) {
        if (data.mResponseCode == ServiceConstants.CallbackConstants.SUCCESS) {
            // License chain, step one: the one-time code is exchanged for the license URL data.
            if (data instanceof GetOneTimeLicenseCodeRequest.Response) {
                GetOneTimeLicenseCodeRequest.Response response = (GetOneTimeLicenseCodeRequest.Response)data;
                licenseCode = response.mRequestCode;
                LicenseUrlRequest request = new LicenseUrlRequest(this, licenseCode);
                request.responseListener = this;
                NetworkManager.getInstance().queueNetworkRequest(request);
            }
            else if (data instanceof LicenseUrlRequest.Response) {
                licenseStr = ((LicenseUrlRequest.Response)data).mCustomData;
                // Playback starts when the later of two events happens: the license arriving here,
                // or InitThread's UI step with a non-null licenseStr. Both checks run on the UI
                // thread, and Open never runs before a surface exists and Init has finished.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (surfaceHolder != null && initStepDone) {
                            startMovie();
                        }
                    }
                });
            }
            else if (data instanceof LoginRequest.Response) {
                // After re-login, the new session id and download allowance are stored before the
                // license chain is restarted from its first request.
                DataManager.setPreference(this, DataManager.HAS_LOGGED_IN, true);
                LoginRequest.Response responseData = (LoginRequest.Response)data;
                DataManager.setPreference(this, DataManager.SESSION_ID, responseData.mSessionId);
                DataManager.setPreference(this, DataManager.AVAILABLE_DOWNLOADS, responseData.mAvailableDownloads);

                GetOneTimeLicenseCodeRequest request = new GetOneTimeLicenseCodeRequest(this, childId);
                request.responseListener = this;
                NetworkManager.getInstance().queueNetworkRequest(request);
            }
        }
        else {
            // Any response code other than SUCCESS, for any request type, goes to the code-based
            // handler.
            temporaryErrorPopup(data.mResponseCode);
        }
    }

    /**
     * Called only on the UI thread, from InitThread's UI step and from the license response, so
     * the isStarted check and set cannot race.
     */
    private void startMovie() {
        if (!isStarted) {
            isStarted = true;
            new OpenThread().start();
        }
    }

    /**
     * Opens a pack whose download is still in progress. Each file's directory comes from its
     * DownloadItem's downloadLocation, and the lengths passed to Open are the expected totalSize
     * values rather than sizes on disk. The kind argument to getFileName matches the variable it
     * names: 1 video, 2 audio, 3 subtitles, 4 track, 5 forced subtitles.
     */
    private int progressivePlay(DownloadPack pack)
    {
        int errVal;
        long vidlen = pack.mVideoFile.totalSize;
        String videoName = DownloadManager.getFileName(movieItem, episode, 1);
        File video;
        if (pack.mVideoFile.downloadLocation == DownloadManager.EXTERNAL_DIRECTORY) {
            video = new File(DownloadManager.externalDirectory, DownloadManager.folderName + videoName);
        }
        else {
            video = new File(DownloadManager.internalDirectory, DownloadManager.folderName + videoName);
        }

        // Video and track must already exist on disk; otherwise the matching MISSING code is
        // returned before any other checks run.
        if(!video.exists())
        {
            return MISSING_VIDEO;
        }

        String trackName = DownloadManager.getFileName(movieItem, episode, 4);
        File track;
        if (pack.mTrackFile.downloadLocation == DownloadManager.EXTERNAL_DIRECTORY) {
            track = new File(DownloadManager.externalDirectory, DownloadManager.folderName + trackName);
        }
        else {
            track = new File(DownloadManager.internalDirectory, DownloadManager.folderName + trackName);
        }

        if(!track.exists())
        {
            return MISSING_TRACK;
        }

        int i;
        DownloadItem audioItem = null;
        // Picks the first audio file whose language equals the item's current audio language; no
        // match gives MISSING_AUDIO.
        for (i = 0; i < pack.mAudioFiles.size(); i++) {
            if (pack.mAudioFiles.get(i).language.equals(movieItem.mCurrentAudioLanguage)) {
                audioItem = pack.mAudioFiles.get(i);
                break;
            }
        }
        if (audioItem == null) {
            return MISSING_AUDIO;
        }
        long audlen = audioItem.totalSize;

        String audioName = DownloadManager.getFileName(movieItem, episode, 2);
        File audio;
        if (audioItem.downloadLocation == DownloadManager.EXTERNAL_DIRECTORY) {
            audio = new File(DownloadManager.externalDirectory, DownloadManager.folderName + audioName);
        }
        else {
            audio = new File(DownloadManager.internalDirectory, DownloadManager.folderName + audioName);
        }

        long sublen = 0;
        File subs = null;
        // A subtitle language chosen by the user takes precedence and must exist in the pack.
        // Otherwise forced subtitles matching the audio language are used if present; having none
        // is not an error.
        if (movieItem.mCurrentSubLanguage != null) {
            DownloadItem subItem = null;
            for (i = 0; i < pack.mSubFiles.size(); i++) {
                if (pack.mSubFiles.get(i).language.equals(movieItem.mCurrentSubLanguage)) {
                    subItem = pack.mSubFiles.get(i);
                    break;
                }
            }

            if (subItem == null) {
                return MISSING_SUB;
            }
            sublen = subItem.totalSize;

            String subName =DownloadManager.getFileName(movieItem, episode, 3);
            if (subItem.downloadLocation == DownloadManager.EXTERNAL_DIRECTORY) {
                subs = new File(DownloadManager.externalDirectory, DownloadManager.folderName + subName);
            }
            else {
                subs = new File(DownloadManager.internalDirectory, DownloadManager.folderName + subName);
            }
        }
        else if (pack.mForcedSubFiles.size() > 0) {
            DownloadItem subItem = null;
            for (i = 0; i < pack.mForcedSubFiles.size(); i++) {
                if (pack.mForcedSubFiles.get(i).language.equals(movieItem.mCurrentAudioLanguage)) {
                    subItem = pack.mForcedSubFiles.get(i);
                    break;
                }
            }

            if (subItem != null) {
                sublen = subItem.totalSize;
                String subName = DownloadManager.getFileName(movieItem, episode, 5);
                if (subItem.downloadLocation == DownloadManager.EXTERNAL_DIRECTORY) {
                    subs = new File(DownloadManager.externalDirectory, DownloadManager.folderName + subName);
                }
                else {
                    subs = new File(DownloadManager.internalDirectory, DownloadManager.folderName + subName);
                }

                // A forced subtitle entry in the pack whose file is not on disk fails with
                // MISSING_FORCED_SUB.
                if (subs == null || !subs.exists()) {
                    return MISSING_FORCED_SUB;
                }
            }
        }

        if(subs == null)
        {
            Log.e("OPP Player", "Subtitles Off");
            // With no subtitle file, Open gets a null subtitle path and a length of 0; the first
            // argument is 2 on this path and 0 in completedPlay.
            errVal = mediaPlayer.Open(2,
                    video.toString(),
                    "",
                    licenseStr,
                    vidlen,
                    audio.toString(),
                    "",
                    licenseStr,
                    audlen,
                    null,
                    "",
                    "",
                    0,
                    track.toString()
            );
        }
        else
        {
            Log.e("OPP Player", "Subtitles On");
            errVal = mediaPlayer.Open(2,
                    video.toString(),
                    "",
                    licenseStr,
                    vidlen,
                    audio.toString(),
                    "",
                    licenseStr,
                    audlen,
                    subs.toString(),
                    "",
                    "",
                    sublen,
                    track.toString()
            );
        }
        return errVal;
    }

    /**
     * Opens a fully downloaded pack. Each file is looked for in internal storage first, then
     * external storage, and is accepted only if its length reaches the expected totalSize. For
     * example, with totalSize 1000, an internal copy of 900 bytes is skipped and an external copy
     * of 1000 bytes is used.
     */
    private int completedPlay(DownloadPack pack)
    {
        int errVal;

        String videoName = DownloadManager.getFileName(movieItem, episode, 1);
        String audioName = DownloadManager.getFileName(movieItem, episode, 2);
        String trackName = DownloadManager.getFileName(movieItem, episode, 4);

        // A null file name for any required kind fails at once with that kind's code.
        if(videoName == null)
        {
            return MISSING_VIDEO;
        }
        if(audioName == null)
        {
            return MISSING_AUDIO;
        }
        if(trackName == null)
        {
            return MISSING_TRACK;
        }

        File inVideo = new File(DownloadManager.internalDirectory, DownloadManager.folderName + videoName);
        File inAudio = new File(DownloadManager.internalDirectory, DownloadManager.folderName + audioName);
        File inTrack = new File(DownloadManager.internalDirectory, DownloadManager.folderName + trackName);
        File exVideo = new File(DownloadManager.externalDirectory, DownloadManager.folderName + videoName);
        File exAudio = new File(DownloadManager.externalDirectory, DownloadManager.folderName + audioName);
        File exTrack = new File(DownloadManager.externalDirectory, DownloadManager.folderName + trackName);

        File video = null;
        File audio = null;
        File track = null;
        if (inVideo.exists() && inVideo.length() >= pack.mVideoFile.totalSize) {
            video = inVideo;
        }
        else if (exVideo.exists() && exVideo.length() >= pack.mVideoFile.totalSize) {
            video = exVideo;
        }

        int i;
        DownloadItem audioItem = null;
        for(i = 0; i < pack.mAudioFiles.size(); i++) {
            if (pack.mAudioFiles.get(i).language.equals(movieItem.mCurrentAudioLanguage)) {
                audioItem = pack.mAudioFiles.get(i);
                break;
            }
        }
        // A missing audio entry in the pack is reported before missing video, track or subtitle
        // files are checked.
        if (audioItem == null) {
            return MISSING_AUDIO;
        }
        if (inAudio.exists() && inAudio.length() >= audioItem.totalSize) {
            audio = inAudio;
        }
        else if (exAudio.exists() && exAudio.length() >= audioItem.totalSize) {
            audio = exAudio;
        }

        if (inTrack.exists() && inTrack.length() >= pack.mTrackFile.totalSize) {
            track = inTrack;
        }
        else if (exTrack.exists() && exTrack.length() >= pack.mTrackFile.totalSize) {
            track = exTrack;
        }

        File subs = null;
        long sublen = 0;
        // Subtitle files only need to exist, internal copy preferred, and their length is read
        // from disk rather than from the pack.
        if(movieItem.mCurrentSubLanguage != null) {
            String subName = DownloadManager.getFileName(movieItem, episode, 3);
            File exSubs = new File(DownloadManager.externalDirectory, DownloadManager.folderName + subName);
            File inSubs = new File(DownloadManager.internalDirectory, DownloadManager.folderName + subName);
            if (inSubs.exists()) {
                subs = inSubs;
            }
            else if (exSubs.exists()) {
                subs = exSubs;
            }
            if (subs == null) {
                return MISSING_SUB;
            }
            sublen = subs.length();
        }
        else if (pack.mForcedSubFiles.size() > 0) {
            boolean found = false;
            for (i = 0; i < pack.mForcedSubFiles.size(); i++) {
                if (pack.mForcedSubFiles.get(i).language.equals(movieItem.mCurrentAudioLanguage)) {
                    found = true;
                    break;
                }
            }
            if (found) {
                String subName = DownloadManager.getFileName(movieItem, episode, 5);
                File exSubs = new File(DownloadManager.externalDirectory, DownloadManager.folderName + subName);
                File inSubs = new File(DownloadManager.internalDirectory, DownloadManager.folderName + subName);

                if (inSubs.exists()) {
                    subs = inSubs;
                }
                else if (exSubs.exists()) {
                    subs = exSubs;
                }
                if (subs == null) {
                    return MISSING_FORCED_SUB;
                }

                sublen = subs.length();
            }
        }

        // Video, audio and track that were not found at full size are reported in this order.
        if (video == null)
        {
            return MISSING_VIDEO;
        }
        if(audio == null)
        {
            return MISSING_AUDIO;
        }
        if(track == null)
        {
            return MISSING_TRACK;
        }

        // Unlike progressivePlay, this path passes the actual on-disk lengths to Open.
        long vidlen = video.length();
        long audlen = audio.length();

        if(subs == null)
        {
            Log.e("OPP Player", "Subtitles Off");
            errVal = mediaPlayer.Open(0,
                    video.toString(),
                    "",
                    licenseStr,
                    vidlen,
                    audio.toString(),
                    "",
                    licenseStr,
                    audlen,
                    null,
                    "",
                    "",
                    0,
                    track.toString()
            );
        }
        else
        {
            Log.e("OPP Player", "Subtitles On");
            errVal = mediaPlayer.Open(0,
                    video.toString(),
                    "",
                    licenseStr,
                    vidlen,
                    audio.toString(),
                    "",
                    licenseStr,
                    audlen,
                    subs.toString(),
                    "",
                    "",
                    sublen,
                    track.toString()
            );
        }
        return errVal;
    }

    /**
     * Runs the blocking Init on a background thread, then on the UI thread shows the loading bar,
     * removes listeners and disables controls. It then marks initStepDone and starts the movie if
     * the license is already known; otherwise the license response starts it.
     */
    public class InitThread {
        public void start() {
            new Thread(new Runnable() {

                @Override
                public void run() {

                    mediaPlayer.Init(Radius60PlayerActivity.this , Radius60PlayerActivity.this);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            findViewById(R.id.loading_bar).setVisibility(View.VISIBLE);
                            ((ImageButton)findViewById(R.id.panel_butPlayPause)).setImageResource(R.drawable.play);
                            findViewById(R.id.root_layout).setOnClickListener(null);
                            findViewById(R.id.panel_butPlayPause).setOnClickListener(null);
                            panel_seekBar.setOnSeekBarChangeListener(null);
                            findViewById(R.id.root_layout).setEnabled(false);
                            findViewById(R.id.panel_butPlayPause).setEnabled(false);
                            panel_seekBar.setEnabled(false);
                            findViewById(R.id.loading_text).setVisibility(View.GONE);

                            initStepDone = true;
                            if (licenseStr != null) {
                                startMovie();
                            }
                        }

                    });

                }

            }).start();
        }
    }

    private class OpenThread {
        public void start() {
            new Thread(new Runnable() {

                @Override
                public void run() {

                    // Pack lookup and file checks run off the UI thread; a missing pack finishes
                    // the activity with ERROR_ID 0.
                    final DownloadPack pack = DownloadManager.getDownloadPack(movieItem.mMovieId, childId);

                    if (pack == null) {
                        Intent data = new Intent();
                        data.putExtra(MOVIE_ID, movieItem.mMovieId);
                        data.putExtra(ERROR_ID, 0);
                        setResult(BAD_INIT, data);
                        finish();
                    }
                    else {
                        final int val;
                        // Completion of the pack chooses between size-checked lookup in either
                        // directory and the in-progress path.
                        if (pack.isComplete()) {
                            val = completedPlay(pack);
                        }
                        else {
                            val = progressivePlay(pack);
                        }

                        Log.e("Player", "errVal - " + val);
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                findViewById(R.id.loading_bar).setVisibility(View.GONE);
                                ((ImageButton)findViewById(R.id.panel_butPlayPause)).setImageResource(R.drawable.pause);
                                int errVal = val;
                                // Listeners and controls are re-enabled before the result is
                                // examined, so they stay active even on the failure path that
                                // finishes the activity.
                                findViewById(R.id.root_layout).setOnClickListener(Radius60PlayerActivity.this);
                                findViewById(R.id.panel_butPlayPause).setOnClickListener(Radius60PlayerActivity.this);
                                panel_seekBar.setOnSeekBarChangeListener(Radius60PlayerActivity.this);
                                findViewById(R.id.root_layout).setEnabled(true);
                                findViewById(R.id.panel_butPlayPause).setEnabled(true);
                                panel_seekBar.setEnabled(true);

                                switch(errVal)
                                {
                                    case 0:
                                    {
                                        // Clearing isStarted allows a later startMovie call to
                                        // open again; Prepare is skipped if the surface was
                                        // destroyed while Open ran.
                                        isStarted = false;
                                        if (mediaPlayer != null && surfaceHolder != null)
                                        {
                                            Log.d("Player", "Test");
                                            mediaPlayer.Prepare(surfaceHolder);
                                        }

                                        break;
                                    }
                                    default:
                                    {
                                        Intent data = new Intent();
                                        data.putExtra(MOVIE_ID, movieItem.mMovieId);
                                        data.putExtra(ERROR_ID, errVal);
                                        setResult(BAD_INIT, data);
                                        finish();
                                    }
                                }

                            }

                        });
                    }

                }

            }).start();
        }
    }

    @Override
    public void init_done() {
        Log.e("Player", "init done");
        initComplete = true;
        isPlaying = false;
        panel_seekBar.setMax((int)(mediaPlayer.GetDuration() / 1000));
        panel_seekBar.setProgress((int)(playPosition / 1000));
        mediaPlayer.Play();
        try
        {
            Thread.sleep(1000);
        }catch (InterruptedException e) {
            e.printStackTrace();
        }
        mediaPlayer.Seek(playPosition);
        mediaPlayer.SeekDone();
    }
    @Override
    public void pd_pos(int pos) {

    }

    @Override
    public void playing() {
        // isPlaying follows the player's playing, paused and error callbacks, and the play/pause
        // button reads it to decide which action to take.
        isPlaying = true;
    }

    @Override
    public void error(String errmessage, int errorCode) {
        isPlaying = false;
    }

    @Override
    public void buffering_started() {
        Log.e("Player", "buffering started");
        // Player callbacks may arrive off the UI thread, so the loading text is toggled through
        // runOnUiThread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                findViewById(R.id.loading_text).setVisibility(View.VISIBLE);
            }

        });
    }

    @Override
    public void buffering_progress(int percentage) {
    }

    @Override
    public void buffering_finished() {
        Log.e("Player", "buffering finished");
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                findViewById(R.id.loading_text).setVisibility(View.GONE);
            }

        });
    }

    @Override
    public void seekcomplete() {
    }

    @Override
    public void paused() {
        isPlaying = false;
    }

    private boolean startNextEpisode() {
        return false;
    }

    /**
     * End of stream records the content as finished in the tracker, and since startNextEpisode
     * returns false, the activity finishes.
     */
    @Override
    public void eos() {
        Log.d("Player", "End of Stream");
        // -1 marks the content as finished, here and in the onPause that finish() brings.
        playPosition = -1;
        int seriesId = -1;
        if (movieItem instanceof SeriesItem) {
            seriesId = movieItem.mMovieId;
        }
        ContentPositionTracker.updateTrackerItem(childId, seriesId, episode, -1, mediaPlayer.GetDuration(), this);

        isPlaying = false;
        if (!startNextEpisode()) {
            finish();
        }
    }

    /**
     * Splits milliseconds into zero-padded hours, minutes and seconds: 3,725,000 ms gives 1 h, 62
     * − 60 = 2 min and 3725 − 3600 − 120 = 5 s, so "01:02:05". Hours beyond 99 widen the first
     * field.
     */
    private String longMillisToStringTime(long timeMillis){

        String timeString = "%02d:%02d:%02d";

        long hours = TimeUnit.MILLISECONDS.toHours(timeMillis);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(timeMillis) - TimeUnit.HOURS.toMinutes(hours);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(timeMillis) - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes);

        return String.format(timeString, hours, minutes, seconds);
    }

    /**
     * Latches once the content is treated as finished, so later position callbacks do nothing.
     */
    boolean reachedEnd = false;

    @Override
    public void pos(int pos) {
        // The check uses the position saved on the previous callback, not the pos argument: with a
        // duration of 600,000 ms and playPosition 598,500, the 1500 ms gap is under 2000, so
        // playback is treated as complete and finished early.
        if(!reachedEnd && mediaPlayer.GetDuration() - playPosition < 2000) {
            reachedEnd = true;
            playPosition = -1;
            int seriesId = -1;
            if (movieItem instanceof SeriesItem) {
                seriesId =movieItem.mMovieId;
            }
            ContentPositionTracker.updateTrackerItem(childId, seriesId, episode, playPosition, mediaPlayer.GetDuration(), this);
            isPlaying = false;
            if (!startNextEpisode()) {
                finish();
            }
        }
        else if (!reachedEnd) {
            // Otherwise the position is read from the player and shown on the UI thread as
            // "elapsed : total", with the seek bar in whole seconds.
            playPosition = mediaPlayer.GetPosition();
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (Radius60PlayerActivity.this.isFinishing()) {
                        return;
                    }
                    play_timestamp.setText(longMillisToStringTime(playPosition) + " : " + longMillisToStringTime(mediaPlayer.GetDuration()));
                    panel_seekBar.setProgress((int)(playPosition/1000));
                }
            });
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The latest holder is always kept; once initialized, the player is also handed the
        // changed surface.
        surfaceHolder = holder;
        if (initComplete) {
            mediaPlayer.UpdateSurface(surfaceHolder);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Every new surface reruns InitThread. The holder is assigned here on the UI thread before
        // InitThread's posted UI step can run, so that step and the license handler see it.
        new InitThread().start();
        surfaceHolder = holder;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the holder and initStepDone keeps a license arriving while there is no surface
        // from opening the player.
        surfaceHolder = null;
        initStepDone = false;
        // With a live player, the controls are locked and the player is closed. The next
        // surfaceCreated reruns Init and Open, and init_done seeks back to playPosition.
        if(mediaPlayer != null && initComplete)
        {
            findViewById(R.id.loading_bar).setVisibility(View.VISIBLE);
            findViewById(R.id.root_layout).setOnClickListener(null);
            findViewById(R.id.panel_butPlayPause).setOnClickListener(null);
            panel_seekBar.setOnSeekBarChangeListener(null);
            findViewById(R.id.root_layout).setEnabled(false);
            findViewById(R.id.panel_butPlayPause).setEnabled(false);
            panel_seekBar.setEnabled(false);
            initComplete = false;
            isStarted = false;
            mediaPlayer.Close();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A tap on the background toggles the panel: hiding it also hides navigation 750 ms
            // later, and it can only be shown again after initialization.
            case R.id.root_layout:
                View panel = findViewById(R.id.panel);
                if (panel.getVisibility() == View.VISIBLE) {
                    panel.setVisibility(View.GONE);
                    timer.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (Radius60PlayerActivity.this.isFinishing()) {
                                        return;
                                    }
                                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                                }

                            });
                        }

                    }, 750);
                }
                else {
                    if (initComplete) {
                        panel.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case R.id.panel_butPlayPause:
                if(initComplete)
                {
                    // Resetting dismissTime postpones a running navigation-hide waiter; the choice
                    // between pause and play follows the player's last reported state.
                    dismissTime = System.currentTimeMillis();
                    if(isPlaying)
                    {
                        ((ImageButton)findViewById(R.id.panel_butPlayPause)).setImageResource(R.drawable.play);
                        userPaused = true;
                        mediaPlayer.Pause();
                    }
                    else
                    {
                        ((ImageButton)findViewById(R.id.panel_butPlayPause)).setImageResource(R.drawable.pause);
                        userPaused = false;
                        mediaPlayer.Play();
                    }
                }
                break;
        }

    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags after initialization seek; the bar counts seconds, so progress 90 seeks
        // to 90,000 ms.
        if(fromUser && initComplete)
        {
            dismissTime = System.currentTimeMillis();
            playPosition = progress * 1000L;
            mediaPlayer.Seek(playPosition);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        // Ending a drag repeats the seek to the last position and calls SeekDone, the same pair
        // init_done uses.
        mediaPlayer.Seek(playPosition);
        mediaPlayer.SeekDone();
        ((ImageButton)findViewById(R.id.panel_butPlayPause)).setImageResource(R.drawable.pause);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

    }

}
