/*
 * Registers this device's Firebase token with an Azure Notification Hub template, on
 * IntentService's worker thread. It reads the stored hub registration id and stored FCM token from
 * MBApplication and registers again when no id is stored or the token has changed; otherwise it
 * only logs. A successful registration stores the new id and token, so a later run with the same
 * token takes the logging path. Any exception is logged and nothing is stored, so the next run
 * tries again.
 */
package mb.taxi.meiabandeirada.push.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.microsoft.windowsazure.messaging.NotificationHub;

import mb.taxi.meiabandeirada.data.MBApplication;

public class RegistrationIntentService extends IntentService
{
    /**
     * Static because the constructor passes it to super, where it names the worker thread.
     */
    private static String logTag = "mb.app.push";
	
    public RegistrationIntentService()
    {super(logTag);}
    
    @Override
    protected void onHandleIntent(final Intent intent)
	{
        try
		{
            String fcmToken = FirebaseInstanceId.getInstance().getToken();

            log("[RegistrationIntentService.onHandleIntent] FCM Registration Token: " + fcmToken);

            String nhRegistrationId = MBApplication.getInstance().getPushRegistrationId(this);
            String registeredTokenId = MBApplication.getInstance().getFcmToken(this);

            // An empty stored id means this device has not yet completed a registration.
            if ("".equals(nhRegistrationId))
			{
                NotificationHub hub = new NotificationHub(MBApplication.getInstance().getMsHub(this), MBApplication.getInstance().getHubConnectionString(this), this);

                log("[RegistrationIntentService.onHandleIntent] Attempting a new registration with NH using FCM token : " + fcmToken);

                String templateName = "Default";
                // The hub fills $(command) and $(payload) from each send and delivers them under
                // data, which is where PushHandler reads "command" and "payload".
                String template = "{\"data\":{\"command\":\"$(command)\", \"payload\":\"$(payload)\"}}";
				
				// Passed as the registration's tag; null when the service was started by
				// MBInstanceIdService.
				String userEmail = intent.getStringExtra("email");

                nhRegistrationId = hub.registerTemplate(fcmToken, templateName, template, userEmail).getRegistrationId();

                log("[RegistrationIntentService.onHandleIntent] New NH Registration Successfully - RegId : " + nhRegistrationId);

                MBApplication.getInstance().setPushRegistrationId(this, nhRegistrationId);
                MBApplication.getInstance().setFcmToken(this, fcmToken);
            }

            else if(!registeredTokenId.equals(fcmToken))
			{
                // Same registration as above; a changed token calls for a new hub registration
                // bound to it.
                NotificationHub hub = new NotificationHub(MBApplication.getInstance().getMsHub(this), MBApplication.getInstance().getHubConnectionString(this), this);

                log("[RegistrationIntentService.onHandleIntent] NH Registration refreshing with token : " + fcmToken);

				String templateName = "Default";
                String template = "{\"data\":{\"command\":\"$(command)\", \"payload\":\"$(payload)\"}}";
				
				String userEmail = intent.getStringExtra("email");

                nhRegistrationId = hub.registerTemplate(fcmToken, templateName, template, userEmail).getRegistrationId();

                log("New NH Registration Successfully - RegId : " + nhRegistrationId);

                // Stored only after registerTemplate returns, so a failed call leaves the old
                // values and forces a retry.
                MBApplication.getInstance().setPushRegistrationId(this, nhRegistrationId);
                MBApplication.getInstance().setFcmToken(this, fcmToken);
            }

            else
                log("[RegistrationIntentService.onHandleIntent] Previously Registered Successfully - RegId : " + nhRegistrationId);
        }

        catch (Exception ex)
		{
            log("[RegistrationIntentService.onHandleIntent] Failed to complete registration");
            // String.valueOf turns a null exception message into the text "null" instead of
            // passing null to the logger.
            log(String.valueOf(ex.getMessage()));
        }
    }

    public static void log(String message)
	{Log.i("mb.app.push", message);}
}
