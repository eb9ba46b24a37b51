/*
 * Restarts push registration whenever Firebase refreshes the instance token, starting
 * RegistrationIntentService without an email extra.
 */
package mb.taxi.meiabandeirada.push.service;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MBInstanceIdService extends FirebaseInstanceIdService
{
    @Override
    public void onTokenRefresh()
    {
		Intent intent = new Intent(this, RegistrationIntentService.class);
		startService(intent);
    }
}
