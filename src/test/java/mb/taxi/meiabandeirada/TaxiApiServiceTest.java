package mb.taxi.meiabandeirada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;

import java.util.List;

import mb.taxi.meiabandeirada.data.BitmapLruCache;
import mb.taxi.meiabandeirada.data.MBApplication;
import mb.taxi.meiabandeirada.model.Location2;
import mb.taxi.meiabandeirada.model.RideSummary;
import mb.taxi.meiabandeirada.model.SessionInfo;
import mb.taxi.meiabandeirada.service.LocationApi;
import mb.taxi.meiabandeirada.service.TripApi;
import mb.taxi.meiabandeirada.util.ResultCallback;

/** Answers of the web client that no screen test above reaches, in the form their callers expect. */
public class TaxiApiServiceTest extends AppTest {

    @Test
    public void searchMatchingNothingIsAnEmptyList() {
        login(PASSENGER, PASSWORD);
        // RequestActivity lists what it gets and hides the search progress; only null keeps it
        List<Location2> found = call(cb -> new LocationApi().searchLocations(app, "SP", "São Paulo", null, "Rua Que Nao Existe", cb));
        assertTrue(found.isEmpty());
    }

    /** The built-in web services are reached over TLS; the image cache's limit counts kilobytes. */
    @Test
    public void builtInServicesUseHttpsAndImageCacheCountsKilobytes() {
        System.clearProperty("mb.wsUrl");
        for (String user : new String[]{PASSENGER, "dv-mb." + PASSENGER, "qa-mb." + PASSENGER}) {
            assertTrue(MBApplication.resolveWsUrl(user).startsWith("https://"));
        }
        BitmapLruCache cache = new BitmapLruCache(100);
        for (int i = 0; i < 3; i++) {
            cache.putBitmap("foto" + i, Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)); // 39 KB each
        }
        assertNull(cache.getBitmap("foto0"));
        assertNotNull(cache.getBitmap("foto2"));
    }

    @Test
    public void serverDown() {
        login(PASSENGER, PASSWORD);
        server.stop();
        // the login screen shows the token of an answer that is not logged in (AuthManager reads it, so never null)
        SessionInfo session = login(PASSENGER, PASSWORD);
        assertFalse(session.getLoggedIn());
        assertEquals(app.getString(R.string.error_network), session.getMessage());
        // lists come back null (History: "no rides"), the rating false (BaseActivity unboxes it)
        assertNull(call((ResultCallback<List<RideSummary>> cb) -> new TripApi().loadRideHistory(app, 0, cb)));
        assertFalse(call((ResultCallback<Boolean> cb) -> new TripApi().rateTrip(app, new RideSummary(), cb)));
    }
}
