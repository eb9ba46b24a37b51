package mb.taxi.meiabandeirada;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import mb.taxi.meiabandeirada.activity.RequestActivity;

/**
 * Launcher: hands on to the request screen, which sends a logged-out user to the login screen.
 */
public class Splash extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, RequestActivity.class));
        finish();
    }
}
