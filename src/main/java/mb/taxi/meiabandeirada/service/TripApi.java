package mb.taxi.meiabandeirada.service;

import android.content.Context;

import java.util.List;

import mb.taxi.meiabandeirada.data.TaxiApiService;
import mb.taxi.meiabandeirada.model.Booking;
import mb.taxi.meiabandeirada.model.Credentials;
import mb.taxi.meiabandeirada.model.Driver;
import mb.taxi.meiabandeirada.model.Preference;
import mb.taxi.meiabandeirada.model.RideSummary;
import mb.taxi.meiabandeirada.model.StatusCodes;
import mb.taxi.meiabandeirada.model.Vehicle;
import mb.taxi.meiabandeirada.util.ResultCallback;

/**
 * Trip API wrapper; results are delivered through {@code callback}.
 */
public class TripApi {

    public void loadRide(Context ctx, Integer userId, ResultCallback<Vehicle> callback) {
        TaxiApiService.getInstance().fetchVehicle(ctx, userId, callback);
    }

    public void loadRideDetail(Context ctx, Integer userId, ResultCallback<Driver> callback) {
        TaxiApiService.getInstance().fetchDriver(ctx, userId, callback);
    }

    public void loadProfile(Context ctx, ResultCallback<Booking> callback) {
        TaxiApiService.getInstance().fetchBooking(ctx, callback);
    }

    public void loadDashboard(Context ctx, ResultCallback<StatusCodes> callback) {
        TaxiApiService.getInstance().fetchStatus(ctx, callback);
    }

    public void loadMessages(Context ctx, Integer placeId, ResultCallback<List<RideSummary>> callback) {
        TaxiApiService.getInstance().fetchRideSummaries(ctx, placeId, callback);
    }

    public void loadHistory(Context ctx, ResultCallback<List<Credentials>> callback) {
        TaxiApiService.getInstance().fetchCredentials(ctx, callback);
    }

    public void loadPayments(Context ctx, ResultCallback<List<Vehicle>> callback) {
        TaxiApiService.getInstance().fetchVehicles(ctx, callback);
    }

    public void rateTrip(Context ctx, RideSummary rideSummary, ResultCallback<Boolean> callback) {
        TaxiApiService.getInstance().rateTrip(ctx, rideSummary, callback);
    }

    public void loadQuote(Context ctx, String token, Integer id, ResultCallback<Preference> callback) {
        TaxiApiService.getInstance().fetchPreference(ctx, token, id, callback);
    }

    public void clearHistory(Context ctx, ResultCallback<Void> callback) {
        TaxiApiService.getInstance().clearHistory(ctx, callback);
    }

    public void enableNotifications(Context ctx, ResultCallback<Boolean> callback) {
        TaxiApiService.getInstance().setNotificationsEnabled(ctx, true, callback);
    }

    public void disableNotifications(Context ctx, ResultCallback<Boolean> callback) {
        TaxiApiService.getInstance().setNotificationsEnabled(ctx, false, callback);
    }
}
