/*
 * Runs API requests one at a time on a single background worker thread fed by a shared queue.
 * queueNetworkRequest inserts a request, placing prioritised ones ahead of low-priority ones, and
 * starts the worker if none is running; the worker takes requests from the head until the queue is
 * empty. makeRequest fetches the URL built from the stored nonce, lets the request's response
 * object parse the body, saves any new nonce, and reports to the request's listener. The nonce and
 * session id live in the preferences of the Context given to initNetworkManager; without a Context
 * the nonce falls back to an empty string.
 */
package com.ralvora.privilege3.network;

import android.content.Context;
import android.util.Log;

import com.ralvora.privilege3.DataManager;
import com.ralvora.privilege3.ServiceConstants;
import com.ralvora.privilege3.network.data.ApiDownloadRequest;
import com.ralvora.privilege3.network.data.ApiRequest;
import com.ralvora.privilege3.network.data.RenewSessionRequest;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class NetworkManager {
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static NetworkManager networkManager = null;
    /**
     * Weak so the singleton does not keep the Context reachable; once it is cleared, nonces are
     * neither read nor saved.
     */
    WeakReference<Context> context;

    /**
     * Prioritised requests sit before LOW_PRIORITY ones, in arrival order within each group; the
     * list's own monitor guards it and requestThread.
     */
    ArrayList<ApiRequest> requestQueue = new ArrayList<>();
    Thread requestThread;
    /** Set on the worker thread while a request is retried after its session was renewed. */
    boolean retryingExpired;

    private NetworkManager() {
        super();
    }

    /**
     * Drops only pending requests; a request already in flight on the worker still completes and
     * notifies its listener.
     */
    public void closeNetworkManager() {
        synchronized (requestQueue) {
            requestQueue.clear();
        }
    }

    public void initNetworkManager(Context aContext) {
        context = new WeakReference<>(aContext);
    }

    public static NetworkManager getInstance() {
        if (networkManager == null) {
            networkManager = new NetworkManager();
        }
        return networkManager;
    }


    public void queueNetworkRequest(final ApiRequest request) {

        synchronized (requestQueue) {
            // A queue of [P, L1, L2] with a new prioritised P2 becomes [P, P2, L1, L2]; a new
            // low-priority request is simply appended.
            if (request.priority == ApiRequest.LOW_PRIORITY || requestQueue.size() == 0) {
                requestQueue.add(request);
            } else {
                // Prioritised requests go ahead of the first normal-priority request
                boolean inserted = false;
                for (int i = 0; i < requestQueue.size(); i++) {
                    if (requestQueue.get(i).priority == ApiRequest.LOW_PRIORITY) {
                        requestQueue.add(i, request);
                        inserted = true;
                        break;
                    }
                }
                // No low-priority request is waiting, so the prioritised one goes last.
                if (!inserted) {
                    requestQueue.add(request);
                }
            }

            // The worker thread starts on demand and clears itself once the queue drains; both
            // happen under the queue's lock, so no request is left behind.
            if (requestThread == null) {
                requestThread = new Thread(requestRunnable);
                requestThread.start();
            }
        }
    }

    /**
     * Each pass takes the head under the lock but makes the network call outside it, so callers
     * can keep queueing while a request is in flight.
     */
    Runnable requestRunnable = new Runnable() {
        @Override
        public void run() {
            while (true) {
                ApiRequest request;
                synchronized (requestQueue) {
                    if (requestQueue.size() == 0) {
                        requestThread = null;
                        return;
                    }
                    request = requestQueue.remove(0);
                }

                if (request != null) {
                    makeRequest(request);
                }
            }
        }
    };


    /**
     * The nonce from the previous response is sent with the next request.
     */
    private String getNonce() {
        if (context != null && context.get() != null) {
            return DataManager.getStringPreference(context.get(), DataManager.USER_NONCE);
        }
        return "";
    }

    private void setNonce(String nonce) {
        if (context != null && context.get() != null) {
            DataManager.setPreference(context.get(), DataManager.USER_NONCE, nonce);
        }
    }

    /**
     * Returns the parsed response, or a fresh ApiResponse with code -1 after any exception. It
     * calls itself for session renewal and for the single retry.
     */
    private ApiRequest.ApiResponse makeRequest(ApiRequest request) {
        ApiRequest.ApiResponse response;
        try {
            String action = request.generateHttpRequestUrl(getNonce());
            URL url = new URL(action);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            connection.connect();
            BufferedInputStream is = new BufferedInputStream(connection.getInputStream());

            ByteArrayOutputStream outstream = new ByteArrayOutputStream();
            int byteCount;
            // The whole body is accumulated in memory through a 1 MB read buffer before decoding.
            byte[] buffer = new byte[1024 * 1024];

            while ((byteCount = is.read(buffer)) != -1) {
                outstream.write(buffer, 0, byteCount);
            }
            outstream.flush();
            is.close();
            connection.disconnect();

            // Decoded with the platform default charset.
            String data = new String(outstream.toByteArray());

            outstream.close();

            response = request.getResponse();
            // The value parseString returns is treated as the next nonce.
            String nonce = response.parseString(data);

            // Empty values and the literal text null are ignored, so the stored nonce survives
            // responses that carry none.
            if (nonce != null && nonce.length() > 0 && !nonce.equals("null")) {
                setNonce(nonce);
            }

            // Only download requests qualify; excluding RenewSessionRequest keeps the renewal call
            // itself from triggering another renewal.
            if (response.mResponseCode == ServiceConstants.CallbackConstants.SESSION_EXPIRED && request instanceof ApiDownloadRequest && !(request instanceof RenewSessionRequest) && !retryingExpired) {

                Log.e("Network Manager", "SESSION EXPIRED for ApiDownloadRequest");

                // Renew session
                RenewSessionRequest renewSessionRequest = new RenewSessionRequest(context.get());
                // Made synchronously on this thread, bypassing the queue, so the renewal runs
                // before anything else that is waiting.
                RenewSessionRequest.Response resp = (RenewSessionRequest.Response) makeRequest(renewSessionRequest);
                String sessionId = resp.mSessionId;
                DataManager.setPreference(context.get(), DataManager.SESSION_ID, sessionId);

                // Restart this request, once: a retry that expires again goes to its listener
                retryingExpired = true;
                try {
                    response = makeRequest(request);
                } finally {
                    retryingExpired = false;
                }

                // Returns before notifying, so the listener hears only from the retried call.
                return response;
            }

            // The listener is optional; without one the result is only returned to the caller.
            if (request.responseListener != null) {
                request.responseListener.receivedResponse(request, response);
            }
        } catch (Exception e) {
            e.printStackTrace();

            // On failure the listener hears failedWithException, and the caller gets a response
            // with code -1 rather than an exception.
            if (request != null && request.responseListener != null) {
                request.responseListener.failedWithException(request, e);
            }
            response = new ApiRequest.ApiResponse();
            response.mResponseCode = -1;
        }

        return response;
    }

    /**
     * Extracts an error from XML-like text by plain substring search, trying the errorId and
     * message tags first and then an Errors block with ErrorCode and LongMessage. It returns null
     * when neither marker is present.
     */
    public static NetworkError getError(String dataString) {
        String errorId, message;

        NetworkError error;

        if (dataString.indexOf("<errorId>") != -1) {
            // Only the first occurrence of each tag is used and values are trimmed, so " 42 "
            // between errorId tags yields "42".
            errorId = dataString.substring(dataString.indexOf("<errorId>") + "<errorId>".length(), dataString.indexOf("</errorId>"));
            message = dataString.substring(dataString.indexOf("<message>") + "<message>".length(), dataString.indexOf("</message>"));

            error = new NetworkError(errorId.trim(), message.trim());
        } else if (dataString.indexOf("<Errors>") != -1) {
            errorId = dataString.substring(dataString.indexOf("<ErrorCode>") + "<ErrorCode>".length(), dataString.indexOf("</ErrorCode>"));
            message = dataString.substring(dataString.indexOf("<LongMessage>") + "<LongMessage>".length(), dataString.indexOf("</LongMessage>"));

            error = new NetworkError(errorId.trim(), message.trim());
        } else {
            error = null;
        }
        return error;
    }
}
