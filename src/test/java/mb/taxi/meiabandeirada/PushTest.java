/*
 * Feeds push messages into the app as broadcasts of the notification receive action and checks two
 * effects of each: the notification PushHandler posts, and how an open RequestActivity following a
 * ride reacts. follow opens the request screen once per test, creates a ride on the server and
 * announces it with a newRideRequest push. The id, screen and map fields it sets are shared by the
 * later pushes and checks. notice clears the notifications it reads, so each check sees only what
 * the latest pushes posted.
 */
package mb.taxi.meiabandeirada;

import static mb.taxi.meiabandeirada.PendingRideTest.rideOnServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

import mb.taxi.meiabandeirada.activity.RequestActivity;
import mb.taxi.meiabandeirada.model.Waypoint;

/**
 * Pushes delivered as the push service's receiver gets them reach PushHandler, which
 * notifies, and the request screen, which reacts.
 */
public class PushTest extends AppTest {

    /**
     * The id of the ride being followed, replaced each time follow runs.
     */
    private int id;
    private RequestActivity screen;
    /**
     * The screen's map, read for its markers and route polylines.
     */
    private MapboxMap map;

    /** A push as the Azure receiver gets it; then the main looper runs the broadcasts. */
    private void push(String command, String payload) {
        // The command gets the app's command prefix and single quotes become double quotes, so
        // {'CoSolicitacao': 5} arrives as the JSON {"CoSolicitacao": 5}.
        app.sendBroadcast(new Intent("com.microsoft.windowsazure.notifications.RECEIVE")
                .putExtra("command", "mb.taxi.meiabandeirada.command." + command)
                .putExtra("payload", payload.replace('\'', '"')));
        idle(0);
    }

    /** "title|text" of the notification shown since the last call, "" for none. */
    private String notice() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Only the first notification is read; cancelAll then empties the list for the next call.
        String notice = shown.isEmpty() ? "" : shadowOf(shown.get(0)).getContentTitle() + "|" + shadowOf(shown.get(0)).getContentText();
        manager.cancelAll();
        // Non-breaking spaces become plain ones, so texts such as "R$ 37,90" compare with ordinary
        // spaces.
        return notice.replace('\u00a0', ' ');
    }

    /** The request screen following a ride the server created, found through a newRideRequest push. */
    private void follow() {
        // The screen and map are built only on the first call, so a second follow in the same test
        // tracks a new ride on the same screen.
        if (screen == null) {
            screen = openRequest();
            map = map(screen);
        }
        id = rideOnServer(app);
        push("newRideRequest", "{'CoSolicitacao': " + id + "}");
        // The ride counts as followed once the follow panel shows and a route has been drawn.
        waitFor(() -> shown(screen, R.id.rla_follow_container) && !map.getPolylines().isEmpty());
    }

    /** A marker stands exactly at the point: the animation ends on the pushed position. */
    private boolean taxiAt(double lat, double lng) {
        return map.getMarkers().stream().anyMatch(m -> m.getPosition().getLatitude() == lat && m.getPosition().getLongitude() == lng);
    }

    private long driverRoutes() {
        // Only polylines in this exact color count, so the route drawn when the ride is followed
        // is left out.
        return map.getPolylines().stream().filter(line -> line.getColor() == 0x95000000).count();
    }

    @Test
    public void pushesFollowTheRide() throws Exception {
        follow();
        assertEquals("Corrida solicitada|A sua solicitação foi registrada.", notice());
        // the screen's broadcast stays inside the app
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getAction().endsWith("newPushNotification")));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().filter(i -> i.getAction().endsWith("newPushNotification"))
                .allMatch(i -> app.getPackageName().equals(i.getPackage())));
        assertEquals(screen.getString(R.string.status_ride_created), text(screen, R.id.txt_request_status));

        server.assignDriver(id, 7);
        // a coopChanged push reaches PushHandler, which posts its notification
        push("coopChanged", "{'CoSolicitacao': " + id + ", 'CoCooperativa': 1, 'Nome': 'Coopertaxi Paulista'}");
        assertEquals("Cooperativa designada|A cooperativa Coopertaxi Paulista atenderá a sua corrida.", notice());
        waitFor(() -> text(screen, R.id.lbl_coop_name).equals("COOPERTAXI PAULISTA"));

        push("driverChanged", "{'CoSolicitacao': " + id + ", 'CoTaxista': 7, 'Nome': 'Carlos Pereira', 'Prefixo': 123, 'Carro': 'Toyota Corolla Prata'}");
        assertEquals("Carlos é o seu motorista|Táxi prefixo 123, Toyota Corolla Prata, a caminho.", notice());
        // The label shows only the first word of the pushed name.
        waitFor(() -> text(screen, R.id.lbl_driver_name).equals("Carlos"));
        assertEquals(screen.getString(R.string.status_ride_has_taxi_but_not_started), text(screen, R.id.txt_request_status));

        // Position and close pushes name the service order, not the request, so its id is read
        // from the trip state.
        int order = app.getTripState().getServiceOrder().getId();
        push("driverPosition", "{'CoCorrida': " + order + ", 'CoTaxista': 7, 'LatitudeTaxi': -23.565, 'LongitudeTaxi': -46.653}");
        // The first position draws one driver route and a taxi marker and shows the departure
        // button.
        waitFor(() -> driverRoutes() == 1 && taxiAt(-23.565, -46.653));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_departure).getVisibility());
        push("driverPosition", "{'CoCorrida': " + order + ", 'CoTaxista': 7, 'LatitudeTaxi': -23.563, 'LongitudeTaxi': -46.655}");
        // Lets the marker animation run to its end before the exact-position check; the old marker
        // must then be gone and the driver route count must still be one.
        idle(1000);
        settle();
        assertTrue(taxiAt(-23.563, -46.655) && !taxiAt(-23.565, -46.653));
        assertEquals(1, driverRoutes());

        push("statusChanged", "{'CoSolicitacao': " + id + ", 'Status': 'REQUEST_STARTED'}");
        assertEquals(screen.getString(R.string.status_ride_started), text(screen, R.id.txt_request_status));
        // Once started, the ride can no longer be cancelled from the screen.
        assertEquals(View.GONE, screen.findViewById(R.id.cancel_container).getVisibility());

        push("driverArrived", "{'CoSolicitacao': " + id + ", 'Mensagem': 'Seu táxi chegou.'}");
        assertEquals("Meia Bandeirada|Seu táxi chegou.", notice());

        server.closeRide(id, 37.9);
        // The ride is closed on the server and by push; the dialog titles it with the service
        // order and fare, and its negative button closes the follow panel.
        push("closeRide", "{'CoCorrida': " + order + ", 'ValorTotal': 37.9}");
        assertEquals("Corrida encerrada|Valor da corrida: R$ 37,90", notice());
        waitForDialog("Corrida " + order + "\nR$ 37,90");
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(!shown(screen, R.id.rla_follow_container));
    }

    @Test
    public void pushesForOtherRidesZeroIdsAndKnownDriverChangeNothing() {
        follow();
        // Clears the newRideRequest notification so the checks below see only new ones.
        notice();
        int markers = map.getMarkers().size();
        int order = app.getTripState().getServiceOrder().getId();
        push("driverPosition", "{'CoCorrida': " + order + ", 'CoTaxista': 7, 'LatitudeTaxi': -23.565, 'LongitudeTaxi': -46.653}"); // no driver yet
        push("newRideRequest", "{'CoSolicitacao': " + id + "}");
        // Neither the early position nor the repeated newRideRequest for the followed ride posts a
        // notification.
        assertEquals("", notice());

        // another request: PushHandler still notifies, the screen keeps its cooperative
        push("coopChanged", "{'CoSolicitacao': " + (id + 1) + ", 'CoCooperativa': 2, 'Nome': 'Rádio Táxi Centro'}");
        assertEquals("Cooperativa designada|A cooperativa Rádio Táxi Centro atenderá a sua corrida.", notice());
        settle();
        assertEquals(screen.getString(R.string.example_coop_title), text(screen, R.id.lbl_coop_name));

        push("coopChanged", "{'CoSolicitacao': " + id + ", 'CoCooperativa': 1, 'Nome': 'Coopertaxi Paulista'}");
        push("driverChanged", "{'CoSolicitacao': " + id + ", 'CoTaxista': 7, 'Nome': 'Carlos Pereira', 'Prefixo': 123, 'Carro': 'Toyota Corolla Prata'}");
        waitFor(() -> text(screen, R.id.lbl_driver_name).equals("Carlos"));
        notice();
        // A driverChanged naming the driver already shown posts no notification.
        push("driverChanged", "{'CoSolicitacao': " + id + ", 'CoTaxista': 7, 'Nome': 'Carlos Pereira', 'Prefixo': 123, 'Carro': 'Toyota Corolla Prata'}");
        assertEquals("", notice());

        // A zero position and a position for another service order both leave the markers as they
        // were, and a closeRide for another order opens no dialog.
        push("driverPosition", "{'CoCorrida': " + order + ", 'CoTaxista': 7, 'LatitudeTaxi': 0, 'LongitudeTaxi': 0}");
        push("driverPosition", "{'CoCorrida': " + (order + 1) + ", 'CoTaxista': 7, 'LatitudeTaxi': -23.565, 'LongitudeTaxi': -46.653}");
        assertEquals(markers, map.getMarkers().size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        push("closeRide", "{'CoCorrida': " + (order + 1) + ", 'ValorTotal': 20}");
        assertSame(dialog, ShadowDialog.getLatestDialog());
        notice();

        // A zero driver or cooperative id posts nothing and puts the label back to its example
        // text.
        push("driverChanged", "{'CoSolicitacao': " + id + ", 'CoTaxista': 0}");
        assertEquals("", notice());
        waitFor(() -> text(screen, R.id.lbl_driver_name).equals(screen.getString(R.string.example_driver_name)));
        push("coopChanged", "{'CoSolicitacao': " + id + ", 'CoCooperativa': 0}");
        assertEquals("", notice());
        waitFor(() -> text(screen, R.id.lbl_coop_name).equals(screen.getString(R.string.example_coop_title)));
    }

    @Test
    public void cancelledRideShowsDialogUnlessTheUserCancelled() {
        // the user's own cancellation, through the cancel-cause screen: no notification, no dialog
        follow();
        // The cancel button starts the cancel-cause screen. Instead of running it, the test puts a
        // cause in the draft and returns RESULT_OK.
        screen.findViewById(R.id.btn_cancel_request).performClick();
        Waypoint cause = new Waypoint();
        cause.setId(1);
        cause.setDescription("Passageiro mudou de planos");
        app.getAppState().setCancelCauses(Collections.singletonList(cause));
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, null);
        // Confirms the cancellation; the success dialog follows once the server answers.
        press(DialogInterface.BUTTON_POSITIVE);
        waitForDialog(screen.getString(R.string.dialog_cancel_success));
        notice();
        // The push for a ride the user cancelled posts nothing and leaves the success dialog as
        // the latest one.
        push("requestRideCancelled", "{'CoSolicitacao': " + id + "}");
        assertEquals("", notice());
        assertEquals(screen.getString(R.string.dialog_cancel_success), dialog());
        press(DialogInterface.BUTTON_POSITIVE);

        // A second ride on the same screen, cancelled without the user, gets both the notification
        // and the cancelled dialog, and confirming closes the follow panel.
        follow();
        notice();
        push("requestRideCancelled", "{'CoSolicitacao': " + id + "}");
        assertEquals("Corrida cancelada|A sua corrida foi cancelada.", notice());
        assertEquals(screen.getString(R.string.dialog_ride_cancelled), dialog());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(!shown(screen, R.id.rla_follow_container));
    }
}
