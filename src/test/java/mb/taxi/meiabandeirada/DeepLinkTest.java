/*
 * Opens the request screen through a setPick link, built by openLink from a query suffix, and
 * checks what each end of the ride becomes. With coordinates, the server's nearest addresses fill
 * both ends, and the screen goes to the summary with the call button. A device location fix does
 * not replace the link's origin, and the summary then shows distance and fare. Without coordinates
 * both lookups fail, both ends stay null and no dialog appears.
 */
package mb.taxi.meiabandeirada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import mb.taxi.meiabandeirada.activity.RequestActivity;

/** A setPick link opens the request screen with both ends at the next step. */
public class DeepLinkTest extends AppTest {

    @Test
    public void setPickFillsBothEndsFromTheServerAndGoesToTheNextStep() {
        login(PASSENGER, PASSWORD);
        // Near MASP and near Estação da Luz: the server gives the nearest addresses
        RequestActivity activity = openLink("&init_lat=-23.5615&init_lng=-46.6558&end_lat=-23.5346&end_lng=-46.6351");
        View summary = activity.findViewById(R.id.rla_summary_container);
        waitFor(() -> summary.getVisibility() == View.VISIBLE);
        // A point near MASP gives MASP's address, with 1578 as the origin's number.
        assertEquals(MASP, text(activity, R.id.txt_origin_address));
        assertEquals("Estação da Luz", text(activity, R.id.txt_destination_address));
        assertEquals("1578", app.getAppState().getOrigin().getNumber());
        assertEquals("Estação da Luz", app.getAppState().getDestination().getName());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_call_taxi).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_next_step).getVisibility());
    }

    @Test
    public void setPickKeepsItsOriginWhenTheDeviceHasAFix() {
        login(PASSENGER, PASSWORD);
        // The fix exists before the link opens, so its address lookup competes with the link's
        // origin, and the link must win.
        fix(-23.5345, -46.6352); // Estação da Luz
        RequestActivity activity = openLink("&init_lat=-23.5637&init_lng=-46.6698&end_lat=-23.5771&end_lng=-46.6868");
        View summary = activity.findViewById(R.id.rla_summary_container);
        waitFor(() -> summary.getVisibility() == View.VISIBLE);
        settle(); // the first fix's lookup answers too
        assertEquals("Rua Oscar Freire, 720", text(activity, R.id.txt_origin_address));
        assertEquals("Avenida Brigadeiro Faria Lima, 2232", text(activity, R.id.txt_destination_address));
        assertEquals("Rua Oscar Freire", app.getAppState().getOrigin().getStreet());
        // Distance is written with a dot and two decimals, while the fare uses the Brazilian
        // format with a comma.
        assertEquals("Distância: 2.28 KM", text(activity, R.id.txt_km));
        assertEquals("R$ 5,50", text(activity, R.id.txt_tax_value));
    }

    @Test
    public void setPickWithoutCoordinatesLeavesBothEndsEmpty() {
        login(PASSENGER, PASSWORD);
        RequestActivity activity = openLink("");
        settle(); // the link's two lookups fail on the server
        assertNull(app.getAppState().getOrigin());
        assertNull(app.getAppState().getDestination());
        assertEquals("", text(activity, R.id.txt_destination_address));
        assertEquals(View.GONE, activity.findViewById(R.id.rla_summary_container).getVisibility());
        // Failed lookups show no dialog at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
