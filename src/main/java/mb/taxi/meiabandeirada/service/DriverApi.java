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

    public void loadDrivers(Context ctx, String placeId, ResultCallback<List<Place>> callback) {
        TaxiApiService.getInstance().fetchPlaces(ctx, placeId, callback);
    }

    public void loadSchedules(Context ctx, String driverId, ResultCallback<List<Waypoint>> callback) {
        TaxiApiService.getInstance().fetchWaypoints(ctx, driverId, callback);
    }
}
