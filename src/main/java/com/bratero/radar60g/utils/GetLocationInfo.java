package com.bratero.radar60g.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Finds the place name of the phone's last known location.
 */
public class GetLocationInfo {
    /**
     * The last place found, as "province,city,district" like the picker gives it.
     */
    public static String cityName = "";

    /**
     * The phone's geocoder, made on first use.
     */
    public static Geocoder geocoder;

    /**
     * Looks up the last GPS location, else the last network one, and puts its place name into
     * cityName. Without a location, permission or address, cityName stays as it was.
     */
    public static void getCNBylocation(Context context) {
        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        try {
            Location location = null;
            if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (location == null
                    && locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (location == null) {
                return;
            }
            if (geocoder == null) {
                geocoder = new Geocoder(context.getApplicationContext(), Locale.getDefault());
            }
            List<Address> addresses =
                    geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses == null || addresses.size() == 0) {
                return;
            }
            Address address = addresses.get(0);
            if (address.getAdminArea() != null || address.getLocality() != null) {
                cityName = text(address.getAdminArea()) + "," + text(address.getLocality()) + ","
                        + text(address.getSubLocality());
            } else if (address.getMaxAddressLineIndex() >= 0) {
                cityName = address.getAddressLine(0);
            }
        } catch (SecurityException | IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private static String text(String s) {
        return s == null ? "" : s.trim();
    }
}
