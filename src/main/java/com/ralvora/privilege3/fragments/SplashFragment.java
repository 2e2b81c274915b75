/*
 * Runs the start-up sequence behind the splash screen. It makes sure a regional API key and a
 * country code are stored, loads the language pack, optionally fetches the download credit count,
 * and then routes to the right first screen. onCreateView starts the chain, and each network,
 * location or translation callback queues the next step. A failed region key lookup falls back
 * from SIM to GPS to IP lookup through requestType. Every path that reaches the end starts the
 * routing thread, which waits until three seconds have passed since the splash appeared and then
 * picks a screen from the login state and the credit count.
 */
package com.ralvora.privilege3.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvora.privilege3.DataManager;
import com.ralvora.privilege3.LocationHelper;
import com.ralvora.privilege3.PMMainActivity;
import com.ralvora.privilege3.PopupInfo;
import com.ralvora.privilege3.R;
import com.ralvora.privilege3.ServiceConstants;
import com.ralvora.privilege3.StringManager;
import com.ralvora.privilege3.TranslationRetrievalThread;
import com.ralvora.privilege3.fragments.listeners.OnDismissedListener;
import com.ralvora.privilege3.fragments.listeners.TranslationListener;
import com.ralvora.privilege3.network.NetworkManager;
import com.ralvora.privilege3.network.NetworkResponseListener;
import com.ralvora.privilege3.network.data.ApiRequest;
import com.ralvora.privilege3.network.data.GetDownloadCreditRequest;
import com.ralvora.privilege3.network.data.LanguagePackRequest;
import com.ralvora.privilege3.network.data.LocationRequest;
import com.ralvora.privilege3.network.data.RegionAPIKeyRequest;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.StatusLine;

public class SplashFragment extends PMFragment implements NetworkResponseListener, LocationHelper.LocationUpdateListener, TranslationListener {

    /**
     * Stages of country lookup behind the region API key request, held in requestType. It starts
     * at SIM_LOOKUP (0), becomes GPS_LOOKUP when a GPS fix arrives, and becomes IP_LOOKUP when an
     * IP lookup is queued.
     */
    private static final int SIM_LOOKUP = 0;
    private static final int GPS_LOOKUP = 1;
    private static final int IP_LOOKUP = 2;

    /**
     * Wall-clock time in milliseconds when the view was created. routing uses it so the splash
     * stays up for at least 3000 ms in total.
     */
    long splashStart;
    int requestType = 0;
    /**
     * Country code found by SIM, GPS or IP lookup. It is saved as the ISO location when a region
     * key request succeeds, and also when it fails at the last stage.
     */
    String isoLocation = "";

    /* Thread modes */
    private static final int THREAD_STARTED = 0;
    private static final int THREAD_NOT_STARTED = 1;
    private static final int THREAD_RESTART_NEEDED = 2;

    /**
     * Set to THREAD_STARTED just before task.start(). This keeps any later callback that reaches
     * the end of the chain from calling start on the same Thread again, which Java rejects with
     * IllegalThreadStateException.
     */
    int threadStarted = THREAD_NOT_STARTED;

    /**
     * Pads the splash to three seconds, then routes from login state and credits. If the fragment
     * has lost its activity by then, it leaves a restart flag for onResume instead of routing.
     */
    final Runnable routing = new Runnable() {
        @Override
        public void run() {
            long timeElapsed = System.currentTimeMillis() - splashStart;
            // Example: if start-up took 1200 ms, the thread sleeps for 1800 ms. If it took 3500
            // ms, sleepTime is -500, so Thread.sleep throws IllegalArgumentException, the empty
            // catch swallows it, and routing goes on at once.
            long sleepTime = 3000-timeElapsed;
            try{
                Thread.sleep(sleepTime);
            }catch(Exception e){};

            /* If the activity isn't available, flag that we need to restart when it re-appears */
            if (getActivity() == null) {
                // onResume reads this flag and runs routing again on a new thread.
                threadStarted = THREAD_RESTART_NEEDED;
            } else {

                /* Work out whether we're logged in or not, and where we need to go */
                int creds = ((PMMainActivity)getActivity()).getAvailableDownloads();
                boolean loggedIn = ((PMMainActivity)getActivity()).isLoggedIn();

                // The checks run in order: logged in with zero credits, logged in with any other
                // credit count, logged in at some earlier time, never logged in. The first match
                // decides the screen.
                if(loggedIn && creds == 0) {
                    /* Logged in, no credits. Just go to the movie list */
                    ((PMMainActivity)getActivity()).gotoMovieList();
                } else if (loggedIn) {
                    /* Logged in, with credits. Redeem now */

                    ArrayList<Long> redeemed = DataManager.getCacheAutoRedeemIds(getActivity());
                    ((PMMainActivity)getActivity()).gotoRedeemList(redeemed);

                }else if (((PMMainActivity)getActivity()).hasLoggedIn()) {
                    /* Not logged in, but has been before. Go to the login screen */
                    ((PMMainActivity)getActivity()).gotoLogin();
                }else{
                    /* Never logged in on this device. Go to registration */
                    ((PMMainActivity)getActivity()).gotoHowItWorks();
                }

                /* Thread has done its pass, it can be started again */
                threadStarted = THREAD_NOT_STARTED;

            }
        }
    };

    /**
     * Built once with the fragment. onResume replaces it when a restart is needed, because a
     * Thread that has already run cannot be started again.
     */
    Thread task = new Thread(routing);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity's header is hidden while the splash is shown.
        getActivity().findViewById(R.id.header_layout).setVisibility(View.GONE);
        View view = inflater.inflate(R.layout.splash, null);

        // Start time taken here, so the three-second wait counts from view creation and not from
        // when routing begins.
        splashStart = System.currentTimeMillis();

        /* Might need to set default setting preferences */
        String sub = DataManager.getStringPreference(getActivity(), DataManager.SUB_LANGUAGE_SETTING);
        String audio = DataManager.getStringPreference(getActivity(), DataManager.AUDIO_LANGUAGE_SETTING);

        // An empty stored value means the setting was never chosen. Subtitles default to null,
        // while audio defaults to "EN".
        if (sub.equals("")) {
            DataManager.setPreference(getActivity(), DataManager.SUB_LANGUAGE_SETTING, null);
        }

        if (audio.equals("")) {
            DataManager.setPreference(getActivity(), DataManager.AUDIO_LANGUAGE_SETTING, "EN");
        }

        String apiKey = DataManager.getStringPreference(getActivity(), DataManager.LOCAL_API_KEY);
        // With no API key stored, a region key request must come first. The SIM country is tried
        // first; if it is empty, initialGPSRequest is used, and its result comes back through
        // receivedLocation or locationFailed.
        if (apiKey.length() == 0) {
            /* No API key set. Get one with the SIM locator */

            isoLocation = LocationHelper.getSimLocation(getActivity());
            if (isoLocation == null || isoLocation.length() == 0) {
                /* No SIM available for location - use GPS instead */
                Log.e("Splash", "Sim fail, gps init");
                LocationHelper.initialGPSRequest(getActivity(), this);
            } else {
                Log.e("Splash", "Sim request");
                RegionAPIKeyRequest request = new RegionAPIKeyRequest(getActivity(), isoLocation);
                request.responseListener = this;
                NetworkManager.getInstance().queueNetworkRequest(request);
            }
        } else{
            // With a key stored but no saved ISO location, the same SIM-then-GPS lookup runs. With
            // both stored, the language pack is loaded straight away.
            String storedIso = LocationHelper.getISOLocation(getActivity());
            if (storedIso == null || storedIso.length() == 0) {
                isoLocation = LocationHelper.getSimLocation(getActivity());
                if (isoLocation == null || isoLocation.length() == 0) {
                    /* No SIM available for location - use GPS instead */
                    Log.e("Splash", "Sim fail, gps init");
                    LocationHelper.initialGPSRequest(getActivity(), this);
                } else {
                    Log.e("Splash", "Sim request");
                    RegionAPIKeyRequest request = new RegionAPIKeyRequest(getActivity(), isoLocation);
                    request.responseListener = this;
                    NetworkManager.getInstance().queueNetworkRequest(request);
                }
            } else {
                languageCheck();
            }
        }

        return view;
    }

    @Override
    public void onResume()
    {
        // Restarts routing only when a pass ran while the activity was missing. Otherwise a
        // pending or finished pass is left alone.
        super.onResume();

        /* Start the thread again if we need to; a finished thread can't be started twice */
        if (threadStarted == THREAD_RESTART_NEEDED) {
            task = new Thread(routing);
            task.start();
        }
    }

    /**
     * Status failures are handled the same way as exception failures, except for the final popup.
     * A failed region key request tries the next lookup stage; at the IP stage it saves
     * isoLocation and falls through to the popup. A failed language pack request is not fatal:
     * strings are initialised and start-up continues as in onSuccess.
     */
    @Override
    public void failedWithStatus(ApiRequest sentRequest, StatusLine status) {
        if (getActivity() != null) {
            if (sentRequest instanceof RegionAPIKeyRequest) {
                if(locationStep()) {
                    return;
                }
                LocationHelper.saveISOLocation(getActivity(), isoLocation);
            }else if (sentRequest instanceof LanguagePackRequest) {
                /* If we failed here and we have an API key and session ID set, then we can still show the login screen or list of movies */
                StringManager.initManager(getActivity());
                if (DataManager.getStringPreference(getActivity(), DataManager.LOCAL_API_KEY).length() > 0 &&
                        DataManager.getStringPreference(getActivity(), DataManager.SESSION_ID).length() > 0)
                {
                    /* Prepare to check how many download credits we have */
                    GetDownloadCreditRequest request = new GetDownloadCreditRequest(getActivity());
                    request.responseListener = this;
                    NetworkManager.getInstance().queueNetworkRequest(request);

                } else if (threadStarted != THREAD_STARTED) {
                    threadStarted = THREAD_STARTED;
                    task.start();
                }
                return;
            }

            // Only region key failures at the IP stage, and requests of other types, reach this
            // popup. It shows the HTTP reason phrase, and dismissing it finishes the activity.
            PopupInfo info = new PopupInfo();
            info.mHeaderId = StringManager.ID.error;

            info.mPositiveId = StringManager.ID.ok;
            info.mBody = status.getReasonPhrase();

            ((PMMainActivity)getActivity()).gotoPopup(info, false, new OnDismissedListener() {
                @Override
                public void onDismissed() {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            }, null, null);
        }
    }

    /**
     * Mirrors failedWithStatus for region key and language pack requests. For other failures it
     * picks between continuing offline and closing the app.
     */
    @Override
    public void failedWithException(ApiRequest sentRequest, Exception exception) {
        if (getActivity() != null) {
            if (sentRequest instanceof RegionAPIKeyRequest) {
                if(locationStep()) {
                    return;
                }
                LocationHelper.saveISOLocation(getActivity(), isoLocation);
            }else if (sentRequest instanceof LanguagePackRequest) {
                /* If we failed here and we have an API key and session ID set, then we can still show the login screen or list of movies */
                StringManager.initManager(getActivity());
                if (DataManager.getStringPreference(getActivity(), DataManager.LOCAL_API_KEY).length() > 0 &&
                        DataManager.getStringPreference(getActivity(), DataManager.SESSION_ID).length() > 0)
                {
                    /* Prepare to check how many download credits we have */
                    GetDownloadCreditRequest request = new GetDownloadCreditRequest(getActivity());
                    request.responseListener = this;
                    NetworkManager.getInstance().queueNetworkRequest(request);

                } else if (threadStarted != THREAD_STARTED) {
                    threadStarted = THREAD_STARTED;
                    task.start();
                }
                return;
            }

            /* If we failed here and we have an API key and session ID set, then we can still show the login screen or list of movies */
            if ((exception instanceof UnknownHostException || exception instanceof ConnectException) &&
                    DataManager.getStringPreference(getActivity(), DataManager.LOCAL_API_KEY).length() > 0 &&
                    DataManager.getStringPreference(getActivity(), DataManager.SESSION_ID).length() > 0)
            {
                // Host lookup or connection failures are tolerated when both an API key and a
                // session ID are stored. In that case routing starts without fetching credits.
                if (threadStarted != THREAD_STARTED) {
                    threadStarted = THREAD_STARTED;
                    task.start();
                }
            } else {
                // An SSL handshake failure gets the request_time_error message; every other
                // failure gets generic_network_failure. Both popups finish the activity when
                // dismissed.
                if (exception instanceof SSLHandshakeException) {
                    PopupInfo info = new PopupInfo();
                    info.mHeaderId = StringManager.ID.network_error;

                    info.mBodyIds.add(StringManager.ID.request_time_error);
                    info.mPositiveId = StringManager.ID.ok;

                    ((PMMainActivity)getActivity()).gotoPopup(info, false, new OnDismissedListener() {
                        @Override
                        public void onDismissed() {
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        }
                    }, null, null);
                } else {
                    PopupInfo info = new PopupInfo();
                    info.mHeaderId = StringManager.ID.error;

                    info.mBodyIds.add(StringManager.ID.generic_network_failure);
                    info.mPositiveId = StringManager.ID.ok;

                    ((PMMainActivity)getActivity()).gotoPopup(info, false, new OnDismissedListener() {
                        @Override
                        public void onDismissed() {
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        }
                    }, null, null);
                }
            }
        }

    }

    /**
     * Branches on the response code first, then on the response type. Any path that neither queues
     * another request nor starts routing is passed to the activity's shared handler.
     */
    @Override
    public void receivedResponse(ApiRequest sentRequest, ApiRequest.ApiResponse data) {
        if (getActivity() != null) {
            // NO_CONTENT_FOUND is treated like a finished language load: strings are initialised,
            // then credits are fetched or routing starts.
            if (data.mResponseCode == ServiceConstants.CallbackConstants.NO_CONTENT_FOUND) {
                StringManager.initManager(getActivity());
                if (DataManager.getStringPreference(getActivity(), DataManager.LOCAL_API_KEY).length() > 0 &&
                        DataManager.getStringPreference(getActivity(), DataManager.SESSION_ID).length() > 0)
                {
                    /* Prepare to check how many download credits we have */
                    GetDownloadCreditRequest request = new GetDownloadCreditRequest(getActivity());
                    request.responseListener = this;
                    NetworkManager.getInstance().queueNetworkRequest(request);

                } else if (threadStarted != THREAD_STARTED) {
                    threadStarted = THREAD_STARTED;
                    task.start();
                }
            }
            else if (data.mResponseCode == ServiceConstants.CallbackConstants.SUCCESS) {
                if (data instanceof RegionAPIKeyRequest.Response) {
                    String apiKey = DataManager.getStringPreference(getActivity(), DataManager.LOCAL_API_KEY);
                    // A key already stored is kept, and only an empty one is filled from the
                    // response. The campaign id, by contrast, is overwritten on every successful
                    // region key response.
                    if (apiKey == null || apiKey.length() == 0) {
                        DataManager.setPreference(getActivity(), DataManager.LOCAL_API_KEY, ((RegionAPIKeyRequest.Response) data).mAPIKey);
                    }

                    DataManager.setPreference(getActivity(), DataManager.CAMPAIGN_ID, ((RegionAPIKeyRequest.Response) data).mWhiteLabelCampaign);

                    // The country is saved only after a successful key, then the language pack
                    // load begins.
                    LocationHelper.saveISOLocation(getActivity(), isoLocation);
                    languageCheck();
                } else if (data instanceof GetDownloadCreditRequest.Response) {
                    // The credit count is handed to the activity before routing starts, so
                    // routing's getAvailableDownloads can see it.
                    int creds = ((GetDownloadCreditRequest.Response)data).mAvailableDownloads;

                    ((PMMainActivity) getActivity()).updateDownloadCount(creds);
                    if (threadStarted != THREAD_STARTED) {
                        threadStarted = THREAD_STARTED;
                        task.start();
                    }
                }
            } else if (data instanceof LocationRequest.Response){
                // Reached only for an IP lookup response whose code is neither NO_CONTENT_FOUND
                // nor SUCCESS. A non-null debug locale becomes the country code and leaves
                // isoLocation unchanged. Otherwise the response's country code is used and also
                // kept in isoLocation.
                String countryCode = LocationHelper.getDebugLocale();
                if (countryCode == null) {
                    countryCode = ((LocationRequest.Response)data).countryCode;
                    this.isoLocation = countryCode;
                }
                RegionAPIKeyRequest request = new RegionAPIKeyRequest(getActivity(), countryCode);
                request.responseListener = this;
                NetworkManager.getInstance().queueNetworkRequest(request);
            } else if ((data instanceof RegionAPIKeyRequest.Response) && (requestType != IP_LOOKUP)) {
                if(locationStep()) {
                    return;
                }
            } else {
                // At the IP stage, or for any other response, the country is saved if this was a
                // region key response, and the activity handles the response.
                if (data instanceof RegionAPIKeyRequest.Response) {
                    LocationHelper.saveISOLocation(getActivity(), isoLocation);
                }
                ((PMMainActivity)getActivity()).handleNetworkApiResponse(sentRequest, data);
            }
        }
    }

    /**
     * Loads the language pack on a new TranslationRetrievalThread. Its outcome comes back through
     * onSuccess or onFailure on this fragment.
     */
    private void languageCheck () {
        new TranslationRetrievalThread(getActivity(), this).start();
    }

    /**
     * Moves the region key fallback along. It returns true while a next stage exists (SIM or GPS)
     * and false at the IP stage, so callers then handle the failure themselves. The next request
     * is posted to the UI thread, and that runnable reads requestType when it runs: at SIM it
     * starts a GPS request, and at GPS it sets IP_LOOKUP and queues an IP LocationRequest.
     */
    private boolean locationStep() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                   if (requestType == SIM_LOOKUP) {
                    Log.e("Splash", "response fail for sim, init gps");
                    LocationHelper.initialGPSRequest(getActivity(), SplashFragment.this);
                } else if (requestType == GPS_LOOKUP) {
                    Log.e("Splash", "response fail for gps, ip request");
                    requestType = IP_LOOKUP;
                    LocationRequest request = new LocationRequest(getActivity());
                    request.responseListener = SplashFragment.this;
                    NetworkManager.getInstance().queueNetworkRequest(request);
                }
            }
        });

        // The result comes from requestType as read here on the calling thread. Any stage other
        // than SIM or GPS gives false.
        if (requestType == SIM_LOOKUP) {
            Log.e("Splash", "response fail for sim, init gps");
        } else if (requestType == GPS_LOOKUP) {
            Log.e("Splash", "response fail for gps, ip request");
        } else {
            return false;
        }

        return true;
    }

    /**
     * A GPS fix arrived. The country is recorded and the stage set to GPS_LOOKUP, so a failed
     * region key request for this country falls back to IP lookup.
     */
    @Override
    public void receivedLocation(String iso) {
        Log.e("Splash", "received location");
        this.isoLocation = iso;

        requestType = GPS_LOOKUP;
        RegionAPIKeyRequest request = new RegionAPIKeyRequest(getActivity(), iso);
        request.responseListener = SplashFragment.this;
        NetworkManager.getInstance().queueNetworkRequest(request);

    }

    /**
     * GPS gave no location, so it goes straight to the IP stage. The LocationRequest response
     * arrives in receivedResponse.
     */
    @Override
    public void locationFailed() {
        Log.e("Splash", "location failed");
        if (getActivity() != null) {
            requestType = IP_LOOKUP;
            LocationRequest request = new LocationRequest(getActivity());
            request.responseListener = this;
            NetworkManager.getInstance().queueNetworkRequest(request);
        }
    }

    /**
     * Once the language pack is in, strings are initialised. If both an API key and a session ID
     * are stored, the credit count is fetched first and routing starts from its response;
     * otherwise routing starts now.
     */
    @Override
    public void onSuccess() {
        /* Language pack successfully retrieved */
        StringManager.initManager(getActivity());


        if (DataManager.getStringPreference(getActivity(), DataManager.LOCAL_API_KEY).length() > 0 &&
                DataManager.getStringPreference(getActivity(), DataManager.SESSION_ID).length() > 0)
        {
            /* Prepare to check how many download credits we have */
            GetDownloadCreditRequest request = new GetDownloadCreditRequest(getActivity());
            request.responseListener = this;
            NetworkManager.getInstance().queueNetworkRequest(request);

        } else if (threadStarted != THREAD_STARTED) {
            threadStarted = THREAD_STARTED;
            task.start();
        }
    }

    @Override
    public void onFailure() {

    }
}
