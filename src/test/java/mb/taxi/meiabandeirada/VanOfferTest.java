/*
 * Robolectric tests of a four-passenger ride request, which the server answers by offering vans.
 * The helper offered requests the ride with the four-passenger option, checks that the server's
 * ride RIDE is EVALUATING_VANS, and checks the dialog's listed offers and closing text. The two
 * tests press each dialog button and check the resulting server status, screen and current
 * request.
 */
package mb.taxi.meiabandeirada;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

/** A ride for four passengers is offered the server's vans. */
public class VanOfferTest extends RideScreenTest {

    private void offered() {
        called(R.id.btn_toggle_length_four);
        assertEquals("EVALUATING_VANS", status(RIDE));
        // Each offer reads "address - time" followed by a newline, and the dialog text ends with
        // the dialog_vans string.
        String offers = texts(shadowOf(waitForDialog("")).getView()).trim();
        assertTrue(offers, offers.contains("Praça da Luz, 1 - 07:40\n")
                && offers.contains("Avenida Paulista, 1578 - 08:15\n")
                && offers.contains("Rua Augusta, 1500 - 08:00\n")
                && offers.contains("Avenida Brigadeiro Faria Lima, 2232 - 08:30\n")
                && offers.endsWith(str(R.string.dialog_vans)));
    }

    @Test
    public void acceptedGoesOn() {
        offered();
        // The negative button accepts the offer: the ride becomes REQUEST_CREATED and the follow
        // panel shows.
        press(BUTTON_NEGATIVE);
        waitFor(() -> status(RIDE).equals("REQUEST_CREATED"));
        assertTrue(shown(screen, R.id.rla_follow_container));
        assertTrue(app.hasCurrentRequest(app));
    }

    @Test
    public void declinedResetsTheRequest() {
        offered();
        // The positive button declines: the ride is cancelled on the server, the screen returns to
        // the search panel, and the app keeps no current request.
        press(BUTTON_POSITIVE);
        waitFor(() -> !shown(screen, R.id.rla_follow_container));
        assertEquals("REQUEST_CANCELLED", status(RIDE));
        assertTrue(shown(screen, R.id.rla_search_container));
        assertFalse(app.hasCurrentRequest(app));
    }
}
