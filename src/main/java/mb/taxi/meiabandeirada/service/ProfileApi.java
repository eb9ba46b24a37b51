/*
 * Two lookups by coordinates given as strings, both forwarded to TaxiApiService: one yields a
 * parsed Location2 address, the other the city settings as a raw JSONObject left for the caller to
 * read.
 */
package mb.taxi.meiabandeirada.service;

import android.content.Context;

import org.json.JSONObject;

import mb.taxi.meiabandeirada.data.TaxiApiService;
import mb.taxi.meiabandeirada.model.Location2;
import mb.taxi.meiabandeirada.util.ResultCallback;

/**
 * Profile API wrapper — returns the parsed address or the raw JSON.
 */
public class ProfileApi {

    public void fetchAddress(Context ctx, String lat, String lng,
                             ResultCallback<Location2> callback) {
        TaxiApiService.getInstance().reverseGeocodeStrings(ctx, lat, lng, callback);
    }

    public void fetchCitySettings(Context ctx, String lat, String lng,
                                 ResultCallback<JSONObject> callback) {
        TaxiApiService.getInstance().fetchCitySettings(ctx, lat, lng, callback);
    }
}
