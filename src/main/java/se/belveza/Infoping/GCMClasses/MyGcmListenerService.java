/*
 * Handles each incoming Firebase push message in two steps. First it posts the message's push_key,
 * together with the token from InfoPingApplication.getToken_2, to the push_upd endpoint; the reply
 * is only logged. Then it builds a NotificationEntity from the message data, using getOr to supply
 * defaults for missing keys. If the application reports a current activity, the entity and alert
 * text go to the application's handleNotification. Otherwise a system notification is posted, and
 * tapping it opens MainActivity carrying the entity.
 */
package se.belveza.Infoping.GCMClasses;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;

import java.util.Map;

import se.belveza.Infoping.Entities.NotificationEntity;
import se.belveza.Infoping.Helpers.RandomHelper;
import se.belveza.Infoping.InfoPingApplication;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Views.MainView.MainActivity;

public class MyGcmListenerService extends FirebaseMessagingService
{

	protected InfoPingApplication infoPingApplication;

	/**
	 * Returns the value mapped to key, or ifNotFound when the key is absent or mapped to null; an
	 * empty string counts as found and is returned unchanged.
	 */
	public String getOr( Map<String, String> map, String key, String ifNotFound )
	{
		String result = map.get( key );
		if( result == null )
		{
			result = ifNotFound;
		}

		return result;
	}

	@Override
	public void onMessageReceived( RemoteMessage message )
	{
		String from = message.getFrom();
		// Raw Map from getData; its values are read as String, either through casts or through
		// getOr.
		Map data = message.getData();

		Log.e( "GCM", from + " " + data.toString() );

		// new push key in each push notification
		JsonObject jsonRoot = new JsonObject();
		JsonObject jsonSub = new JsonObject();

		// The request body has the shape {"Q":{"token":…,"push_key":…,"push_enabled":1}}. The call
		// is asynchronous, so the notification below is built without waiting for the reply.
		jsonSub.addProperty( "token", InfoPingApplication.getToken_2( this ) );
		jsonSub.addProperty( "push_key", ( String ) data.get( "push_key" ) );
		jsonSub.addProperty( "push_enabled", 1 );
		jsonRoot.add( "Q", jsonSub );
		Ion.with( getApplicationContext() ).load( RandomHelper.newApiBaseURL + "push_upd" )
				.setJsonObjectBody( jsonRoot )
				.asJsonObject()
				.setCallback( ( e, result ) -> Log.d( "Infoping GCM", "push_upd Result: " + ( result != null ? result.toString() : "null" ) ) );


		infoPingApplication = ( InfoPingApplication ) getApplicationContext();

		// A missing org_key becomes 0 and a missing message_key becomes -1. A value that is not a
		// whole number makes Integer.parseInt throw NumberFormatException, so neither path below
		// runs.
		NotificationEntity notificationEntity = new NotificationEntity( Integer.parseInt( getOr( data, "org_key", "0" ) ), getOr( data, "node_id", "" ), Integer.parseInt( getOr( data, "message_key", "-1" ) ), getOr( data, "sender", "" ) ); // create object

		// With an activity in front, the app shows the message itself and no system notification
		// is posted.
		if( ( ( InfoPingApplication ) getApplicationContext() ).getCurrentActivity() != null )
		{

			// A message without a type is treated as new_msg, which passes an empty alert.
			String pushType = getOr( data, "type", "new_msg" );
			String alert = "";

			if( !pushType.equals( "new_msg" ) )
			{
				// If it's not a new massage push type, the alert is only shown as alert (not new message notification banner)
				alert = getOr( data, "alert", "" );
			}

			( ( InfoPingApplication ) getApplicationContext() ).handleNotification( notificationEntity, alert );
		}
		else
		{

			NotificationManager mNotifyMgr =
					( NotificationManager ) getSystemService( NOTIFICATION_SERVICE );

			// Safety Check if notification Manager is available
			if( mNotifyMgr == null ) return;

			Intent resultIntent = new Intent( this, MainActivity.class );
			// Stored under the key "NotificationEntity", so MainActivity has to read it with that
			// same key.
			resultIntent.putExtra( NotificationEntity.class.getSimpleName(), notificationEntity );

			// Generate Pending Intent for the Activity, under the notification's id so each keeps its own message.
			int notificationId = RandomHelper.randInt( 1, 9999 );
			// The same random number, between 1 and 9999, is also the id given to notify at the
			// end, which ties the banner to this intent.
			PendingIntent pendingIntent = PendingIntent.getActivity( this, notificationId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT );

			// Decide what sound to play, taken from the message data
			Uri notificationSound;

			// Only the four listed file names map to their own raw resources. A missing or unknown
			// name, e.g. "" or "ding.wav", falls through to ping0.
			switch( getOr( data, "sound", "" ) )
			{
				case "ping1.wav":
					notificationSound = Uri.parse( "android.resource://" + getPackageName() + "/" + R.raw.ping1 );
					break;
				case "ping2.wav":
					notificationSound = Uri.parse( "android.resource://" + getPackageName() + "/" + R.raw.ping2 );
					break;
				case "ping3.wav":
					notificationSound = Uri.parse( "android.resource://" + getPackageName() + "/" + R.raw.ping3 );
					break;
				case "sonar.wav":
					notificationSound = Uri.parse( "android.resource://" + getPackageName() + "/" + R.raw.sonar );
					break;
				default:
					notificationSound = Uri.parse( "android.resource://" + getPackageName() + "/" + R.raw.ping0 );
					break;
			}

			// Build Notification itself. Set image, colors, texts and alerts.
			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder( this )
							.setSmallIcon( R.drawable.infoping_white_transparent )
							.setColor( ContextCompat.getColor( this, R.color.IPGreen ) )
							.setContentTitle( "Infoping" )
							.setStyle( new NotificationCompat.BigTextStyle().bigText( ( CharSequence ) data.get( "alert" ) ) )
							.setSound( notificationSound )
							.setDefaults( Notification.DEFAULT_VIBRATE )
							.setContentText( ( CharSequence ) data.get( "alert" ) );

			// Tapping opens MainActivity, and auto-cancel removes the banner at the same time.
			mBuilder.setContentIntent( pendingIntent );
			mBuilder.setAutoCancel( true );

			// From Android O a notification needs a channel or it is not shown; older versions
			// skip this block.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
			{
				CharSequence name = getApplicationContext().getString( R.string.notification_channel_messages );
				int importance = NotificationManager.IMPORTANCE_DEFAULT;
				NotificationChannel mChannel = new NotificationChannel( "notification_channel_messages", name, importance );

				mBuilder.setChannelId( "notification_channel_messages" );
				// Creating a channel whose id already exists leaves the user's settings for it in
				// place, so repeating this on every message changes nothing.
				mNotifyMgr.createNotificationChannel( mChannel );
			}

			// Finally Show Notification.
			mNotifyMgr.notify(
					notificationId,
					mBuilder.build()
			);
		}
	}
}
