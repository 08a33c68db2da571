package com.selrevex.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.telephony.PhoneNumberUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Stand-in for the phone's contacts store (authority com.android.contacts) under Robolectric, which
 * has none. It is part of the device, not of the app: the start and the tests register it, the
 * app's manifest does not. It keeps what is inserted in SQLite and answers only the URIs and
 * columns that the app uses. One raw contact stands for one contact, so a contact's id is its raw
 * contact's id; the device owner's profile is a raw contact inserted under Profile.
 */
public class ContactsProviderStub extends ContentProvider {

    private static final int RAW_CONTACTS = 1;
    private static final int PROFILE_RAW_CONTACTS = 2;
    private static final int DATA = 3;
    private static final int PROFILE_DATA = 4;
    private static final int PHONES = 5;
    private static final int CONTACTS = 6;
    private static final int PHONE_LOOKUP = 7;
    private static final int CONTACT_PHOTO = 8;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String authority = ContactsContract.AUTHORITY;
        MATCHER.addURI(authority, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(authority, "profile/raw_contacts", PROFILE_RAW_CONTACTS);
        MATCHER.addURI(authority, "data", DATA);
        MATCHER.addURI(authority, "profile/data", PROFILE_DATA);
        MATCHER.addURI(authority, "data/phones", PHONES);
        MATCHER.addURI(authority, "contacts", CONTACTS);
        MATCHER.addURI(authority, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(authority, "contacts/#/photo", CONTACT_PHOTO);
    }

    /** Numbers match, as the dialer matches them, when their last seven digits agree. */
    private static final int MIN_MATCH = 7;

    private static final String[] SCHEMA = {
        "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " is_profile INTEGER NOT NULL DEFAULT 0)",
        "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
            + " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0,"
            + " data1 TEXT, data2 TEXT, data3 TEXT, data15 BLOB, min_match TEXT)",
        // A contact's name is the display name given, else its given and family names.
        "CREATE VIEW contacts AS SELECT r._id AS _id, r._id AS name_raw_contact_id, r.is_profile,"
            + " (SELECT COALESCE(n.data1, TRIM(COALESCE(n.data2, '') || ' ' || COALESCE(n.data3, '')))"
            + " FROM data n WHERE n.raw_contact_id = r._id AND n.mimetype = '"
            + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "') AS display_name,"
            + " (SELECT 'content://" + ContactsContract.AUTHORITY + "/contacts/' || r._id || '/photo'"
            + " FROM data p WHERE p.raw_contact_id = r._id AND p.data15 IS NOT NULL AND p.mimetype = '"
            + Photo.CONTENT_ITEM_TYPE + "') AS photo_uri"
            + " FROM raw_contacts r",
        "CREATE VIEW view_data AS SELECT d.*, d.raw_contact_id AS contact_id, c.display_name,"
            + " c.photo_uri, c.is_profile FROM data d JOIN contacts c ON c._id = d.raw_contact_id",
    };

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = new SQLiteOpenHelper(getContext(), "contacts-stub.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String statement : SCHEMA) {
                    db.execSQL(statement);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public void shutdown() {
        mDb.close();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
            case PROFILE_RAW_CONTACTS:
                row.put("is_profile", MATCHER.match(uri) == PROFILE_RAW_CONTACTS ? 1 : 0);
                return ContentUris.withAppendedId(uri, mDb.insertOrThrow("raw_contacts", null, row));
            case DATA:
            case PROFILE_DATA:
                if (Phone.CONTENT_ITEM_TYPE.equals(row.getAsString("mimetype"))) {
                    row.put("min_match", minMatch(row.getAsString(Phone.NUMBER)));
                }
                return ContentUris.withAppendedId(uri, mDb.insertOrThrow("data", null, row));
            default:
                throw new IllegalArgumentException("Not answered by the stand-in: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return query("contacts", projection, "is_profile = 0", new String[0],
                        selection, selectionArgs, sortOrder);
            case PHONES:
                return query("view_data", projection, "is_profile = 0 AND mimetype = ?",
                        new String[] {Phone.CONTENT_ITEM_TYPE}, selection, selectionArgs, sortOrder);
            case PROFILE_DATA:
                return query("view_data", projection, "is_profile = 1", new String[0],
                        selection, selectionArgs, sortOrder);
            case PHONE_LOOKUP:
                return query("contacts", projection, "is_profile = 0 AND _id IN (SELECT raw_contact_id"
                        + " FROM data WHERE mimetype = ? AND min_match = ?)",
                        new String[] {Phone.CONTENT_ITEM_TYPE, minMatch(uri.getLastPathSegment())},
                        selection, selectionArgs, sortOrder);
            default:
                throw new IllegalArgumentException("Not answered by the stand-in: " + uri);
        }
    }

    private Cursor query(String table, String[] projection, String where, String[] whereArgs,
            String selection, String[] selectionArgs, String sortOrder) {
        String[] args = whereArgs;
        if (selection != null) {
            where = "(" + where + ") AND (" + selection + ")";
            if (selectionArgs != null) {
                args = Arrays.copyOf(whereArgs, whereArgs.length + selectionArgs.length);
                System.arraycopy(selectionArgs, 0, args, whereArgs.length, selectionArgs.length);
            }
        }
        return mDb.query(table, projection, where, args, null, null, sortOrder);
    }

    /** A contact's photo, as the photo_uri column names it. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != CONTACT_PHOTO) {
            throw new FileNotFoundException(uri.toString());
        }
        String contactId = uri.getPathSegments().get(1);
        try (Cursor cursor = mDb.query("data", new String[] {"data15"},
                "raw_contact_id = ? AND mimetype = ? AND data15 IS NOT NULL",
                new String[] {contactId, Photo.CONTENT_ITEM_TYPE}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            File file = new File(getContext().getCacheDir(), "contact-photo-" + contactId);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(cursor.getBlob(0));
            } catch (IOException e) {
                throw new FileNotFoundException(e.toString());
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public String getType(Uri uri) {
        return MATCHER.match(uri) == CONTACT_PHOTO ? "image/jpeg" : null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app updates no contacts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app deletes no contacts");
    }

    private static String minMatch(String number) {
        String digits = PhoneNumberUtils.normalizeNumber(number == null ? "" : number);
        return digits.substring(Math.max(0, digits.length() - MIN_MATCH));
    }
}
