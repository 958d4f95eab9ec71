/*
 * Serializable holder for one entry with text, a date-time string and an alignment string. It is
 * filled only by Gson through parse and is read-only afterwards.
 */
package se.belveza.Infoping.Entities;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import java.io.Serializable;

import se.belveza.Infoping.Helpers.RandomHelper;

public class YesFirstItem implements Serializable {
    @Expose
    private String text;
    @Expose
    private String dateTime;
    @Expose
    private String alignment;

    /**
     * Uses the shared Gson from RandomHelper. Any field whose key is absent from the JSON stays
     * null, and no format is checked on dateTime or alignment.
     */
    public static YesFirstItem parse(JsonObject jObj){
        return RandomHelper.getGson().fromJson(jObj, YesFirstItem.class);
    }

    public String getText() {
        return text;
    }

    public String getDateTime() {
        return dateTime;
    }

    public String getAlignment() {
        return alignment;
    }
}
