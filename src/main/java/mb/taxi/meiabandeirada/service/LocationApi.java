/*
 * Delegates ride requests, address lookups, search and routing to the shared TaxiApiService, so no
 * method adds logic of its own and each answer reaches the caller only through the callback passed
 * in. Search results are relayed through a small anonymous callback; the other methods hand the
 * caller's callback straight over.
 */
package mb.taxi.meiabandeirada.service;

import android.content.Context;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;

import mb.taxi.meiabandeirada.data.TaxiApiService;
import mb.taxi.meiabandeirada.data.DirectionsResult;
import mb.taxi.meiabandeirada.model.Location2;
import mb.taxi.meiabandeirada.model.StatusCodes;
import mb.taxi.meiabandeirada.util.ResultCallback;

/**
 * Location API wrapper; results are delivered through {@code callback}.
 */
public class LocationApi {

    public void requestRide(Context ctx, String routeDurationMillis, ResultCallback<StatusCodes> callback) {
        TaxiApiService.getInstance().requestRide(ctx, routeDurationMillis, callback);
    }

    public void loadAddressByLocation(Context ctx, LatLng latLng, ResultCallback<Location2> callback) {
        TaxiApiService.getInstance().reverseGeocode(ctx, latLng, callback);
    }

    public void searchLocations(Context ctx, String countryCode, String stateCode, LatLng latLng,
                                String query, final ResultCallback<List<Location2>> callback) {
        // The inner callback passes the list on exactly as it arrives, without filtering or
        // reordering it.
        TaxiApiService.getInstance().searchAddresses(ctx, countryCode, stateCode, query,
                new ResultCallback<List<Location2>>() {
                    @Override
                    public void onResult(List<Location2> result) {
                        callback.onResult(result);
                    }
                });
    }

    public void loadRecentLocations(Context ctx, ResultCallback<List<Location2>> callback) {
        TaxiApiService.getInstance().fetchRecentAddresses(ctx, callback);
    }

    /**
     * Origin and destination go to fetchRoute in that order, and the route comes back as a
     * DirectionsResult.
     */
    public void loadRouteBetween(Context ctx, LatLng origin, LatLng destination,
                                 ResultCallback<DirectionsResult> callback) {
        TaxiApiService.getInstance().fetchRoute(ctx, origin, destination, callback);
    }
}
