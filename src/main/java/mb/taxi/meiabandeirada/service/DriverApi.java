/*
 * Forwards two lookups to the shared TaxiApiService: loadCauses yields a list of Place and
 * loadCancelCauses a list of Waypoint, each passing its string argument through and handing the
 * callback over unchanged.
 */
package mb.taxi.meiabandeirada.service;

import android.content.Context;

import java.util.List;

import mb.taxi.meiabandeirada.data.TaxiApiService;
import mb.taxi.meiabandeirada.model.Place;
import mb.taxi.meiabandeirada.model.Waypoint;
import mb.taxi.meiabandeirada.util.ResultCallback;

/**
 * Driver API wrapper; results are delivered through {@code callback}.
 */
public class DriverApi {

    public void loadCauses(Context ctx, String unused, ResultCallback<List<Place>> callback) {
        TaxiApiService.getInstance().fetchCauses(ctx, unused, callback);
    }

    public void loadCancelCauses(Context ctx, String unused, ResultCallback<List<Waypoint>> callback) {
        TaxiApiService.getInstance().fetchCancelCauses(ctx, unused, callback);
    }
}
