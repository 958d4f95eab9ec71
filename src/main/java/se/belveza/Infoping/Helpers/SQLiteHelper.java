/*
 * Defines the local SQLite schema: the table and column names as string constants, the create
 * statements built from them, and the open helper that runs those statements. The Android
 * framework calls onCreate when the database file is first created and onUpgrade when the stored
 * version is below DATABASE_VERSION, each inside a single transaction, so a failing statement
 * rolls back the whole step. Other code can build queries from the public column constants so that
 * it uses the same names as the schema.
 */
package se.belveza.Infoping.Helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Every instance opens the same database file. Callers get the database through
 * getWritableDatabase or getReadableDatabase, and that call runs onCreate or onUpgrade when
 * needed.
 */
public class SQLiteHelper extends SQLiteOpenHelper {
//region Table Columns
    // Country Code table
    public static final String TABLE_COUNTRY_CODE = "country_code";
    /**
     * Every table here names its key column _id, which is the column name Android's CursorAdapter
     * requires in any cursor it binds.
     */
    public static final String COLUMN_COUNTRY_CODE_ID = "_id";
    public static final String COLUMN_COUNTRY_CODE_PREFIX = "prefix";
    public static final String COLUMN_COUNTRY_CODE_ISO = "iso";
    /**
     * Column names such as en, iso, controller, what and lang_key appear in more than one table,
     * so a query that joins those tables must qualify them with the table name.
     */
    public static final String COLUMN_COUNTRY_CODE_COUNTRY_NAME_EN = "en";

    // Delivery Type table
    public static final String TABLE_DELIVERY_TYPE = "delivery_type";
    public static final String COLUMN_DELIVERY_TYPE_ID = "_id";
    public static final String COLUMN_DELIVERY_TYPE_KEY = "message_delivery_key";
    public static final String COLUMN_DELIVERY_TYPE_CONTROLLER = "controller";
    public static final String COLUMN_DELIVERY_TYPE_WHAT = "what";

    // Language table
    public static final String TABLE_LANGUAGE = "language";
    public static final String COLUMN_LANGUAGE_ID = "_id";
    public static final String COLUMN_LANGUAGE_ISO = "iso";
    public static final String COLUMN_LANGUAGE_ENGLISH_NAME = "english";
    public static final String COLUMN_LANGUAGE_NATIVE_NAME = "native";

    // Language String table
    public static final String TABLE_LANGUAGE_STRING = "lang";
    public static final String COLUMN_LANGUAGE_STRING_ID = "_id";
    public static final String COLUMN_LANGUAGE_STRING_LANG_KEY = "lang_key";
    public static final String COLUMN_LANGUAGE_STRING_CONTROLLER = "controller";
    public static final String COLUMN_LANGUAGE_STRING_WHAT = "what";
    public static final String COLUMN_LANGUAGE_STRING_DATETIME = "date_time";

    // Translation String table
    public static final String TABLE_TRANSLATION_STRING = "translation_string";
    public static final String COLUMN_TRANSLATION_STRING_ID = "_id";
    public static final String COLUMN_TRANSLATION_STRING_LANG_KEY = "lang_key";
    public static final String COLUMN_TRANSLATION_STRING_ISO = "iso";
    public static final String COLUMN_TRANSLATION_STRING_TRANSLATED_STRING = "translated_string";

    // Message table
    public static final String TABLE_MESSAGE = "message";
    public static final String COLUMN_MESSAGE_ID = "_id";
    public static final String COLUMN_MESSAGE_MESSAGE_KEY = "message_key";
    public static final String COLUMN_MESSAGE_ORG_KEY = "org_key";
    public static final String COLUMN_MESSAGE_NODE_ID = "node_id";
    public static final String COLUMN_MESSAGE_PIN = "pin";
    public static final String COLUMN_MESSAGE_TO_NAMES = "to_names";
    /**
     * date_time is declared as text, so SQLite stores and compares it as a string, and ordering by
     * it follows the string order of whatever format is stored.
     */
    public static final String COLUMN_MESSAGE_DATETIME = "date_time";
    public static final String COLUMN_MESSAGE_BODY = "body";
    public static final String COLUMN_MESSAGE_FROM_NAME = "from_name";
    public static final String COLUMN_MESSAGE_CREATOR = "creator";
    public static final String COLUMN_MESSAGE_RECEIVER = "receiver";
    public static final String COLUMN_MESSAGE_HISTORY = "history";
    public static final String COLUMN_MESSAGE_DETAIL = "detail";
    public static final String COLUMN_MESSAGE_EXPIRED = "expired";
    public static final String COLUMN_MESSAGE_RESPONSE_ID = "response_id";
    public static final String COLUMN_MESSAGE_ALLOW_COMMENT = "allow_comment";
    public static final String COLUMN_MESSAGE_FIRST_COUNT = "first_count";
    public static final String COLUMN_MESSAGE_FIRST_HIDDEN = "first_hidden";
    public static final String COLUMN_MESSAGE_TYPE = "type";
    public static final String COLUMN_MESSAGE_INFO = "info";
    public static final String COLUMN_MESSAGE_ATTACHMENTS = "attachments";
    public static final String COLUMN_MESSAGE_RESPONSE = "response";
    public static final String COLUMN_MESSAGE_MY_ANSWER = "my_answer";
    public static final String COLUMN_MESSAGE_STATISTICS = "statistics";

    // Group table
    public static final String TABLE_GROUP = "grp";
    /**
     * The table name grp avoids group, an SQL keyword that would otherwise need quoting in every
     * statement.
     */
    public static final String COLUMN_GROUP_ID = "_id";
    public static final String COLUMN_GROUP_ORG_KEY = "org_key";
    public static final String COLUMN_GROUP_NODE_ID = "node_id";
    public static final String COLUMN_GROUP_GROUP_NAME = "group_name";
    public static final String COLUMN_GROUP_TOP_GROUP = "top_group";
    public static final String COLUMN_GROUP_LOGOTYPE_URL = "logotype_url";
    public static final String COLUMN_GROUP_RECEIVER_COUNT = "receiver_count";
    public static final String COLUMN_GROUP_MSG_COUNT = "msg_count";
    public static final String COLUMN_GROUP_MSG_UNREAD = "msg_unread";
    /**
     * sort_index, like the three count columns above it, defaults to 0 when an insert leaves it
     * out.
     */
    public static final String COLUMN_GROUP_SORT_INDEX = "sort_index";

    // Message Type table
    public static final String TABLE_MESSAGE_TYPE = "message_type";
    public static final String COLUMN_MESSAGE_TYPE_ID = "_id";
    public static final String COLUMN_MESSAGE_TYPE_KEY = "message_type_key";
    public static final String COLUMN_MESSAGE_TYPE_NAME_EN = "en";
    public static final String COLUMN_MESSAGE_TYPE_NAME_SV = "sv";
    public static final String COLUMN_MESSAGE_TYPE_NAME_FI = "fi";
//endregion

    private static final String DATABASE_NAME = "infoping_213.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database, passing
     * the stored version as oldVersion.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * Each create statement gives _id an autoincrement integer key, so SQLite does not reuse the
     * key of a deleted row. Any insert that leaves out a column marked not null fails.
     */
    private static final String TABLE_COUNTRY_CODE_CREATION = "create table "
            + TABLE_COUNTRY_CODE + "("
            + COLUMN_COUNTRY_CODE_ID + " integer primary key autoincrement, "
            + COLUMN_COUNTRY_CODE_PREFIX + " text not null, "
            + COLUMN_COUNTRY_CODE_ISO + " text not null, "
            + COLUMN_COUNTRY_CODE_COUNTRY_NAME_EN + " text not null"
            + ")";

    private static final String TABLE_DELIVERY_TYPES_CREATION = "create table "
            + TABLE_DELIVERY_TYPE + "("
            + COLUMN_DELIVERY_TYPE_ID + " integer primary key autoincrement, "
            + COLUMN_DELIVERY_TYPE_KEY + " integer not null, "
            + COLUMN_DELIVERY_TYPE_CONTROLLER + " text not null, "
            + COLUMN_DELIVERY_TYPE_WHAT + " text not null"
            +")";

    private static final String TABLE_LANGUAGE_CREATION = "create table "
            + TABLE_LANGUAGE + "("
            + COLUMN_LANGUAGE_ID + " integer primary key autoincrement, "
            + COLUMN_LANGUAGE_ISO + " text not null, "
            + COLUMN_LANGUAGE_ENGLISH_NAME + " text not null, "
            + COLUMN_LANGUAGE_NATIVE_NAME + " text not null"
            +")";

    private static final String TABLE_LANGUAGE_STRINGS_CREATION = "create table "
            + TABLE_LANGUAGE_STRING + "("
            + COLUMN_LANGUAGE_STRING_ID + " integer primary key autoincrement, "
            + COLUMN_LANGUAGE_STRING_LANG_KEY + " integer not null, "
            + COLUMN_LANGUAGE_STRING_CONTROLLER + " text not null, "
            + COLUMN_LANGUAGE_STRING_WHAT + " text not null, "
            + COLUMN_LANGUAGE_STRING_DATETIME + " text not null"
            +")";


    /**
     * translated_string is the only nullable column in this table, so a row can hold a key and a
     * language code with no translated text.
     */
    private static final String TABLE_TRANSLATION_STRING_CREATION = "create table "
            + TABLE_TRANSLATION_STRING + "("
            + COLUMN_TRANSLATION_STRING_ID + " integer primary key autoincrement, "
            + COLUMN_TRANSLATION_STRING_LANG_KEY + " integer not null, "
            + COLUMN_TRANSLATION_STRING_ISO + " text not null, "
            + COLUMN_TRANSLATION_STRING_TRANSLATED_STRING + " text"
            +")";

    private static final String TABLE_MESSAGE_TYPES_CREATION = "create table "
            + TABLE_MESSAGE_TYPE + "("
            + COLUMN_MESSAGE_TYPE_ID + " integer primary key autoincrement, "
            + COLUMN_MESSAGE_TYPE_KEY + " integer not null, "
            + COLUMN_MESSAGE_TYPE_NAME_EN + " text not null, "
            + COLUMN_MESSAGE_TYPE_NAME_SV + " text not null, "
            + COLUMN_MESSAGE_TYPE_NAME_FI + " text not null"
            +")";

    /**
     * The flag and count columns are integer not null and must be supplied on every insert, while
     * text payload columns such as body, attachments and statistics may be null.
     */
    private static final String TABLE_MESSAGES_CREATION = "create table "
            + TABLE_MESSAGE + "("
            + COLUMN_MESSAGE_ID + " integer primary key autoincrement, "
            + COLUMN_MESSAGE_MESSAGE_KEY + " integer not null, "
            + COLUMN_MESSAGE_ORG_KEY + " integer not null, "
            + COLUMN_MESSAGE_NODE_ID + " text, "
            + COLUMN_MESSAGE_PIN + " integer not null, "
            + COLUMN_MESSAGE_TO_NAMES + " text, "
            + COLUMN_MESSAGE_DATETIME + " text not null, "
            + COLUMN_MESSAGE_BODY + " text, "
            + COLUMN_MESSAGE_FROM_NAME + " text,"
            + COLUMN_MESSAGE_CREATOR + " integer not null,"
            + COLUMN_MESSAGE_RECEIVER + " integer not null,"
            + COLUMN_MESSAGE_HISTORY + " integer not null,"
            + COLUMN_MESSAGE_DETAIL + " integer not null,"
            + COLUMN_MESSAGE_EXPIRED + " integer not null,"
            + COLUMN_MESSAGE_RESPONSE_ID + " integer not null,"
            + COLUMN_MESSAGE_ALLOW_COMMENT + " integer not null,"
            + COLUMN_MESSAGE_FIRST_COUNT + " integer not null,"
            + COLUMN_MESSAGE_FIRST_HIDDEN + " integer not null,"
            + COLUMN_MESSAGE_TYPE + " text,"
            + COLUMN_MESSAGE_INFO + " text,"
            + COLUMN_MESSAGE_ATTACHMENTS + " text,"
            + COLUMN_MESSAGE_RESPONSE + " text,"
            + COLUMN_MESSAGE_MY_ANSWER + " text,"
            + COLUMN_MESSAGE_STATISTICS + " text"
            +")";

    /**
     * The four count and index columns default to 0 and may be left out of an insert, but every
     * text column must be given.
     */
    private static final String TABLE_GROUP_CREATION = "create table "
            + TABLE_GROUP + "("
            + COLUMN_GROUP_ID + " integer primary key autoincrement, "
            + COLUMN_GROUP_ORG_KEY + " integer not null, "
            + COLUMN_GROUP_NODE_ID + " text not null, "
            + COLUMN_GROUP_GROUP_NAME + " text not null, "
            + COLUMN_GROUP_TOP_GROUP + " text not null, "
            + COLUMN_GROUP_LOGOTYPE_URL + " text not null, "
            + COLUMN_GROUP_RECEIVER_COUNT + " integer default 0,"
            + COLUMN_GROUP_MSG_COUNT + " integer default 0,"
            + COLUMN_GROUP_MSG_UNREAD + " integer default 0,"
            + COLUMN_GROUP_SORT_INDEX + " integer default 0"
            +")";

    public SQLiteHelper(Context context) {
        // A null cursor factory selects the default cursor, and the file is not opened until a
        // caller first asks for the database.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // None of these statements declares a foreign key, so SQLite places no constraint on their
        // order. None uses if not exists, so each one expects its table to be absent.
        database.execSQL(TABLE_COUNTRY_CODE_CREATION);
        database.execSQL(TABLE_DELIVERY_TYPES_CREATION);
        database.execSQL(TABLE_LANGUAGE_CREATION);
        database.execSQL(TABLE_LANGUAGE_STRINGS_CREATION);
        database.execSQL(TABLE_TRANSLATION_STRING_CREATION);
        database.execSQL(TABLE_MESSAGE_TYPES_CREATION);
        database.execSQL(TABLE_MESSAGES_CREATION);
        database.execSQL(TABLE_GROUP_CREATION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // This warning is logged on every upgrade, whatever the two versions are.
        Log.w(SQLiteHelper.class.getName(),
                "Upgrading globalDatabase from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");

        // Only the step from version 2 to version 3 changes the schema. For any other pair the
        // method returns after logging, and the framework still records the new version.
        if(oldVersion == 2 && newVersion == 3) {
            // Each table is dropped with if exists, so a table that is missing from the old file
            // does not stop the upgrade.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_COUNTRY_CODE);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_DELIVERY_TYPE);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_LANGUAGE_STRING);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRANSLATION_STRING);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGE_TYPE);
            db.execSQL("DROP TABLE IF EXISTS msg");
            // This runs every create statement from onCreate, in the same order as a fresh
            // install.
            onCreate(db);
        }
    }
}
