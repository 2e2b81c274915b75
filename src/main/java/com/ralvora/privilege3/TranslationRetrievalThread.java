/*
 * Fetches a language pack listing and caches each listed translation as a file in the app's cache
 * directory, named by its language. start() queues a LanguagePackRequest on the shared
 * NetworkManager with this object as its response listener, and the network layer later calls one
 * of the three NetworkResponseListener methods. The class starts no thread itself; the downloads
 * run on whichever thread delivers receivedResponse. Each callback finishes by calling the
 * listener's onSuccess, after a failed request as well as a successful one.
 */
package com.ralvora.privilege3;

import android.content.Context;
import android.util.Log;

import com.ralvora.privilege3.fragments.listeners.TranslationListener;
import com.ralvora.privilege3.network.NetworkManager;
import com.ralvora.privilege3.network.NetworkResponseListener;
import com.ralvora.privilege3.network.data.ApiRequest;
import com.ralvora.privilege3.network.data.LanguagePackRequest;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.StatusLine;

public class TranslationRetrievalThread implements NetworkResponseListener {

    Context context;

    TranslationListener listener;

    public TranslationRetrievalThread(Context context, TranslationListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void start() {

        LanguagePackRequest request = new LanguagePackRequest(context);
        request.responseListener = this;
        NetworkManager.getInstance().queueNetworkRequest(request);
    }

    @Override
    public void failedWithStatus(ApiRequest request, StatusLine status) {
        Log.e("TranslationThread", "Failed to get Translations");
        // A failed request is only logged; the listener still gets onSuccess, so it cannot tell
        // this outcome from a successful one.
        listener.onSuccess();
    }

    @Override
    public void failedWithException(ApiRequest request, Exception exception) {
        Log.e("TranslationThread", "Failed to get Translations");
        listener.onSuccess();
    }

    @Override
    public void receivedResponse(ApiRequest request, ApiRequest.ApiResponse data) {
        LanguagePackRequest.Response response = (LanguagePackRequest.Response) data;
        ArrayList<LanguagePackRequest.TranslationInfo> languages = response.mLangInfo;
        for (int i = 0; i < languages.size(); i++) {
            LanguagePackRequest.TranslationInfo translation = languages.get(i);
            // Each translation has its own try, so one bad URL or failed write is logged and the
            // loop moves on to the next language.
            try {
                URL url = new URL(translation.mUrl);
                URLConnection connection = url.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setDoInput(true);
                connection.connect();

                File cachedLang = new File(context.getCacheDir(), translation.mLanguage);
                // The language string becomes a file name, so its resolved path is checked against
                // the cache directory before anything is written; a value such as ../x resolves
                // outside and raises IOException, caught below.
                if (!isInsideDirectory(context.getCacheDir(), cachedLang))
                    throw new IOException("Invalid translation file name: " + translation.mLanguage);
                if (!cachedLang.exists())
                    cachedLang.createNewFile();

                InputStream inputStream = new BufferedInputStream(connection.getInputStream());
                FileOutputStream outstream = new FileOutputStream(cachedLang);
                // Copies in 1 MB chunks until read returns -1; each write uses only sizeRead
                // bytes, so a final read of 300 bytes writes just 300.
                byte[] buffer = new byte[1024 * 1024];
                int sizeRead = 0;
                while (sizeRead != -1) {
                    sizeRead = inputStream.read(buffer);
                    if (sizeRead != -1)
                        outstream.write(buffer, 0, sizeRead);
                }
                outstream.close();
                inputStream.close();
            } catch (Exception e) {
                Log.e("TranslationThread", "Failed to save Translation - " + translation.mLanguage);
                e.printStackTrace();
            }
        }
        listener.onSuccess();
    }

    /**
     * Canonical paths resolve .. and symbolic links, so the prefix test is on the real location.
     * The separator appended to the base keeps a sibling such as /data/cache2/x from matching the
     * base /data/cache.
     */
    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        if (!basePath.endsWith(File.separator))
            basePath = basePath + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

}
