/*
 * Exposes one SQLite database through a ContentProvider, mapping six content paths onto tables:
 * message to messages, and account, invitation, friend, keyvalue and follow to same-named tables.
 * The static AUTHORITY, URIs and UriMatcher are shared across the process. updateDBUri must run
 * after AUTHORITY is set and before requests arrive, because the matcher is empty until then and
 * every method gives a no-op result for an unmatched URI. PushDbHelper supplies the schema. query,
 * insert, delete and update each open the writable database, switch on the match code, and turn
 * any exception into null or -1.
 */
package com.lanvavik.gcm.component;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.lanvavik.sdk.im.SdkManager;

import java.util.Locale;

public class DbProvider extends ContentProvider {

    private static final String TAG = "MessageDb";

    /**
     * Default authority, public and mutable. The six URI fields below are built from it when the
     * class loads, and updateDBUri rebuilds them after it changes.
     */
    public static String AUTHORITY = ".message.db";

    public static Uri CONTENT_MESSAGE_URI = Uri.parse("content://" + AUTHORITY + "/message");

    public static Uri CONTENT_ACCOUNT_URI = Uri.parse("content://" + AUTHORITY + "/account");

    public static Uri CONTENT_INVITATION_URI = Uri.parse("content://" + AUTHORITY + "/invitation");

    public static Uri CONTENT_FRIEND_URI = Uri.parse("content://" + AUTHORITY + "/friend");

    public static Uri CONTENT_KEYVALUE_URI = Uri.parse("content://" + AUTHORITY + "/keyvalue");

    public static Uri CONTENT_FOLLOW_URI = Uri.parse("content://" + AUTHORITY + "/follow");

    /**
     * Match codes returned by sUriMatcher; each one selects a table in the switch statements
     * below, and updateDBUri must register the same codes.
     */
    private static final int MESSAGES = 0;

    private static final int ACCOUNTS = 1;

    private static final int INVITATIONS = 2;

    private static final int FRIENDS = 4;

    private static final int KEYVALUE = 5;

    private static final int FOLLOW = 6;

    /**
     * Starts empty, so match returns NO_MATCH (-1) for every URI until updateDBUri registers the
     * six paths; no switch case is reached before that.
     */
    public static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Created in onCreate. Every data method calls getWritableDatabase on it, which opens the file
     * and runs PushDbHelper.onCreate the first time.
     */
    private SQLiteOpenHelper mDbHelper = null;

    @Override
    public boolean onCreate() {
        mDbHelper = new PushDbHelper(getContext());

        SdkManager.init(getContext(), null);
        // Returning true tells the system the provider loaded; this does not depend on the
        // database, which is only opened by the first request.
        return true;
    }

    /**
     * Recomputes every content URI from the current AUTHORITY and registers each path with the
     * shared matcher under the codes used in query, getType, insert, delete and update.
     */
    public static void updateDBUri() {
        CONTENT_MESSAGE_URI = Uri.parse("content://" + AUTHORITY + "/message");
        CONTENT_ACCOUNT_URI = Uri.parse("content://" + AUTHORITY + "/account");
        CONTENT_INVITATION_URI = Uri.parse("content://" + AUTHORITY + "/invitation");
        CONTENT_FRIEND_URI = Uri.parse("content://" + AUTHORITY + "/friend");
        CONTENT_KEYVALUE_URI = Uri.parse("content://" + AUTHORITY + "/keyvalue");
        CONTENT_FOLLOW_URI = Uri.parse("content://" + AUTHORITY + "/follow");

        sUriMatcher.addURI(AUTHORITY, "message", MESSAGES);
        sUriMatcher.addURI(AUTHORITY, "account", ACCOUNTS);
        sUriMatcher.addURI(AUTHORITY, "invitation", INVITATIONS);
        sUriMatcher.addURI(AUTHORITY, "friend", FRIENDS);
        sUriMatcher.addURI(AUTHORITY, "keyvalue", KEYVALUE);
        sUriMatcher.addURI(AUTHORITY, "follow", FOLLOW);
    }

    /**
     * Before messages are read, sets msg_status 4 to 2 on every row whose msg_localtime to
     * msg_localexpire window does not contain the current time. Example: now = 1000, msg_localtime
     * = 900, msg_localexpire = 950 gives 1000 > 950, so the row changes; with msg_localexpire =
     * 1200 it stays. A NULL msg_localexpire can only qualify through the msg_localtime test, since
     * a comparison with NULL is not true.
     */
    private void updateMsgSendStatus(SQLiteDatabase db) {
        // Seconds since the epoch, so the time columns are compared in seconds; Locale.US keeps
        // the formatted numbers as ASCII digits on any device locale.
        long now = System.currentTimeMillis() / 1000;
        //update messages set msg_status = 2 where (${now}>msg_localexpire or ${now}<msg_localtime ) and msg_status = 4;
        db.execSQL(
                String.format(
                        Locale.US,
                        "update %s set %s = %d where (%d>%s or %d<%s ) and %s = %d", "messages",
                        "msg_status",
                        2,
                        now,
                        "msg_localexpire",
                        now,
                        "msg_localtime",
                        "msg_status",
                        4)
                          );
    }


    /**
     * Returns a cursor over the matched table, or null for an unmatched URI or any exception. The
     * writable database is opened because the messages case runs an UPDATE before selecting.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            switch (sUriMatcher.match(uri)) {
            case MESSAGES:
                // The status refresh runs before the select, so the returned cursor already shows
                // the updated msg_status values.
                updateMsgSendStatus(db);
                return db.query("messages", projection, selection, selectionArgs, null, null, sortOrder);
            case ACCOUNTS:
                return db.query("account", projection, selection, selectionArgs, null, null, sortOrder);
            case INVITATIONS:
                return db.query("invitation", projection, selection, selectionArgs, null, null, sortOrder);
            case FRIENDS:
                return db.query("friend", projection, selection, selectionArgs, null, null, sortOrder);
            case KEYVALUE:
                return db.query("keyvalue", projection, selection, selectionArgs, null, null, sortOrder);
            case FOLLOW:
                return db.query("follow", projection, selection, selectionArgs, null, null, sortOrder);
            default:
                break;
            }
            return null;
        } catch (Exception e) {
        }
        return null;
    }


    /**
     * Reports a directory MIME type for messages and an item type for the other five tables; an
     * unmatched URI gives null.
     */
    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
        case MESSAGES:
            return "vnd.android.cursor.dir/vnd.messages";
        case ACCOUNTS:
            return "vnd.android.cursor.item/vnd.accounts";
        case INVITATIONS:
            return "vnd.android.cursor.item/vnd.invitations";
        case FRIENDS:
            return "vnd.android.cursor.item/vnd.friends";
        case KEYVALUE:
            return "vnd.android.cursor.item/vnd.keyvalue";
        case FOLLOW:
            return "vnd.android.cursor.item/vnd.follow";
        default:
            break;
        }
        return null;
    }


    /**
     * Inserts into the matched table and returns that table's URI with the new row id appended,
     * for example .../message/17. Returns null for an unmatched URI, a failed insert or any
     * exception. Non-message tables use replaceOrThrow, so a row that clashes with a UNIQUE
     * constraint replaces the old row, and other errors throw rather than return -1.
     */
    @Override
    public Uri insert(Uri uri, ContentValues _initialValues) {
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            Uri retUri = null;
            long nRowNum = -1;
            switch (sUriMatcher.match(uri)) {
            case MESSAGES:
                // msg_servertime is NOT NULL in the schema, so when the caller omits it, it is set
                // to one more than the current maximum and sorts after all existing rows. Example:
                // a maximum of 41 gives 42; an empty table gives a NULL maximum, read as 0, so 1.
                // The put writes into the caller's ContentValues, and null values throw here,
                // making the method return null.
                if (_initialValues.get("msg_servertime") == null) {
                    Cursor cs = db.rawQuery("select max(msg_servertime) from messages", null);
                    long serverTime = 0;
                    if (cs != null) {
                        if (cs.moveToFirst()) {
                            serverTime = cs.getLong(0);
                        }
                        cs.close();
                    }
                    serverTime++;
                    _initialValues.put("msg_servertime", serverTime);
                }
                nRowNum = db.insert("messages", null, _initialValues);
                // db.insert returns -1 on failure, and in that case no URI is built.
                if (nRowNum >= 0) {
                    retUri = Uri.withAppendedPath(CONTENT_MESSAGE_URI, String.valueOf(nRowNum));
                }
                break;
            case ACCOUNTS:
                nRowNum = db.replaceOrThrow("account", null, _initialValues);
                if (nRowNum >= 0) {
                    retUri = Uri.withAppendedPath(CONTENT_ACCOUNT_URI, String.valueOf(nRowNum));
                }
                break;
            case INVITATIONS:
                nRowNum = db.replaceOrThrow("invitation", null, _initialValues);
                if (nRowNum >= 0) {
                    retUri = Uri.withAppendedPath(CONTENT_INVITATION_URI, String.valueOf(nRowNum));
                }
                break;
            case FRIENDS:
                nRowNum = db.replaceOrThrow("friend", null, _initialValues);
                if (nRowNum >= 0) {
                    retUri = Uri.withAppendedPath(CONTENT_FRIEND_URI, String.valueOf(nRowNum));
                }
                break;
            case KEYVALUE:
                nRowNum = db.replaceOrThrow("keyvalue", null, _initialValues);
                if (nRowNum >= 0) {
                    retUri = Uri.withAppendedPath(CONTENT_KEYVALUE_URI, String.valueOf(nRowNum));
                }
                break;
            case FOLLOW:
                nRowNum = db.replaceOrThrow("follow", null, _initialValues);
                if (nRowNum >= 0) {
                    retUri = Uri.withAppendedPath(CONTENT_FOLLOW_URI, String.valueOf(nRowNum));
                }
                break;
            default:
                break;
            }
            return retUri;
        } catch (Exception e) {
        }
        return null;
    }


    /**
     * Returns the number of deleted rows, or -1 for an unmatched URI or any exception. A null
     * selection deletes every row of the table, as SQLiteDatabase.delete does.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            int nRowNum = -1;

            switch (sUriMatcher.match(uri)) {
            case MESSAGES:
                nRowNum = db.delete("messages", selection, selectionArgs);
                break;
            case ACCOUNTS:
                nRowNum = db.delete("account", selection, selectionArgs);
                break;
            case INVITATIONS:
                nRowNum = db.delete("invitation", selection, selectionArgs);
                break;
            case FRIENDS:
                nRowNum = db.delete("friend", selection, selectionArgs);
                break;
            case KEYVALUE:
                nRowNum = db.delete("keyvalue", selection, selectionArgs);
                break;
            case FOLLOW:
                nRowNum = db.delete("follow", selection, selectionArgs);
                break;
            default:
                break;
            }
            return nRowNum;
        } catch (Exception e) {
        }
        return -1;
    }


    /**
     * Routes like delete: it returns the affected row count, or -1 when the URI does not match or
     * the update throws.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            int count = -1;
            switch (sUriMatcher.match(uri)) {
            case MESSAGES:
                count = db.update("messages", values, where, whereArgs);
                break;
            case ACCOUNTS:
                count = db.update("account", values, where, whereArgs);
                break;
            case INVITATIONS:
                count = db.update("invitation", values, where, whereArgs);
                break;
            case FRIENDS:
                count = db.update("friend", values, where, whereArgs);
                break;
            case KEYVALUE:
                count = db.update("keyvalue", values, where, whereArgs);
                break;
            case FOLLOW:
                count = db.update("follow", values, where, whereArgs);
                break;
            default:
                break;
            }
            return count;
        } catch (Exception e) {
        }
        return -1;
    }

}
