/*
 * Deletes a message on the server by posting a "Q" object holding the session token, the message
 * key and delete set to 1 to the msg_upd endpoint through Ion.
 */
package se.belveza.Infoping.Views.MessageFeedView;

import android.content.Context;

import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;

import se.belveza.Infoping.Helpers.RandomHelper;
import se.belveza.Infoping.InfoPingApplication;

public class MessageFeedBrain {
    private Context context;

    public MessageFeedBrain(Context context) {
        this.context = context;
    }

    public interface OnDidDeleteMessageListener {
        void didDeleteMessage(Exception e, JsonObject result);
    }

    public void deleteMessageWithMessageKey(int message_key, OnDidDeleteMessageListener listener) {
        JsonObject json = new JsonObject();
        JsonObject Q = new JsonObject();
        Q.addProperty("token", InfoPingApplication.getToken_2(context));
        Q.addProperty("message_key", message_key);
        Q.addProperty("delete", 1);
        json.add("Q", Q);

        Ion.with(context).load(RandomHelper.newApiBaseURL + "msg_upd").setJsonObjectBody(json).asJsonObject().setCallback((e, result) -> {
            // The listener runs only when the reply's A.status is 1. On a network error or any
            // other status it is never called.
            if (result != null && result.getAsJsonObject("A").get("status").getAsInt() == 1) {
                listener.didDeleteMessage(e, result);
            }
        });
    }
}
