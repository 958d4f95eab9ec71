/*
 * Holds a user's sender, receiver and admin flags. Each flag is stored as the int 1 or 0, and the
 * type can be persisted through the SugarRecord ORM it extends. Instances come from Gson via parse
 * or are built up with the boolean setters. The boolean getters and the combined checks then read
 * the flags back.
 */
package se.belveza.Infoping.Entities;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;

import java.io.Serializable;

import se.belveza.Infoping.Helpers.RandomHelper;

public class Permissions extends SugarRecord implements Serializable {
    @Expose
    private int isSender;
    @Expose
    private int isReceiver;
    @Expose
    private int isAdmin;

    /**
     * Delegates to the shared Gson instance from RandomHelper. Flags absent from the JSON stay 0
     * and therefore read as false.
     */
    public static Permissions parse(JsonObject jObj){
        return RandomHelper.getGson().fromJson(jObj, Permissions.class);
    }

    /**
     * Only the exact value 1 counts as true, so a stored 2 or -1 reads as false.
     */
    public boolean isSender() {
        return isSender==1;
    }
    public boolean isReceiver() {
        return isReceiver==1;
    }
    public boolean isAdmin() {
        return isAdmin==1;
    }

    /**
     * True only for the combination admin 1, sender 0 and receiver 0.
     */
    public boolean isOnlyAdmin(){
        return this.isAdmin() && (!this.isSender() && !this.isReceiver());
    }

    public boolean hasAnyPermissions(){
        return isAdmin() || isSender() || isReceiver();
    }

    public void setSender(boolean isSender) {
        this.isSender = isSender?1:0;
    }
    public void setReceiver(boolean isReceiver) {
        this.isReceiver = isReceiver?1:0;
    }
    public void setAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin?1:0;
    }

    /**
     * Return the raw stored ints, which may hold values other than 0 and 1 if they were parsed
     * from JSON.
     */
    public int getSender() {
        return isSender;
    }
    public int getReceiver() {
        return isReceiver;
    }
    public int getAdmin() {
        return isAdmin;
    }

    /**
     * Compares only the three flags, so two records with different stored ids but the same flags
     * are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Permissions)) return false;

        Permissions that = (Permissions) o;

        if (isSender != that.isSender) return false;
        if (isReceiver != that.isReceiver) return false;
        return isAdmin == that.isAdmin;

    }

    /**
     * Combines the flags in a 31-based polynomial, matching equals: sender 1, receiver 0, admin 1
     * gives 31*1+0=31, then 31*31+1=962.
     */
    @Override
    public int hashCode() {
        int result = isSender;
        result = 31 * result + isReceiver;
        result = 31 * result + isAdmin;
        return result;
    }

}
