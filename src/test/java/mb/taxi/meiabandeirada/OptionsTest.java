/*
 * Exercises the request screen once origin and destination are set: prompts for missing or
 * malformed address numbers, the summary with distance and fare, the share, seat and schedule
 * toggles, and the observation, project and cause pickers that write into the app's draft request.
 * The helpers are static so other tests can reuse them. They work on ShadowDialog's list of shown
 * dialogs and let the screen react with the base class's idle and waitFor before reading results.
 * Each picker screen is built by hand from the intent the request screen started for a result. Its
 * result intent is then handed back with receiveResult, after which the request screen updates its
 * label.
 */
package mb.taxi.meiabandeirada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

import mb.taxi.meiabandeirada.activity.CauseActivity;
import mb.taxi.meiabandeirada.activity.CauseCancelActivity;
import mb.taxi.meiabandeirada.activity.ProjectsActivity;
import mb.taxi.meiabandeirada.activity.RequestActivity;
import mb.taxi.meiabandeirada.activity.base.BaseActivity;

/** The next step's number checks and summary, and the request's options. */
public class OptionsTest extends AppTest {

    /** Answers the number dialog shown with an error; gives the error and the dialog's hint. */
    static String answerNumber(String number) {
        // Only the last two dialogs matter: the number prompt and the message explaining why it
        // was shown. Their order is not assumed, so each one is classified by whether its first
        // child is an EditText.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        String error = "";
        AlertDialog ask = null;
        // Either order gives message then hint. For example, prompt first makes "hint: " and then
        // "message hint: ", while message first makes "message " and then "message hint: "; the
        // trim removes the trailing space.
        for (Dialog d : shown.subList(shown.size() - 2, shown.size())) {
            View child = ((ViewGroup) shadowOf((AlertDialog) d).getView()).getChildAt(0);
            if (child instanceof EditText) {
                ask = (AlertDialog) d;
                ((EditText) child).setText(number);
                error += ((EditText) child).getHint() + ": ";
            } else {
                error = message((AlertDialog) d) + " " + error;
            }
        }
        // Confirming makes the screen check the number and, when needed, show the next prompt
        // pair; idle(0) lets it react before the next call reads the dialog list.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        return error.trim();
    }

    /**
     * A toggle button's text color is how these tests tell the selected option from the others.
     */
    static int look(Activity activity, int id) {
        return ((Button) activity.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void numberChecksThenSummaryWithRoundedKmFare() {
        login(PASSENGER, PASSWORD);
        // Rua da Consolação (no number) to Aeroporto de Congonhas (no number)
        RequestActivity activity = openLink("&init_lat=-23.5476&init_lng=-46.6457&end_lat=-23.6261&end_lng=-46.6564");
        // Neither address has a number, so the screen opens with two dialogs: the origin prompt
        // and its message.
        waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
        // Each call returns the message of the prompt it answers. "12A" brings back the origin
        // prompt as one to correct, "12" settles the origin and leads to the destination prompt,
        // and "7" completes it.
        assertEquals("O número do endereço de origem precisa ser informado. Número da origem:", answerNumber("12A"));
        assertEquals("O número do endereço de origem precisa ser corrigido. Número da origem:", answerNumber("12"));
        assertEquals("O número do endereço de destino precisa ser informado. Número do destino:", answerNumber("7"));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.rla_summary_container).getVisibility());
        assertEquals("Rua da Consolação, 12", text(activity, R.id.txt_origin_address));
        assertEquals("Aeroporto de Congonhas", text(activity, R.id.txt_destination_address));
        // The distance keeps two decimals, while the fare is computed on the distance rounded to 9
        // km.
        assertEquals("Distância: 8.76 KM", text(activity, R.id.txt_km));
        assertEquals("R$ 24,75", text(activity, R.id.txt_tax_value)); // 9 km × 2.75
        // For this passenger, the project, observation and cause edit buttons are all shown.
        for (int id : new int[]{R.id.imb_edit_projects, R.id.imb_edit_obs, R.id.imb_edit_cause}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void summaryInMetresAndRowsHiddenBySettings() {
        // For this user, the settings hide the project, observation and cause rows, and the short
        // trip is shown in metres.
        login(BRUNO, BRUNO_PASSWORD);
        // MASP to Avenida Paulista, 900
        RequestActivity activity = openLink("&init_lat=-23.5614&init_lng=-46.6559&end_lat=-23.5668&end_lng=-46.6493");
        View summary = activity.findViewById(R.id.rla_summary_container);
        waitFor(() -> summary.getVisibility() == View.VISIBLE);
        // Under one kilometre the distance is given in metres. The fare uses 0.9 km (900.9 m to
        // one decimal) rather than a whole kilometre, at a different rate from the first test's.
        assertEquals("Distância: 900.9 Metros", text(activity, R.id.txt_km));
        assertEquals("R$ 2,79", text(activity, R.id.txt_tax_value)); // 0.9 km × 3.10
        for (int id : new int[]{R.id.projects_title, R.id.imb_edit_projects, R.id.btn_help_projects, R.id.projects_separator,
                R.id.obs_title, R.id.imb_edit_obs, R.id.btn_help_observation, R.id.obs_separator,
                R.id.cause_title, R.id.imb_edit_cause, R.id.cause_separator}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void shareSeatsAndScheduleChangeLookAndDraft() {
        RequestActivity activity = openRequest();
        // on is the text color of a selected toggle and off that of an unselected one.
        int on = activity.getColor(R.color.mb_text_primary_inverse), off = activity.getColor(R.color.mb_text_primary);

        // Share yes and no are exclusive: each click sets the draft's shared flag and swaps the
        // two colors.
        activity.findViewById(R.id.btn_toggle_share_yes).performClick();
        assertTrue(app.getAppState().isShared());
        assertEquals(on, look(activity, R.id.btn_toggle_share_yes));
        assertEquals(off, look(activity, R.id.btn_toggle_share_no));
        activity.findViewById(R.id.btn_toggle_share_no).performClick();
        assertFalse(app.getAppState().isShared());
        assertEquals(off, look(activity, R.id.btn_toggle_share_yes));
        assertEquals(on, look(activity, R.id.btn_toggle_share_no));

        int[] seats = {R.id.btn_toggle_length_one, R.id.btn_toggle_length_two, R.id.btn_toggle_length_three,
                R.id.btn_toggle_length_four};
        // Seats are clicked out of order, so each step checks that only the clicked button is
        // colored and that the draft holds its index plus one.
        for (int i : new int[]{3, 1, 2, 0}) {
            activity.findViewById(seats[i]).performClick();
            assertEquals(i + 1, app.getAppState().getPassengers());
            for (int j = 0; j < 4; j++) assertEquals(j == i ? on : off, look(activity, seats[j]));
        }

        // Yes: the date picker, then the time picker; tomorrow 10:30 is kept
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        schedule(activity, tomorrow, 10, 30);
        assertTrue(app.getAppState().isScheduled());
        assertEquals(on, look(activity, R.id.btn_toggle_schedule_yes));
        // The date button shows the chosen day and time after the icon placeholder, formatted
        // day/month/year.
        assertEquals(String.format("{gmd_edit} %1$td/%1$tm/%1$tY 10:30", tomorrow), text(activity, R.id.imb_edit_date));
        assertEquals(10, app.getAppState().getDate().get(Calendar.HOUR_OF_DAY));
        // Turning schedule off clears the flag and hides the date button.
        activity.findViewById(R.id.btn_toggle_schedule_no).performClick();
        assertFalse(app.getAppState().isScheduled());
        assertEquals(on, look(activity, R.id.btn_toggle_schedule_no));
        assertEquals(off, look(activity, R.id.btn_toggle_schedule_yes));
        assertEquals(View.GONE, activity.findViewById(R.id.imb_edit_date).getVisibility());

        // Today at 00:00 has passed: refused, and schedule turns off
        schedule(activity, Calendar.getInstance(), 0, 0);
        assertEquals(app.getString(R.string.error_date_before_now), dialog());
        assertFalse(app.getAppState().isScheduled());
        // The refusal also leaves the no toggle selected and the date button hidden, as if yes had
        // never been pressed.
        assertEquals(on, look(activity, R.id.btn_toggle_schedule_no));
        assertEquals(View.GONE, activity.findViewById(R.id.imb_edit_date).getVisibility());
    }

    /**
     * Answers the two pickers that schedule-yes opens, date first and then time. Each confirm is
     * followed by idle(0), so the next picker is the latest dialog when it is read.
     */
    static void schedule(RequestActivity activity, Calendar day, int hour, int minute) {
        activity.findViewById(R.id.btn_toggle_schedule_yes).performClick();
        idle(0);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    @Test
    public void observationAndProjectsFillDraftAndLabels() {
        RequestActivity activity = openRequest();
        // The observation is stored as typed, while the edit button shows it upper-cased after the
        // icon placeholder.
        activity.findViewById(R.id.imb_edit_obs).performClick();
        type("Portão 2");
        assertEquals("Portão 2", app.getAppState().getObservation());
        assertEquals("{gmd_edit} PORTÃO 2", text(activity, R.id.imb_edit_obs));

        activity.findViewById(R.id.imb_edit_projects).performClick();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The project picker is started for a result with request code 2; the test builds it from
        // that same intent.
        assertEquals(2, started.requestCode);
        ProjectsActivity projects = Robolectric.buildActivity(ProjectsActivity.class, started.intent).setup().get();
        ListView results = projects.findViewById(R.id.projects_list), chosen = projects.findViewById(R.id.projects_list_choosed);
        View confirm = projects.findViewById(R.id.btn_confirm_projects);
        // Confirming with nothing chosen shows the at-least-one error.
        confirm.performClick();
        assertEquals(app.getString(R.string.error_select_at_least_one_project), text(projects, R.id.notification));

        // The "centro" search gives four results; tapping the first moves it to the chosen list
        // and leaves three.
        searchProjects(projects, "centro", 4);
        tapView(results, 0); // Edifício Aurora
        assertEquals(3, results.getCount());
        // Adding a project that is already chosen is refused with its own error.
        searchProjects(projects, "aurora", 1);
        tapView(results, 0);
        assertEquals(app.getString(R.string.error_project_already_added), text(projects, R.id.notification));
        searchProjects(projects, "centro", 4);
        doubleTapView(results, 1); // Manutenção Predial, once
        // A double tap moves a project only once, so the chosen list holds two; a double tap there
        // takes it back out only once.
        assertEquals(2, chosen.getCount());
        doubleTapView(chosen, 1); // and back, once
        assertEquals(1, chosen.getCount());
        confirm.performClick();
        assertTrue(projects.isFinishing());
        assertEquals(1, app.getAppState().getProjects().size());
        assertEquals("Edifício Aurora", app.getAppState().getProjects().get(0).getName());
        // The picker's result intent is handed back to the request screen, which then labels its
        // button with the chosen project.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(projects).getResultIntent());
        assertEquals("{gmd_edit} Edifício Aurora", text(activity, R.id.imb_edit_projects));
    }

    /** With the server down, the cause, cancel-cause and project lists show as empty. */
    @Test
    public void causesAndProjectsOffline() {
        // Logging in first and then stopping the test server makes the list loads below fail.
        login(PASSENGER, PASSWORD);
        server.stop();
        for (Class<? extends Activity> screen : List.of(CauseActivity.class, CauseCancelActivity.class)) {
            Activity causes = Robolectric.buildActivity(screen).setup().get();
            settle();
            // Both cause screens show the no-cause text when loading fails.
            assertEquals("Nenhum motivo", text(causes, R.id.projects_empty));
        }
        ProjectsActivity projects = Robolectric.buildActivity(ProjectsActivity.class).setup().get();
        ((TextView) projects.findViewById(R.id.txt_projects)).setText("centro");
        projects.findViewById(R.id.btn_search_projects).performClick();
        settle();
        // A failed project search reports its own error in the same empty view.
        assertEquals(app.getString(R.string.error_project_search_empty), text(projects, R.id.projects_empty));
    }

    /**
     * Types the query, runs the search and waits until the list holds count items and no progress
     * dialog shows, so callers can tap results right away.
     */
    static void searchProjects(ProjectsActivity projects, String query, int count) {
        ((TextView) projects.findViewById(R.id.txt_projects)).setText(query);
        projects.findViewById(R.id.btn_search_projects).performClick();
        ListView results = projects.findViewById(R.id.projects_list);
        waitFor(() -> results.getCount() == count && !BaseActivity.isProgressShowing());
    }

    @Test
    public void causeScreenFillsDraftAndLabel() {
        RequestActivity activity = openRequest();
        activity.findViewById(R.id.imb_edit_cause).performClick();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The cause picker uses request code 99.
        assertEquals(99, started.requestCode);
        CauseActivity cause = Robolectric.buildActivity(CauseActivity.class, started.intent).setup().get();
        ListView reasons = cause.findViewById(R.id.projects_list);
        // The four causes load when the screen opens, with no search needed.
        waitFor(() -> reasons.getCount() == 4);
        View confirm = cause.findViewById(R.id.btn_confirm_projects);
        confirm.performClick();
        assertEquals(app.getString(R.string.error_select_at_least_one_project), text(cause, R.id.notification));
        assertFalse(cause.isFinishing());

        tapView(reasons, 0);
        doubleTapView(cause.findViewById(R.id.projects_list_choosed), 0); // unchosen, once
        // With the only cause taken back out, confirming is refused again.
        confirm.performClick();
        assertFalse(cause.isFinishing());
        // Choosing the cause again lets the confirm finish the screen and put it first in the
        // draft's causes.
        tapView(reasons, 0);
        confirm.performClick();
        assertTrue(cause.isFinishing());
        assertEquals("Reunião com cliente", app.getAppState().getCauses().get(0).getName());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(cause).getResultIntent());
        assertEquals("{gmd_edit} Reunião com cliente", text(activity, R.id.imb_edit_cause));
    }
}
