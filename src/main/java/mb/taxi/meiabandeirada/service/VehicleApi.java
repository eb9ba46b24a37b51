/*
 * Forwards a text search to TaxiApiService.searchProjects and hands the resulting Passenger list
 * to the caller's callback unchanged.
 */
package mb.taxi.meiabandeirada.service;

import android.content.Context;

import java.util.List;

import mb.taxi.meiabandeirada.data.TaxiApiService;
import mb.taxi.meiabandeirada.model.Passenger;
import mb.taxi.meiabandeirada.util.ResultCallback;

/**
 * Vehicle API wrapper; results are delivered through {@code callback}.
 */
public class VehicleApi {

    public void searchProjects(Context ctx, String query, ResultCallback<List<Passenger>> callback) {
        TaxiApiService.getInstance().searchProjects(ctx, query, callback);
    }
}
