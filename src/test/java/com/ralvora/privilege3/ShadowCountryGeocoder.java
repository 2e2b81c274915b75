/*
 * Answers every reverse-geocoding lookup with a single address whose country code is the static
 * country field. It ignores the position and maxResults, so a test picks the country just by
 * setting that field.
 */
package com.ralvora.privilege3;

import android.location.Address;
import android.location.Geocoder;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's geocoder: every position lies in the country that a test's location fix names. */
@Implements(Geocoder.class)
public class ShadowCountryGeocoder {
    static String country;

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Address address = new Address(Locale.getDefault());
        address.setCountryCode(country);
        return Collections.singletonList(address);
    }
}
