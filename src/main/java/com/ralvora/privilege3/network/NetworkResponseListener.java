/*
 * Outcome callbacks for an ApiRequest: a parsed response, a thrown exception, or an HTTP status
 * line reported as a failure.
 */
package com.ralvora.privilege3.network;

import com.ralvora.privilege3.network.data.ApiRequest;

import org.apache.http.StatusLine;

public interface NetworkResponseListener {
    void failedWithException(ApiRequest request, Exception e);

    void receivedResponse(ApiRequest request, ApiRequest.ApiResponse response);

    void failedWithStatus(ApiRequest request, StatusLine status);
}
