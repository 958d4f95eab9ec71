/*
 * Sends a refreshed Firebase device token to the server's device_upd endpoint, along with account
 * and device details. onTokenRefresh fetches the new token and passes it to
 * sendRegistrationToServer. That method skips the request when the token equals the one saved in
 * shared preferences under GCMDeviceToken. The reply is handled asynchronously and only logged.
 */
package se.belveza.Infoping.GCMClasses;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;

import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

import se.belveza.Infoping.Helpers.RandomHelper;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService
{
    @Override
    public void onTokenRefresh()
    {
        //Get hold of the registration token
        String inf_token = FirebaseInstanceId.getInstance().getToken();

        // send to server
        sendRegistrationToServer( inf_token );
    }

    private void sendRegistrationToServer( String deviceToken )
    {
        // In here, send device token to server to store in database
		Log.i( "Token", "Device token refreshed" );

        // The same "prefs" store supplies the saved device token, the session token and the chosen
        // language below.
        SharedPreferences prefs = getSharedPreferences( "prefs", Context.MODE_PRIVATE );

        String existingToken = prefs.getString("GCMDeviceToken", "");

        if (existingToken.equals(deviceToken))
        {
            // The token hasn't changed, no need to update the server
            return;
        }

        String app_ver = "";
        PackageInfo pInfo = null;
        try
        {
            // Flags 0 asks only for the basic package info, which is enough to read versionName.
            pInfo = getPackageManager().
                    getPackageInfo(
                            getApplicationContext().getPackageName(),
                            0
                    );
        }
        catch( PackageManager.NameNotFoundException e )
        {
            e.printStackTrace();
        }
        app_ver = pInfo.versionName;

        // ** device_upd
        JsonObject jsonRoot = new JsonObject();
        JsonObject jsonSub = new JsonObject();

        jsonSub.addProperty( "token", prefs.getString( "token", "" ) );
        jsonSub.addProperty( "device_token", deviceToken );
        // The raw offset in milliseconds is converted to whole hours by truncation: an offset of
        // 19800000 ms (5.5 h) becomes 5.
        jsonSub.addProperty( "time_zone", TimeUnit.HOURS.convert( new GregorianCalendar().getTimeZone().getRawOffset(), TimeUnit.MILLISECONDS ) ); // hack, must take summertime into account
        jsonSub.addProperty( "phone_name", "Android" );
        jsonSub.addProperty( "app_version", app_ver );
        // The language falls back to "en" when none was chosen.
        jsonSub.addProperty( "lang", prefs.getString( "selectedLanguage", "en" ) );
        jsonSub.addProperty( "os", "droid" );

        jsonRoot.add( "Q", jsonSub );

        Ion.with( getBaseContext() ).load( RandomHelper.newApiBaseURL + "device_upd" )
                .setJsonObjectBody( jsonRoot )
                .asJsonObject()
                .setCallback( ( e, result ) ->
                {
                    // e is set when the request fails; result is only read when e is null.
                    if( e != null )
                    {
                        Log.e( "Tokenupdate", "connection error" );
                    }
                    else
                    {
                        Log.e( "Tokenupdate Response", result.toString() );

                        // The payload sits under the "A" key of the reply, with a "status" field
                        // inside.
                        JsonObject answer = result.getAsJsonObject( "A" );

                        answer.get( "status" ).getAsString().equals( "1" );
                    }
                } );
        // ** device_upd end
    }
}
