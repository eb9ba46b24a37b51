/*
 * Fetches the rides awaiting attestation and attests a set of them through TaxiApiService. The ids
 * to attest travel as one string, and the outcome comes back as a RideBatch through the callback.
 */
package mb.taxi.meiabandeirada.service;

import android.content.Context;

import java.util.List;

import mb.taxi.meiabandeirada.data.TaxiApiService;
import mb.taxi.meiabandeirada.model.Ride;
import mb.taxi.meiabandeirada.model.RideBatch;
import mb.taxi.meiabandeirada.util.ResultCallback;

/**
 * Station API wrapper; results are delivered through {@code callback}.
 */
public class StationApi {

    public void loadRidesToAttest(Context ctx, ResultCallback<List<Ride>> callback) {
        TaxiApiService.getInstance().fetchRidesToAttest(ctx, callback);
    }

    public void attestRides(Context ctx, String rideIds, ResultCallback<RideBatch> callback) {
        TaxiApiService.getInstance().attestRides(ctx, rideIds, callback);
    }
}
