/*
 * Holds the ten delivery and reminder settings of a message and converts them to and from a JSON
 * object with snake_case keys. Callers get an instance from getDefault, from the field-by-field
 * constructor or from a parsed JSON object, adjust it through the setters, and call asJsonObject
 * to send it. Every numeric setting is written as a JSON string, and the JSON constructor reads it
 * back with Gson's getAsInt, which also parses numeric strings. So an object produced by
 * asJsonObject can be passed straight back into the JSON constructor.
 */
package se.belveza.Infoping.Entities;

import com.google.gson.JsonObject;

public class MessageSettings {

    private int days;
    /**
     * Kept as text in the "HH:mm:ss" form that getDefault uses. It is passed through without being
     * parsed or checked.
     */
    private String time;
    private int reminderAfterSent;
    private int reminderBeforeExpire;
    private int messageDeliveryTypeKey;
    private int pushResponse;
    private int firstHidden;
    private int firstCount;
    private int allowComment;
    private int permissionDetail;

    /**
     * Leaves every int at 0 and time null, so a caller must set the fields, as getDefault does.
     */
    public MessageSettings(){

    }
    public MessageSettings(int days, String time, int reminderAfterSent, int reminderBeforeExpire, int messageDeliveryTypeKey, int pushResponse, int firstHidden, int firstCount, int allowComment, int permissionDetail){
        this.days = days;
        this.time = time;
        this.reminderAfterSent = reminderAfterSent;
        this.reminderBeforeExpire = reminderBeforeExpire;
        this.messageDeliveryTypeKey = messageDeliveryTypeKey;
        this.pushResponse = pushResponse;
        this.firstHidden = firstHidden;
        this.firstCount = firstCount;
        this.allowComment = allowComment;
        this.permissionDetail = permissionDetail;
    }

    /**
     * Every one of the ten keys must be present: Gson's get returns null for an absent key, and
     * the next call then throws a NullPointerException. A value such as "365" or 365 both give the
     * int 365, but a non-numeric string throws a NumberFormatException.
     */
    public MessageSettings(JsonObject jSettingsObj) {
        this.days = jSettingsObj.get("days").getAsInt();
        this.time = jSettingsObj.get("time").getAsString();
        this.reminderAfterSent = jSettingsObj.get("reminder_after_sent").getAsInt();
        this.reminderBeforeExpire = jSettingsObj.get("reminder_before_expire").getAsInt();
        this.messageDeliveryTypeKey = jSettingsObj.get("message_delivery_type_key").getAsInt();
        this.pushResponse = jSettingsObj.get("push_response").getAsInt();
        this.firstHidden = jSettingsObj.get("first_hidden").getAsInt();
        this.firstCount = jSettingsObj.get("first_count").getAsInt();
        this.allowComment = jSettingsObj.get("allow_comment").getAsInt();
        this.permissionDetail = jSettingsObj.get("permission_detail").getAsInt();
    }

    /**
     * Builds a fresh instance each call, so a caller can change the result without affecting later
     * defaults. Days becomes 365, time "17:00:00", delivery type key 3 and first count 1, and
     * every other setting 0.
     */
    public static MessageSettings getDefault() {
        MessageSettings messageSettings = new MessageSettings();
        messageSettings.setDays(365);
        messageSettings.setTime("17:00:00");
        messageSettings.setReminderAfterSent(0);
        messageSettings.setReminderBeforeExpire(0);
        messageSettings.setPermissionDetail(0);
        messageSettings.setMessageDeliveryTypeKey(3);
        messageSettings.setPushResponse(0);
        messageSettings.setFirstHidden(0);
        messageSettings.setFirstCount(1);
        messageSettings.setAllowComment(0);
        return messageSettings;
    }

    /**
     * Each int goes out as a string, so days 365 becomes the JSON string "365" rather than the
     * number 365. A null time is stored as JSON null, which the JSON constructor's getAsString
     * then rejects.
     */
    public JsonObject asJsonObject(){
        JsonObject jObj = new JsonObject();

        jObj.addProperty("days", Integer.toString(this.days));
        jObj.addProperty("time", this.time);
        jObj.addProperty("reminder_after_sent", Integer.toString(this.reminderAfterSent));
        jObj.addProperty("reminder_before_expire", Integer.toString(this.reminderBeforeExpire));
        jObj.addProperty("message_delivery_type_key", Integer.toString(this.messageDeliveryTypeKey));
        jObj.addProperty("push_response", Integer.toString(this.pushResponse));
        jObj.addProperty("first_hidden", Integer.toString(this.firstHidden));
        jObj.addProperty("first_count", Integer.toString(this.firstCount));
        jObj.addProperty("allow_comment", Integer.toString(this.allowComment));
        jObj.addProperty("permission_detail", Integer.toString(this.permissionDetail));

        return jObj;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getMessageDeliveryTypeKey() {
        return messageDeliveryTypeKey;
    }

    public void setMessageDeliveryTypeKey(int messageDeliveryTypeKey) {
        this.messageDeliveryTypeKey = messageDeliveryTypeKey;
    }

    public int getPushResponse() {
        return pushResponse;
    }

    public void setPushResponse(int pushResponse) {
        this.pushResponse = pushResponse;
    }

    public int getFirstHidden() {
        return firstHidden;
    }

    public void setFirstHidden(int firstHidden) {
        this.firstHidden = firstHidden;
    }

    public int getFirstCount() {
        return firstCount;
    }

    public void setFirstCount(int firstCount) {
        this.firstCount = firstCount;
    }

    public int getAllowComment() {
        return allowComment;
    }

    public void setAllowComment(int allowComment) {
        this.allowComment = allowComment;
    }

    public int getReminderAfterSent() {
        return reminderAfterSent;
    }

    public void setReminderAfterSent(int reminderAfterSent) {
        this.reminderAfterSent = reminderAfterSent;
    }

    public int getReminderBeforeExpire() {
        return reminderBeforeExpire;
    }

    public void setReminderBeforeExpire(int reminderBeforeExpire) {
        this.reminderBeforeExpire = reminderBeforeExpire;
    }

    public int getPermissionDetail() {
        return permissionDetail;
    }

    public void setPermissionDetail(int permissionDetail) {
        this.permissionDetail = permissionDetail;
    }
}
