/*
 * Collects identity data about the device owner and checks runtime permissions.
 * getOwnerProfileFromGoogleContacts drives the main path: getUserProfile reads the owner's profile
 * rows from the contacts provider into a UserProfile, which gathers candidate emails, names, phone
 * numbers and a photo URI. The first name and phone number are then picked, the photo is loaded
 * through getPhoto, and a User is built from them. havePermission stands apart from this path; it
 * checks permissions and can prompt for them, using the request codes declared here.
 */
package com.selrevex.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AccountUtils {

    /**
     * Request codes for havePermission: the value 0 only checks, while each other value is passed
     * to the permission prompt so the result callback can tell which action asked.
     */
    public static final int ACCESS_REQUEST_SUBMIT_NO_NEW_REQUEST = 0;
    public static final int ACCESS_REQUEST_READ_CONTACTS_ADD_BUDDY = 1;
    public static final int ACCESS_REQUEST_WRITE_CONTACTS_ADD_CONTACT = 2;
    public static final int ACCESS_REQUEST_FINE_LOCATION_START_BUMP = 3;
    public static final int ACCESS_REQUEST_READ_PHONE_STATE_DELETE_PROFILE = 4;
    public static final int ACCESS_REQUEST_READ_PHONE_STATE_NEW_INSTALL = 5;
    public static final int ACCESS_REQUEST_READ_CONTACTS_NEW_INSTALL = 6;
    public static final int ACCESS_REQUEST_CALL_PHONE_PLACE_CALL = 7;
    public static final int ACCESS_REQUEST_WRITE_EXTERNAL_STORAGE = 8;
    public static final int ACCESS_REQUEST_READ_CONTACTS_ADD_CONTACT = 9;


    /**
     * Returns true only when every listed permission is granted, so an empty array yields true. It
     * stops at the first missing one and, unless request_code is 0, starts a prompt whose outcome
     * arrives later in the activity's permission result callback; the call itself still returns
     * false.
     */
    public static boolean havePermission(Activity activity, String[] permissions,
                                         int request_code) {
        boolean havePermissions = true;
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(
                    activity, permission) != PackageManager.PERMISSION_GRANTED) {
                havePermissions = false;
                break;
            }
        }

        if (!havePermissions) {
            // Request the missing permissions unless the caller only wants to check
            if (request_code != AccountUtils.ACCESS_REQUEST_SUBMIT_NO_NEW_REQUEST) {
                // The whole array is requested, including any permissions already granted.
                ActivityCompat.requestPermissions(activity, permissions, request_code);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Accumulates candidate owner details row by row; the lists keep insertion order and allow
     * duplicates, while the primary email, primary phone and photo keep only the last value set.
     */
    public static class UserProfile {
        private Uri _possible_photo;
        private String _primary_phone_number;
        private int _primary_phone_type;
        private String _primary_email;
        private String _primary_name;
        private List<String> _possible_emails = new ArrayList<String>();
        private List<String> _possible_names = new ArrayList<String>();
        private List<Phone> _possible_phone_numbers = new ArrayList<Phone>();

        /**
         * A primary email goes both into the primary field and into the list, so the list holds
         * every non-null email; if several rows are primary, the last one wins.
         */
        public void addPossibleEmail(String email, boolean is_primary) {
            if (email == null) return;
            // email guaranteed to be non-null.
            if (is_primary) {
                _primary_email = email;
                _possible_emails.add(email);
            } else {
                _possible_emails.add(email);
            }
        }

        public void addPossibleName(String name) {
            if (name != null) {
                _possible_names.add(name);
            }
        }

        public void addPossiblePhoneNumber(String number, int type) {
            if (number != null) {
                _possible_phone_numbers.add(new Phone(number, type));
            }
        }

        /**
         * A primary row also replaces the primary number and type; until one arrives,
         * primaryPhoneType stays 0.
         */
        public void addPossiblePhoneNumber(String number, int type, boolean is_primary) {
            if (number == null) return;
            _possible_phone_numbers.add(new Phone(number, type));
            if (is_primary) {
                _primary_phone_number = number;
                _primary_phone_type = type;
            }
        }

        /**
         * Keeps only the latest non-null URI; a null does not clear an earlier one.
         */
        public void addPossiblePhoto(Uri phone_uri) {
            if (phone_uri != null) {
                _possible_photo = phone_uri;
            }
        }

        /**
         * Returns the backing list itself, so a caller's changes show up in this profile.
         */
        public List<String> possibleEmails() {
            return _possible_emails;
        }

        public List<String> possibleNames() {
            return _possible_names;
        }

        public List<Phone> possiblePhoneNumbers() {
            return _possible_phone_numbers;
        }

        public Uri possiblePhoto() {
            return _possible_photo;
        }

        public String primaryEmail() {
            return _primary_email;
        }

        public String primaryPhoneNumber() {
            return _primary_phone_number;
        }

        public int primaryPhoneType() {
            return _primary_phone_type;
        }

        public class Phone {
            public String number;
            public int type;
            public Phone(String number, int type) {
                this.number = number;
                this.type = type;
            }
        }
    }

    public static UserProfile getUserProfile(Context context,
                                             Activity activity) {
        return getUserProfileOnIcsDevice(context);
    }

    /**
     * Columns read from the profile data rows; the index constants below must match the array
     * positions, e.g. PHOTO is 7 because PHOTO_URI is the eighth entry.
     */
    private interface ProfileQuery {
        String[] PROJECTION = {
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.Email.IS_PRIMARY,
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
                ContactsContract.CommonDataKinds.Photo.PHOTO_URI,
                ContactsContract.CommonDataKinds.Phone.MIMETYPE,
        };

        int EMAIL = 0;
        int IS_PRIMARY_EMAIL = 1;
        int FAMILY_NAME = 2;
        int GIVEN_NAME = 3;
        int PHONE_NUMBER = 4;
        int PHONE_TYPE = 5;
        int IS_PRIMARY_PHONE_NUMBER = 6;
        int PHOTO = 7;
        int MIME_TYPE = 8;
    }

    /**
     * Reads every email, structured name, phone and photo row of the owner profile and hands each
     * to the matching UserProfile adder, chosen by the row's MIME type.
     */
    private static UserProfile getUserProfileOnIcsDevice(Context context) {
        ContentResolver cr = context.getContentResolver();
        // Sorting by IS_PRIMARY descending puts rows flagged primary ahead of the rest, so the
        // first entry of each candidate list comes from a primary row whenever that kind has one.
        Cursor cursor = cr.query(
                Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
                        ContactsContract.Contacts.Data.CONTENT_DIRECTORY),
                ProfileQuery.PROJECTION,
                // select by email, name, phone, photo
                ContactsContract.Data.MIMETYPE + "=? OR " +
                        ContactsContract.Data.MIMETYPE + "=? OR " +
                        ContactsContract.Data.MIMETYPE + "=? OR " +
                        ContactsContract.Data.MIMETYPE + "=?",
                new String[] {
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE,
                },
                ContactsContract.Contacts.Data.IS_PRIMARY + " DESC");

        UserProfile profile = new UserProfile();
        while (cursor.moveToNext()) {
            // The kinds store their values in the same generic data columns, so each row is read
            // only through the columns of its own kind.
            String mime_type = cursor.getString(ProfileQuery.MIME_TYPE);
            if (mime_type.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                profile.addPossibleEmail(cursor.getString(ProfileQuery.EMAIL),
                        cursor.getInt(ProfileQuery.IS_PRIMARY_EMAIL) > 0);
            } else if (mime_type.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                // A missing given or family name is left out, e.g. "Ann " or " Lee"; the name
                // is trimmed when it is set on the owner.
                String givenName = cursor.getString(ProfileQuery.GIVEN_NAME);
                String familyName = cursor.getString(ProfileQuery.FAMILY_NAME);
                profile.addPossibleName((givenName != null ? givenName : "") + " " +
                        (familyName != null ? familyName : ""));
            } else if (mime_type.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                profile.addPossiblePhoneNumber(
                        cursor.getString(ProfileQuery.PHONE_NUMBER),
                        cursor.getInt(ProfileQuery.PHONE_TYPE),
                        cursor.getInt(ProfileQuery.IS_PRIMARY_PHONE_NUMBER) > 0);
            } else if (mime_type.equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {
                profile.addPossiblePhoto(Uri.parse(
                        cursor.getString(ProfileQuery.PHOTO) != null ?
                                cursor.getString(ProfileQuery.PHOTO) : ""));
            }
        }
        // The profile is returned whether or not any row matched; with no rows its lists are empty
        // and its primary fields unset.
        cursor.close();
        return profile;
    }

    /**
     * Decodes the image behind the URI through the content resolver; a FileNotFoundException or
     * IOException is printed and yields null instead of propagating.
     */
    public static Bitmap getPhoto(Context context, Uri photo_uri) {
        Bitmap bitmap = null;
       try {
            bitmap = MediaStore.Images.Media.getBitmap(
                   context.getContentResolver(), photo_uri);
       } catch (FileNotFoundException e) {
           e.printStackTrace();
       } catch (IOException e) {
           e.printStackTrace();
       }
       return bitmap;
    }

    /**
     * Builds a User for the device owner from the first candidate name and phone number, with
     * empty strings when there are none. The photo is kept only when it passes
     * User.looksLikeAPhoto. A null context returns null without querying.
     */
    public static User getOwnerProfileFromGoogleContacts(Context context,
                                                      Activity activity) {
        User user = null;
        if (context != null) {
            UserProfile profile = AccountUtils.getUserProfile(context, activity);
            String owner_name = "";
            String owner_phone = "";
            if (profile.possibleNames().size() > 0) {
                // With the IS_PRIMARY ordering, this first name is a primary row when one exists;
                // any " null" text is removed from it.
                owner_name = profile.possibleNames().get(0).replace(" null", "");
            }
            if (profile.possiblePhoneNumbers().size() > 0) {
                // Likewise the first phone row, which is a primary number when one is flagged.
                owner_phone = profile.possiblePhoneNumbers().get(0).number;
            }
            Bitmap photo = getPhoto(context, Uri.parse(profile.possiblePhoto() != null ? profile.possiblePhoto().toString() : ""));
            int photo_type = User.NULL_PHOTO_TYPE;
            if (User.looksLikeAPhoto(photo)) {
                photo_type = User.REAL_IMAGE_PHOTO_TYPE;
            } else {
                // Drops a bitmap that fails the check, so the photo always agrees with its type.
                photo = null;
            }
            // The first argument is left null; the photo type stays NULL_PHOTO_TYPE whenever the
            // photo was dropped above.
            user = new User(null, owner_name, owner_phone, photo_type, photo);
        }
        return user;
    }

    /**
     * Returns the line number the telephony service reports, which can be null when it is not
     * stored; the read needs the phone-state permission that the READ_PHONE_STATE request codes
     * ask for.
     */
    public static String getPhoneNumberFromPhone(Context context, Activity activity) {
        TelephonyManager telephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getLine1Number();
    }
}
