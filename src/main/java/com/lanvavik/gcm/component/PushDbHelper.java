/*
 * Defines the SQLite database behind DbProvider: file apus_push_db, schema version 1, and six
 * tables created together in one transaction when the file is first opened. Most tables declare a
 * UNIQUE constraint with ON CONFLICT REPLACE, so writing a row with an existing key removes the
 * old row and inserts the new one under a new _id; messages has no such constraint.
 */
package com.lanvavik.gcm.component;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class PushDbHelper extends SQLiteOpenHelper {

    public PushDbHelper(Context context) {
        // The version passed here is compared with the one stored in the file, and a higher value
        // makes the helper call onUpgrade.
        super(context, "apus_push_db", null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.beginTransaction();
        // One account row is kept per ac_supa_no.
        db.execSQL("CREATE TABLE account ( _id INTEGER PRIMARY KEY AUTOINCREMENT,ac_login_type INTEGER NOT NULL,ac_supa_no TEXT NOT NULL,ac_name TEXT ,ac_nickname TEXT,ac_gender TEXT,ac_email TEXT,ac_picture_url TEXT,ac_picture_local TEXT,ac_birth TEXT,ac_status INTEGER NOT NULL,ac_sid TEXT NOT NULL,ac_domain TEXT ,ac_path TEXT ,ac_session_status INTEGER NOT NULL,ac_accesstoken TEXT,ac_mobile TEXT,ac_cn TEXT,ac_identity TEXT,ac_servertime INTEGER,ac_random TEXT,UNIQUE(ac_supa_no) ON CONFLICT REPLACE);");
        // msg_servertime and msg_localtime are NOT NULL. DbProvider.insert fills msg_servertime
        // when it is absent, but msg_localtime must come from the caller or the insert fails.
        db.execSQL("CREATE TABLE messages ( _id INTEGER PRIMARY KEY AUTOINCREMENT,msg_content TEXT,msg_id TEXT,msg_servertime INTEGER NOT NULL,msg_localtime INTEGER NOT NULL,msg_localexpire INTEGER,io_type INTEGER NOT NULL,msg_from TEXT,msg_to TEXT,msg_status INTEGER NOT NULL,servertime INTEGER,msg_type INTEGER DEFAULT 1);");
        // friend and follow share one column layout, and each keeps one row per (friend_supa_no,
        // self_supa) pair.
        db.execSQL("CREATE TABLE friend ( _id INTEGER PRIMARY KEY AUTOINCREMENT,friend_login_type INTEGER NOT NULL,friend_supa_no TEXT NOT NULL,friend_name TEXT ,friend_nickname TEXT,friend_gender TEXT,friend_email TEXT,friend_picture_url TEXT,friend_birth TEXT,friend_group TEXT,friend_type INTEGER ,self_supa TEXT NOT NULL,friend_time TEXT NOT NULL,friend_status INTEGER NOT NULL,ac_mobile TEXT,ac_cn TEXT,UNIQUE(friend_supa_no,self_supa) ON CONFLICT REPLACE);");
        // Uniqueness spans all four key columns, so the same user and owner can have several
        // invitations that differ in type or ctime.
        db.execSQL("CREATE TABLE invitation ( _id INTEGER PRIMARY KEY AUTOINCREMENT,finvitation_utype INTEGER NOT NULL,finvitation_supano TEXT NOT NULL,finvitaion_uname TEXT ,finvitation_nickname TEXT,finvitation_upic TEXT,finvitation_email TEXT,finvitation_owner TEXT NOT NULL,finvitation_type INTEGER NOT NULL,finvitation_ctime INTEGER NOT NULL,finvitation_mtime INTEGER ,finvitation_status INTEGER ,finvitation_valid INTEGER ,UNIQUE(finvitation_supano,finvitation_owner,finvitation_type,finvitation_ctime) ON CONFLICT REPLACE);");
        // Writing an existing key replaces its whole row.
        db.execSQL("CREATE TABLE keyvalue ( _id INTEGER PRIMARY KEY AUTOINCREMENT,key TEXT NOT NULL,value TEXT,UNIQUE(key) ON CONFLICT REPLACE);");
        db.execSQL("CREATE TABLE follow ( _id INTEGER PRIMARY KEY AUTOINCREMENT,friend_login_type INTEGER NOT NULL,friend_supa_no TEXT NOT NULL,friend_name TEXT ,friend_nickname TEXT,friend_gender TEXT,friend_email TEXT,friend_picture_url TEXT,friend_birth TEXT,friend_group TEXT,friend_type INTEGER ,self_supa TEXT NOT NULL,friend_time TEXT NOT NULL,friend_status INTEGER NOT NULL,ac_mobile TEXT,ac_cn TEXT,UNIQUE(friend_supa_no,self_supa) ON CONFLICT REPLACE);");
        // Marking success before endTransaction commits all six tables; endTransaction without it
        // rolls every CREATE back.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
