/*
 * Sets a static field, so the address holds for the whole process until it is set again.
 */
package com.ralvora.privilege3.network.data;

/** Points the app's requests at the content service's stand-in (ApiRequest.BASE_URL). */
public final class ServiceAddress {
    private ServiceAddress() {
    }

    public static void use(String url) {
        ApiRequest.BASE_URL = url;
    }
}
