/*
 * Turns each incoming push, whose bundle carries a command string and a JSON payload, into a
 * broadcast limited to this app and, for known commands, a system notification that opens
 * RequestActivity. onReceive builds both intents first, then branches on the command to pick the
 * notification text, reading payload fields through getPayloadValue. Some branches consult
 * MBApplication state and return early, sending neither broadcast nor notification, when the event
 * is already known on the device. Unknown commands are still broadcast but never shown as a
 * notification.
 */
package mb.taxi.meiabandeirada.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.text.NumberFormat;
import java.util.Locale;

import mb.taxi.meiabandeirada.R;
import mb.taxi.meiabandeirada.activity.RequestActivity;
import mb.taxi.meiabandeirada.data.MBApplication;

import org.json.JSONObject;

public class PushHandler extends com.microsoft.windowsazure.notifications.NotificationsHandler
{
	@Override
	public void onReceive(Context context, Bundle bundle)
	{
		String command = bundle.getString("command");
		// A missing command becomes empty so the equals checks below run and it lands in the final
		// else: broadcast, no notification.
		if (command == null) command = "";
		
		String payload = bundle.getString("payload");
		
		log("[PushHandler.onReceive] Command " + command + ", Value " + payload);
		
		String notificationTitle = context.getString(R.string.example_title_notification);
		String notificationMessage = context.getString(R.string.example_description_notification);

		Intent broadcastedIntent = new Intent("mb.taxi.meiabandeirada.extra.newPushNotification");
		broadcastedIntent.putExtra("mb.taxi.meiabandeirada.command", command);
		// Adding the command as its own boolean extra lets a receiver test for one command by key
		// instead of comparing strings.
		broadcastedIntent.putExtra(command, true);
		broadcastedIntent.putExtra("mb.taxi.meiabandeirada.command.payload", payload);
		// Limits delivery of the broadcast to receivers inside this app's package.
		broadcastedIntent.setPackage(context.getPackageName());
		
		// Used both as the notification's tap target and as the carrier of command extras that the
		// MBApplication checks below read.
		Intent intent = new Intent(context, RequestActivity.class);
		intent.putExtra(command, true);
		intent.putExtra("mb.taxi.meiabandeirada.command.payload", payload);
		
		Boolean shouldShowNotification = true;
		
		if (command.equals("mb.taxi.meiabandeirada.command.newRideRequest"))
		{
			// Returning here skips the broadcast as well as the notification.
			if (MBApplication.getInstance().isCurrentSolicitation(context, intent))
			{
				MBApplication.logInfo("[PushHandler.onReceive] The user already knows about this ride. Ignoring...");
				return;
			}
			
			notificationTitle = context.getString(R.string.notification_title_new_ride);
			notificationMessage = context.getString(R.string.notification_description_new_ride);
		}
		
		else if (command.equals("mb.taxi.meiabandeirada.command.coopChanged"))
		{
			// No notification when the cooperative id is zero
			if (getPayloadValue("CoCooperativa", intent).equals("0"))
				shouldShowNotification = false;
			else
			{
				String coopName = getPayloadValue("Nome", intent);
				
				notificationTitle = context.getString(R.string.notification_title_new_coop);
				notificationMessage = String.format(context.getString(R.string.notification_description_new_coop), coopName);
			}
		}
		
		else if (command.equals("mb.taxi.meiabandeirada.command.driverChanged"))
		{
			// No notification when the driver id is zero
			if (getPayloadValue("CoTaxista", intent).equals("0"))
				shouldShowNotification = false;
			else
			{
				// The payload id is parsed and compared with the current trip driver's id; a match
				// returns before broadcasting.
				if (MBApplication.getInstance().getTripState().getDriver() != null && Integer.valueOf(getPayloadValue("CoTaxista", intent)).equals(MBApplication.getInstance().getTripState().getDriver().getId()))
				{
					MBApplication.logInfo("[PushHandler.onReceive] The driver was already assigned to this ride. Ignoring...");
					return;
				}
				
				String name = getPayloadValue("Nome", intent);
				String prefix = getPayloadValue("Prefixo", intent);
				String carName = getPayloadValue("Carro", intent);
				
				// Only the first space-separated word of the name goes into the title; an empty
				// name splits to one empty word, so the title gets an empty string.
				notificationTitle = String.format(context.getString(R.string.notification_title_new_driver), name.split(" ")[0]);
				notificationMessage = String.format(context.getString(R.string.notification_description_new_driver), prefix, carName);
			}
		}
		
		else if (command.equals("mb.taxi.meiabandeirada.command.closeRide"))
		{
			// Request for RideFinish
			
			Double value = Double.valueOf(getPayloadValue("ValorTotal", intent));
			// Brazilian real formatting, e.g. 25.5 becomes R$ 25,50.
			NumberFormat format = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
			
			notificationTitle = context.getString(R.string.notification_title_closed_ride);
			notificationMessage = String.format(context.getString(R.string.notification_description_closed_ride), format.format(value));
		}
		
		else if (command.equals("mb.taxi.meiabandeirada.command.requestRideCancelled"))
		{
			// Request to cancel ride
			if (MBApplication.getInstance().isCancelledByUser(intent))
			{
				MBApplication.logInfo("[PushHandler.onReceive] This ride was cancelled by user on Android. Ignoring...");
				return;
			}
			
			notificationTitle = context.getString(R.string.notification_title_cancelled_ride);
			notificationMessage = context.getString(R.string.notification_description_cancelled_ride);
		}
		
		else shouldShowNotification = false;
		
		// Reached by every command that did not return early, including zero-id and unknown ones.
		context.sendBroadcast(broadcastedIntent);
		
		if (shouldShowNotification)
		{
			MBApplication.getInstance().showNotification(context, intent, notificationTitle, notificationMessage);
		}
	}
	
	/**
	 * Parses the payload extra afresh on each call and returns the key's value as text; getString
	 * also converts numbers, so an id of 0 comes back as "0". A missing payload, invalid JSON or
	 * absent key is printed and yields an empty string.
	 */
	public String getPayloadValue(String key, Intent intent)
	{
		String returnValue = "";
		
		try
		{
			JSONObject json = new JSONObject(intent.getStringExtra("mb.taxi.meiabandeirada.command.payload"));
			returnValue = json.getString(key);
		}
		
		catch (Exception ex)
		{ex.printStackTrace();}
		
		return returnValue;
	}

	/**
	 * Shares its tag with RegistrationIntentService so all push logs filter together.
	 */
	public static void log(String message)
	{
		Log.i("mb.app.push", message);
	}
}
