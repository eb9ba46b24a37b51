package mb.taxi.meiabandeirada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import mb.taxi.meiabandeirada.activity.RequestActivity;

/** Job 16: a setPick link opens the request screen with both ends at the next step. */
public class DeepLinkTest extends AppTest {

    @Test
    public void setPickFillsBothEndsFromTheServerAndGoesToTheNextStep() {
        login(PASSENGER, PASSWORD);
        // Near MASP and near Estação da Luz: the server gives the nearest addresses
        RequestActivity activity = openLink("&init_lat=-23.5615&init_lng=-46.6558&end_lat=-23.5346&end_lng=-46.6351");
        View summary = activity.findViewById(R.id.rla_summary_container);
        waitFor(() -> summary.getVisibility() == View.VISIBLE);
        assertEquals(MASP, text(activity, R.id.txt_origin_address));
        assertEquals("Estação da Luz", text(activity, R.id.txt_destination_address));
        assertEquals("1578", app.getAppState().getOrigin().getNumber());
        assertEquals("Estação da Luz", app.getAppState().getDestination().getName());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_call_taxi).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_next_step).getVisibility());
    }

    @Test
    public void setPickWithoutCoordinatesLeavesTheLocationOrigin() throws Exception {
        login(PASSENGER, PASSWORD);
        fix(-23.5614, -46.6559);
        RequestActivity activity = openLink("");
        EditText origin = activity.findViewById(R.id.txt_origin_address);
        waitFor(() -> origin.getText().toString().equals(MASP));
        settle(); // the link's two lookups fail on the server
        assertNull(app.getAppState().getDestination());
        assertEquals("", text(activity, R.id.txt_destination_address));
        assertEquals(View.GONE, activity.findViewById(R.id.rla_summary_container).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
