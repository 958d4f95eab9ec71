/*
 * Sends two JSON requests for the new-message flow through Ion and hands the results to
 * caller-supplied listeners asynchronously. Each request wraps its fields in a "Q" object that
 * always carries the token. Each reply is read through its "A" object, whose "status" field
 * decides the outcome. getMessageSettings passes the whole reply on only when status is 1.
 * getSMSReceivers builds a recipient section from users and groups, then reports a connection
 * error, a server error (status 0), or the receiver count and footer key.
 */
package se.belveza.Infoping.Views.NewMessageView;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

import se.belveza.Infoping.Entities.Group;
import se.belveza.Infoping.Entities.GroupMember;
import se.belveza.Infoping.Entities.MessageSettings;
import se.belveza.Infoping.Helpers.RandomHelper;
import se.belveza.Infoping.InfoPingApplication;

public class NewMessageBrain {

    private Context context;


    private SharedPreferences sharedPreferences;

    /**
     * The context is kept because every request needs it, both for Ion and for the token lookup.
     */
    public NewMessageBrain( Context context ){
        this.context = context;
        this.sharedPreferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }


    /**
     * Retrieve messageSettings from server
     */
    public void getMessageSettings(final OnDidReceiveMessageSettingsListener listener){

        // The resulting body has the form {"Q":{"token":...}}.
        JsonObject jsonObj = new JsonObject();
        JsonObject qObject = new JsonObject();


        qObject.addProperty("token", InfoPingApplication.getToken_2(context));


        jsonObj.add("Q", qObject);
        Log.e("New message JSON", jsonObj.toString());


        Ion.with(context)
                .load(RandomHelper.newApiBaseURL + "msgsetting_get")
                .setJsonObjectBody(jsonObj)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // The listener is called only when status is 1. A connection error or any
                        // other status ends without a callback, so the caller must not wait on
                        // one.
                        if (e != null) {
                            return;
                        }

                        if (result.getAsJsonObject("A").get("status").getAsInt() == 1) {
                            Log.e("MessageSettings", result.toString());
                            listener.OnDidReceiveMessageSettings(result);
                        }
                    }
                });


    }


    /**
     * Retrieve the sms receiver and the sms footer from server
     */
    public void getSMSReceivers(MessageSettings messageSettings,
                                int orgKey,
                                ArrayList<GroupMember> users,
                                ArrayList<Group> groups,
                                int responseId,
                                final OnDidReceiveSMSReceiversListener listener){

        JsonObject outerJsonObject = new JsonObject();
        JsonObject qJsonObject = new JsonObject();

        qJsonObject.addProperty("token", InfoPingApplication.getToken_2(context));

        // Add messageSettings
        if( messageSettings != null ){
            qJsonObject.add("msg_setting", messageSettings.asJsonObject());
        }

        // A value of -1 means no organisation key is sent. Any other value is sent as a string,
        // for example 42 becomes "42".
        if( orgKey != -1){
            qJsonObject.addProperty("org_key",  Integer.toString(orgKey));
        }


        // Generate to section containing users and groups
        JsonObject toJsonObject = new JsonObject();
        // Both lists must be non-null. If both are empty, "to" is still sent as an empty object.
        // Two users and one group give {"users":{"user":[{...},{...}]},"nodes":{"node_id":[id]}}.
        if( users.size() > 0 ){

            JsonObject usersJsonObject = new JsonObject();
            JsonArray usersJsonArray = new JsonArray();

            // Convert users to JsonObject
            for(GroupMember user : users){
                JsonObject userJsonObject = new JsonObject();
                userJsonObject.addProperty("phone_number", user.getPhoneNumber());
                userJsonObject.addProperty("user_name", user.getUserName());

                usersJsonArray.add(userJsonObject);
            }

            usersJsonObject.add("user", usersJsonArray);
            toJsonObject.add("users", usersJsonObject);
        }

        if( groups.size() > 0 ){
            JsonObject groupJsonObject = new JsonObject();
            JsonArray groupJsonArray = new JsonArray();

            // Add groups to json array
            for(Group group : groups){

                // Groups are identified to the server only by their node id.
                groupJsonArray.add(new JsonPrimitive(group.getNodeId()));
            }

            groupJsonObject.add("node_id", groupJsonArray);
            toJsonObject.add("nodes", groupJsonObject );
        }



        qJsonObject.add("to", toJsonObject);
        // The response id is sent as a string, and the message text is always sent empty.
        qJsonObject.addProperty("response_id", Integer.toString(responseId));
        qJsonObject.addProperty("message", "");


        outerJsonObject.add("Q", qJsonObject);
        Log.e("SMSReceivers JSON", outerJsonObject.toString());


        Ion.with(context)
                .load(RandomHelper.newApiBaseURL + "msg_smsreceiver")
                .setJsonObjectBody(outerJsonObject)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (e != null) {
                            listener.onConnectionError(e);
                            return;
                        }

                        // Only status 0 counts as a server error here. Any other value is treated
                        // as success, unlike getMessageSettings, which requires exactly 1.
                        if (result.getAsJsonObject("A").get("status").getAsInt() == 0) {
                            Log.e("SMSReceivers", result.toString());
                            listener.onDidReceiveServerError(result);
                        } else {
                            Log.e("SMSReceivers", result.toString());

                            // If the reply lacks these fields or holds JSON null, the listener
                            // receives 0 receivers and an empty footer key.
                            int smsReceiver = 0;
                            String footerKey = "";

                            if( result.has("A") ){

                                if( result.getAsJsonObject("A").has("sms_receiver") && !result.getAsJsonObject("A").get("sms_receiver").isJsonNull() ){
                                    smsReceiver = result.getAsJsonObject("A").get("sms_receiver").getAsInt();
                                }

                                if( result.getAsJsonObject("A").has("sms_footer") && !result.getAsJsonObject("A").get("sms_footer").isJsonNull() ){
                                    footerKey = result.getAsJsonObject("A").get("sms_footer").getAsString();
                                }
                            }

                            listener.onDidReceiveSMSReceivers(smsReceiver, footerKey);
                        }
                    }
                });

    }

    /**
     * Receives the full reply, including the outer "A" wrapper.
     */
    public interface OnDidReceiveMessageSettingsListener{
        void OnDidReceiveMessageSettings(JsonObject response);
    }

    public interface OnDidReceiveResponseTypesListener{
        void onDidReceiveResponseTypes(Exception exception, JsonObject result);
    }

    /**
     * A completed getSMSReceivers request reaches at most one of these methods. A connection
     * failure goes to onConnectionError, status 0 to onDidReceiveServerError, and any other status
     * to onDidReceiveSMSReceivers.
     */
    public interface OnDidReceiveSMSReceiversListener{
        void onDidReceiveSMSReceivers(int smsReceiver, String footerKey);
        void onDidReceiveServerError(JsonObject result);
        void onConnectionError(Exception e);
    }

    public interface OnDidSendMessageListener{
        void onDidSuccessfullySendMessage(JsonObject result, Group sentGroup);
        void onDidReceiveServerError(JsonObject result);
        void onConnectionError(Exception e);
    }
}
