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

    public void fetchProfile(Context ctx, String access, String secret,
                             ResultCallback<Location2> callback) {
        TaxiApiService.getInstance().reverseGeocodeStrings(ctx, access, secret, callback);
    }

    public void fetchProfileJson(Context ctx, String access, String secret,
                                 ResultCallback<JSONObject> callback) {
        TaxiApiService.getInstance().reverseGeocodeCity(ctx, access, secret, callback);
    }
}
