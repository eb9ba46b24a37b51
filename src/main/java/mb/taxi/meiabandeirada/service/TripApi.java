/*
 * Gives screens one entry point for trip actions, each forwarding its arguments and callback to
 * the shared TaxiApiService without changing either. Loads cover cooperatives, drivers, the
 * current and pending ride, ride history and van offers; actions cover rating, cancelling,
 * departure notice and answering a van offer. Every method returns void, so results arrive only
 * through the callback.
 */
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

    public void loadCooperative(Context ctx, Integer cooperativeId, ResultCallback<Vehicle> callback) {
        TaxiApiService.getInstance().fetchCooperative(ctx, cooperativeId, callback);
    }

    public void loadDriver(Context ctx, Integer driverId, ResultCallback<Driver> callback) {
        TaxiApiService.getInstance().fetchDriver(ctx, driverId, callback);
    }

    public void loadCurrentRide(Context ctx, ResultCallback<Booking> callback) {
        TaxiApiService.getInstance().fetchCurrentRide(ctx, callback);
    }

    public void loadPendingRide(Context ctx, ResultCallback<StatusCodes> callback) {
        TaxiApiService.getInstance().fetchPendingRide(ctx, callback);
    }

    public void loadRideHistory(Context ctx, Integer unused, ResultCallback<List<RideSummary>> callback) {
        TaxiApiService.getInstance().fetchRideHistory(ctx, unused, callback);
    }

    public void loadVanOffers(Context ctx, ResultCallback<List<Credentials>> callback) {
        TaxiApiService.getInstance().fetchVanOffers(ctx, callback);
    }

    public void loadCooperatives(Context ctx, ResultCallback<List<Vehicle>> callback) {
        TaxiApiService.getInstance().fetchCooperatives(ctx, callback);
    }

    /**
     * The whole RideSummary is sent, and the outcome comes back as a Boolean.
     */
    public void rateTrip(Context ctx, RideSummary rideSummary, ResultCallback<Boolean> callback) {
        TaxiApiService.getInstance().rateTrip(ctx, rideSummary, callback);
    }

    /**
     * Both the free-text cause and its id are sent; the callback receives a Preference.
     */
    public void cancelRide(Context ctx, String cause, Integer causeId, ResultCallback<Preference> callback) {
        TaxiApiService.getInstance().cancelRide(ctx, cause, causeId, callback);
    }

    /**
     * The callback is typed Void, so it carries no value beyond signalling completion.
     */
    public void notifyDeparture(Context ctx, ResultCallback<Void> callback) {
        TaxiApiService.getInstance().notifyDeparture(ctx, callback);
    }

    /**
     * Accept and decline share answerVanOffer and differ only in the flag: true here, false in
     * declineVanOffer.
     */
    public void acceptVanOffer(Context ctx, ResultCallback<Boolean> callback) {
        TaxiApiService.getInstance().answerVanOffer(ctx, true, callback);
    }

    public void declineVanOffer(Context ctx, ResultCallback<Boolean> callback) {
        TaxiApiService.getInstance().answerVanOffer(ctx, false, callback);
    }
}
