/*
 * Writes and reads rows of the delivery_type table, each mapping a numeric message_delivery_key to
 * a controller and what pair. Reads go through BaseSQLManager's cursor helpers with this manager's
 * context. Each cursor is walked to the end and closed before the result is returned.
 */
package se.belveza.Infoping.Helpers.SQLiteManagers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import se.belveza.Infoping.Entities.DeliveryType;

public class DeliveryTypeSQLManager extends BaseSQLManager {
    private Context context;
    private String[] allColumns;

    public DeliveryTypeSQLManager(Context context) {
        this.context = context;
        allColumns = new String[]{
                                "_id",
                                "message_delivery_key",
                                "controller",
                                "what"};
    }

    public void addDeliveryType(DeliveryType deliveryType) {
        ContentValues values = new ContentValues();
        values.put("message_delivery_key", deliveryType.getKey());
        values.put("controller", deliveryType.getController());
        values.put("what", deliveryType.getWhat());

        insert(context, "delivery_type", values);
    }

    public ArrayList<DeliveryType> getAllDeliveryTypes() {
        ArrayList<DeliveryType> deliveryTypes = new ArrayList<>();

        // No selection is given, so every row is returned, sorted by message_delivery_key
        // ascending; an empty table gives an empty list.
        Cursor cursor = getDeliveryTypesCursor(context,
                allColumns,
                null,
                "message_delivery_key ASC");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            deliveryTypes.add(cursorToDeliveryType(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return deliveryTypes;
    }

    public DeliveryType getDeliveryTypeWithKey(String deliveryTypeKey) {
        DeliveryType deliveryType = null;
        // The key is bound as an argument rather than placed in the SQL text.
        Cursor cursor = getCursor(context, "delivery_type",
                allColumns,
                "message_delivery_key = ?",
                new String[]{String.valueOf(deliveryTypeKey)},
                null, null, null);
        // Each matching row overwrites the previous one, so with duplicate keys the last row in
        // cursor order wins; null is returned when none match.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            deliveryType = cursorToDeliveryType(cursor);
            cursor.moveToNext();
        }
        cursor.close();

        return deliveryType;
    }

    public void deleteAll() {
        deleteAll(context, "delivery_type");
    }

    /**
     * Position 1 is read as an int, so message_delivery_key must hold a number; the _id at
     * position 0 is not used.
     */
    private DeliveryType cursorToDeliveryType(Cursor cursor) {
        DeliveryType deliveryType = new DeliveryType(cursor.getInt(1),
            cursor.getString(2), cursor.getString(3));

        return deliveryType;
    }
}
