/*
 * Keeps one SQLite connection for the whole process in static fields and gives subclasses shared
 * helpers for reading and writing tables through it. Each query or write first calls openReadable
 * or openWriteable, which lazily create the helper and database under a shared lock, so callers
 * need no separate open step. Cursors are returned open, and the caller must close them.
 * closeGlobal drops both static objects, and the next open call builds them again from the context
 * it is given.
 */
package se.belveza.Infoping.Helpers.SQLiteManagers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import se.belveza.Infoping.Helpers.SQLiteHelper;

public class BaseSQLManager {

    /**
     * Guards the creation and closing of the two static fields, so concurrent opens do not build
     * two helpers or replace the database while it is being closed.
     */
    private static final Object lock = new Object();

    private static SQLiteHelper globalDbHelper;
    private static SQLiteDatabase globalDatabase;

    /**
     * Ensures globalDatabase can be written: a missing, closed or read-only handle is replaced by
     * the helper's writable database, while an open writable handle is kept as it is.
     */
    public static void openWriteable(Context context) throws SQLException {
        synchronized (lock) {
            if (globalDbHelper == null) {
                globalDbHelper = new SQLiteHelper(context);
            }

            if (globalDatabase == null || !globalDatabase.isOpen() || globalDatabase.isReadOnly()) {
                globalDatabase = globalDbHelper.getWritableDatabase();
            }
        }
    }

    /**
     * Replaces only a missing or closed handle, so a database already opened for writing stays
     * writable; a reader may therefore hold either kind of handle.
     */
    public static void openReadable(Context context) throws SQLException {
        synchronized (lock) {
            if (globalDbHelper == null) {
                globalDbHelper = new SQLiteHelper(context);
            }

            if (globalDatabase == null || !globalDatabase.isOpen()) {
                globalDatabase = globalDbHelper.getReadableDatabase();
            }
        }
    }

    /**
     * Closes the database before the helper and sets both to null, so later open calls start over
     * with a new SQLiteHelper.
     */
    public static void closeGlobal() {
        synchronized (lock) {
            if (globalDatabase != null && globalDatabase.isOpen()) {
                globalDatabase.close();
                globalDatabase = null;
            }

            if (globalDbHelper != null) {
                globalDbHelper.close();
                globalDbHelper = null;
            }
        }
    }

    public boolean isOpen() {
        return globalDatabase != null && globalDatabase.isOpen();
    }

    /**
     * The transaction methods use the shared handle without opening it, so an open call must come
     * first; while globalDatabase is still null they throw NullPointerException. endTransaction
     * commits only if successfulTransaction was called in between.
     */
    public void beginTransaction() {
        globalDatabase.beginTransaction();
    }

    public void endTransaction() {
        globalDatabase.endTransaction();
    }

    public void successfulTransaction() {
        globalDatabase.setTransactionSuccessful();
    }

    // region Cursors

    public Cursor getLanguageStringCursor(Context context, String controller, String what, String iso) {
        openReadable(context);

        // Joins each lang row to its translation for one language. The controller, what and iso
        // filters sit in the ON clause, which for an inner join keeps the same rows as a WHERE.
        // Columns come back as lang_key, controller, what, translated_string, date_time, the order
        // cursorToLanguageString reads.
        String query =
                "SELECT a.lang_key, a.controller, a.what, b.translated_string, a.date_time "
                        + "FROM lang a "
                        + "INNER JOIN translation_string b "
                        + "ON a.lang_key = b.lang_key "
                        + "AND a.controller = ? "
                        + "AND a.what = ? "
                        + "AND b.iso = ?";

        // Null values are bound as the text "null", matching a literal concatenation
        return globalDatabase.rawQuery(query, new String[]{
                String.valueOf(controller), String.valueOf(what), String.valueOf(iso)});
    }

    public Cursor getAppLanguagesCursor(Context context, String[] allColumns) {
        openReadable(context);
        return globalDatabase.query("language",
            allColumns, null, null, null, null, null);
    }

    public Cursor getCountryCodeCursor(Context context, String[] allColumns) {
        openReadable(context);
        return globalDatabase.query("country_code",
            allColumns, null, null, null, null, null);
    }

    /**
     * key is passed straight through as the selection with no bound arguments, and sortingOrder as
     * ORDER BY; null for either means no filter or no ordering.
     */
    public Cursor getDeliveryTypesCursor(Context context, String[] allColumns, String key, String sortingOrder) {
        openReadable(context);
        return globalDatabase.query("delivery_type",
            allColumns, key, null, null, null, sortingOrder);
    }

    /**
     * General query for any table; the returned cursor stays open and the caller must close it.
     */
    public Cursor getCursor(Context context, String tableName, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        openReadable(context);
        return globalDatabase.query(tableName,
                columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    // endregion

    // region Inserts/Delete/Update

    public void deleteAll(Context context, String tableName) {
        // Passing a null where clause removes every row in the table.
        openWriteable(context);
        globalDatabase.delete(tableName, null, null);
    }

    public void insert(Context context, String tableName, ContentValues contentValues) {
        openWriteable(context);
        // On failure SQLiteDatabase.insert returns -1 rather than throwing; the return value is
        // discarded, so callers get no row id.
        globalDatabase.insert(tableName, null, contentValues);
    }

    public void update(Context context, String tableName, ContentValues contentValues,
                                   String whereClause, String[] whereArgs) {
        openWriteable(context);
        // If no row matches whereClause, nothing is written and no row is added.
        globalDatabase.update(tableName, contentValues, whereClause, whereArgs);
    }

    // endregion
}
