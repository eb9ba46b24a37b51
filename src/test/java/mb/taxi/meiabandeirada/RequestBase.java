package mb.taxi.meiabandeirada;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import mb.taxi.meiabandeirada.activity.RequestActivity;

/** What the request-screen tests share: dialog texts, delayed taps, the deep link. */
public abstract class RequestBase extends AppTest {

    /** The texts inside a view, one a line. */
    static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        String out = "";
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out += text(((ViewGroup) view).getChildAt(i));
        }
        return out;
    }

    /** The message of the latest alert dialog (a TextView in its custom view). */
    static String dialog() {
        return text(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).trim();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Taps a row of a list as the user does; the screens act on it 200 ms later. */
    static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle(250);
    }

    /** Taps a row whose view carries its own click listener. */
    static void tapView(ListView list, int position) {
        list.getAdapter().getView(position, null, list).performClick();
        idle(250);
    }

    /** The request screen opened by a setPick link with the given query. */
    static RequestActivity openLink(String query) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("meiabandeirada://x?action=setPick" + query));
        return Robolectric.buildActivity(RequestActivity.class, intent).setup().get();
    }
}
