/*
 * Copies one User into the device contacts unless a contact with the same display name or phone
 * number already exists, and offers lookups for a contact group titled Call Buddies. State is
 * static: setBuddyForAddToContacts stores the context and user, exportToContacts reads them, and
 * getContactIdFollowingAddBuddyToContacts reports the raw contact id created by the last export.
 * The export inserts an empty raw contact, then attaches name, mobile phone and optional photo
 * rows to it.
 */
package com.selrevex.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.selrevex.ui.AddNewBuddyActivity;
import com.selrevex.ui.R;

import java.util.ArrayList;

public class ContactsManager {
    /**
     * Raw contact id from the last export; reset to 0 by setBuddyForAddToContacts and left at 0
     * when the export is skipped.
     */
    private static long mContactId;

    private static final String mGroupTitle = "Call Buddies";
    private static Context mContext;
    private static User mUser;


    /**
     * Must run before exportToContacts, which reads the stored pair; it also resets the reported
     * id.
     */
    public static void setBuddyForAddToContacts(Context context, User user) {
        mContext = context;
        mUser = user;
        mContactId = 0;
    }

    public static long getContactIdFollowingAddBuddyToContacts() {
        return mContactId;
    }

    public static void exportToContacts() {
        Context context = mContext;
        User user = mUser;
        boolean exists = false;
        // Checks for duplicates by exact display name first, then by phone lookup; either hit
        // shows a toast and stops the export before anything is written.
        if (existsContactByName(context, user.getName())) {
            exists = true;
            Utils.toast(mContext,
                    String.format(context.getString(R.string.not_exported_s_already_exists),
                            user.getName()), false);
        } else {
            String contactName = getContactNameByPhone(context, user.getPhone());
            // A whitespace-only name counts as no match.
            if (contactName.trim().length() > 0) {
                exists = true;
                Utils.toast(mContext,
                        String.format(context.getString(R.string.not_exported_s_already_exists),
                                user.getPhone()), false);
            }
        }
        if (exists) return;

        Uri insertUri = ContactsContract.Data.CONTENT_URI;

        // Every data row below points at this raw contact through RAW_CONTACT_ID, so it has to
        // exist first.
        long rawContactId = insertNewEmptyContact(context);
        mContactId = rawContactId;
        ContentValues contentValues = new ContentValues();

        // Names
        contentValues.put(ContactsContract.Data.RAW_CONTACT_ID,
                rawContactId);
        contentValues.put(ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        // The whole user name goes into the given-name field; no family name is written.
        contentValues.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                user.getName());
        context.getContentResolver().insert(insertUri, contentValues);
        // The values are cleared between rows so columns from one kind do not carry into the next
        // insert.
        contentValues.clear();

        // Phones
        contentValues.put(ContactsContract.Data.RAW_CONTACT_ID,
                rawContactId);
        contentValues.put(ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        contentValues.put(ContactsContract.CommonDataKinds.Phone.NUMBER,
                user.getPhone());
        // The number is always saved as a mobile number.
        contentValues.put(ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        context.getContentResolver().insert(insertUri, contentValues);

        if (user.hasRealPhoto()) {
            // Photos
            contentValues.clear();
            contentValues.put(ContactsContract.Data.RAW_CONTACT_ID,
                    rawContactId);
            byte[] photo_bytes = User.convertToByteArray(user.getPhoto());
            // DATA15 is the column that holds the image bytes of a photo row.
            contentValues.put(ContactsContract.Data.DATA15, photo_bytes);
            contentValues.put(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            context.getContentResolver().insert(insertUri, contentValues);
        }

        Utils.toast(mContext, user.getName() + " exported", false);

        if (AddNewBuddyActivity.mDebugLevel > 0) {
            if (mContactId > 0) {
                Utils.toast(mContext, "Debug: new contactId=" + mContactId, false);
            }
        }
    }

    /**
     * Inserting empty values creates a raw contact with no name or account; parseId reads the
     * trailing number of the returned URI, so .../raw_contacts/42 gives 42.
     */
    private static long insertNewEmptyContact(Context context) {
        ContentValues contentValues = new ContentValues();
        Uri rawContactUri = context.getContentResolver().insert(
                ContactsContract.RawContacts.CONTENT_URI,
                contentValues);
        return ContentUris.parseId(rawContactUri);
    }

    /**
     * Adds the raw contact to the Call Buddies group only when getBuddyGroupId finds it.
     */
    private static void addContactToBuddyGroup(Context context, long rawContactId) {
        long groupId = getBuddyGroupId(context);
        if (groupId > -1) {
            addContactToGroup(context, rawContactId, groupId);
        }
    }

    /**
     * Looks the group up by exact title and returns its _ID, or -1 when the query gives no cursor
     * or no rows.
     */
    public static long getBuddyGroupId(Context context) {
        String[] projection = new String[] {ContactsContract.Groups._ID, ContactsContract.Groups.TITLE};
        String selection = ContactsContract.Groups.TITLE + " = ?";
        String[] selArgs = new String[] { mGroupTitle };
        Cursor cur = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, projection, selection, selArgs, null);
        // An empty cursor means no group with that title exists
        if (cur == null || !cur.moveToFirst()) {
            if (cur != null) {
                cur.close();
            }
            return -1;
        }
        String s = cur.getString(cur.getColumnIndex(ContactsContract.Groups._ID));
        cur.close();
        return Long.parseLong(s);
    }

    private static Uri addContactToGroup(Context context, long contactId, long groupId) {
        ContentValues v = new ContentValues();
        v.put(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, contactId);
        // DATA1 carries the group's row id in a group-membership row.
        v.put(ContactsContract.Data.DATA1, groupId);
        v.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
        return context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
    }

    /**
     * Creates the Call Buddies group through a one-operation batch; any failure is shown in a
     * toast.
     */
    private void createGroup(Context context) {

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Groups.CONTENT_URI)
                .withValue(ContactsContract.Groups.TITLE, mGroupTitle)
                .build());

        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            Utils.toast(context, "Error" + e.toString(), true);
        }
    }

    /**
     * True when the query finds at least one contact whose display name equals name.
     */
    private static boolean existsContactByName(Context context, String name) {
        ContentResolver cr = context.getContentResolver();
        String[] projection = new String[]{
                ContactsContract.Contacts.NAME_RAW_CONTACT_ID,
                ContactsContract.Contacts.DISPLAY_NAME
        };
        String whereName = ContactsContract.Contacts.DISPLAY_NAME + " = ?";
        String[] whereNameParams = new String[] { name };
        Cursor nameCur =
                cr.query(ContactsContract.Contacts.CONTENT_URI, projection,
                whereName,
                whereNameParams,
                null);
        boolean exists = nameCur.moveToFirst();
        nameCur.close();
        return exists;
    }

    private static String getContactNameByPhone(Context context, String number) {
        // PhoneLookup takes the number as a URI path segment, so it is encoded first; the provider
        // then matches it against stored numbers.
        Uri uri= Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] projection = new String[] {
                ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.DISPLAY_NAME};

        String contactName="";
        Cursor cursor = context.getContentResolver().query(uri, projection,null,null,null);

        try {
            // With no cursor or no matches the empty string is returned; otherwise the display
            // name of the first match.
            if (cursor != null && cursor.getCount() > 0 ) {
                cursor.moveToNext();
                contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contactName;
    }
}
