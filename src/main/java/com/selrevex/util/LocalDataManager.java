/*
 * Keeps the app's settings, a password string, an owner User and a list of contact Users in static
 * fields, and mirrors them all to one private file in app storage. Each public accessor first
 * loads that file if mIsSyncedWithFile is false, and each mutator then rewrites the whole file, so
 * memory and file stay in step. The file's first line holds the tab-separated settings, the next
 * holds the owner, and the rest hold contacts. Contacts are written only while an owner is set.
 * The class also hands out drawable ids for default profile pictures by cycling a fixed array.
 */
package com.selrevex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.selrevex.ui.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Random;

public class LocalDataManager {

    //todo get rid of all unsafe data derialization

    private static final String mLocalDataFile = "callbuddy.data";

    /**
     * Highest buddyId known so far. The read resets it to 0 and raises it to the largest id
     * loaded, so contacts with ids 3 and 7 leave it at 7 and the next new contact gets 8.
     */
    private static int mMaxId;

    /**
     * Defaults for this and the speakerphone flag are true, matching the fallbacks
     * deserializeSettings uses when the settings line lacks the field.
     */
    private static boolean mOneTouchDialEnabled = true;

    private static boolean mSpeakerphoneEnabled = true;
    private static boolean mDarkThemeEnabled;

    private static boolean mGoToCallScreenHintShown;
    private static boolean mCallScreenHintShown;
    private static boolean mAddFromContactsHintShown;

    private static boolean mCheckBuddiesHintShown;

    private static boolean mUploadMyProfileDataOKed;
    /**
     * Stored as the last settings field. A null value is concatenated as the text "null", which is
     * why the getters treat "null" as no password.
     */
    private static String mPassword;

    private static User mOwner;
    /**
     * This list object is handed out by getContacts, so callers share it. setContacts may swap in
     * the caller's own list.
     */
    private static ArrayList<User> mContacts = new ArrayList<User>();

    /**
     * Stays false until a read completes or a write succeeds. A read that throws leaves it false,
     * so the next accessor tries the file again.
     */
    private static boolean mIsSyncedWithFile = false;

    //region images for random profile pictures
    private static final int[] images = {
            R.drawable.sonofman,
            R.drawable.young_girl,
            R.drawable.harlequin,
            R.drawable.gauguin,
            R.drawable.calder,
            R.drawable.leon_peltier,
            R.drawable.mona_lisa,
            R.drawable.red_beard,
            R.drawable.sailor,
            R.drawable.seurat,
            R.drawable.apple
    };

    /**
     * Random start in [0, images.length). getNextImage increments before indexing, so the first
     * image returned is the one after this index.
     */
    private static int mImageIndex = new Random().nextInt(images.length);
    private static boolean mAllImagesInUse = false;
    //endregion

    //region Get/Set settings/password (all settings including password are written to local data file)
    public static boolean getOneTouchDialEnabled(Context context) {
        // Lazy load shared by every accessor: the first call in a process pulls the file into the
        // static fields.
        if (!mIsSyncedWithFile) {
            readAllDataFromLocalFile(context);
        }
        return mOneTouchDialEnabled;
    }

    /**
     * Reading before the write matters: without it, the rewrite would store default settings, no
     * owner and no contacts over the file's contents.
     */
    public static void setOneTouchDialEnabled(boolean value, Context context) {
        if (!mIsSyncedWithFile) {
            readAllDataFromLocalFile(context);
        }
        mOneTouchDialEnabled = value;
        writeAllDataToLocalFile(context);
    }

    public static boolean wasGoToCallScreenHintTriedByUser(Context context) {
        if (!mIsSyncedWithFile) {
            readAllDataFromLocalFile(context);
        }
        return mGoToCallScreenHintShown;
    }

    public static void setGoToCallScreenHintTriedByUser(boolean value, Context context) {
        if (!mIsSyncedWithFile) {
            readAllDataFromLocalFile(context);
        }
        mGoToCallScreenHintShown = value; // todo wording: was tried vs shown ?
        writeAllDataToLocalFile(context);
    }

    public static boolean getCallScreenHintShown(Context context) {
        if (!mIsSyncedWithFile) {
            readAllDataFromLocalFile(context);
        }
        return mCallScreenHintShown;
    }

    public static void setCallScreenHintShown(boolean value, Context context) {
        if (!mIsSyncedWithFile) {
            readAllDataFromLocalFile(context);
        }
        mCallScreenHintShown = value;
        writeAllDataToLocalFile(context);
    }

    public static boolean getSpeakerphoneEnabled(Context context) {
        if (!mIsSyncedWithFile) {
            readAllDataFromLocalFile(context);
        }
        return mSpeakerphoneEnabled;
    }

    public static void setSpeakerphoneEnabled(boolean value, Context context) {
        if (!mIsSyncedWithFile) {
            readAllDataFromLocalFile(context);
        }
        mSpeakerphoneEnabled = value;
        writeAllDataToLocalFile(context);
    }

    public static boolean getDarkThemeEnabled(Context context) {
        if (!mIsSyncedWithFile) {
            readAllDataFromLocalFile(context);
        }
        return mDarkThemeEnabled;
    }

    public static void setDarkThemeEnabled(boolean value, Context context) {
        if (!mIsSyncedWithFile) {
            readAllDataFromLocalFile(context);
        }
        mDarkThemeEnabled = value;
        writeAllDataToLocalFile(context);
    }

    public static boolean getCheckBuddiesHintShown(Context context) {
        if (!mIsSyncedWithFile) {
            readAllDataFromLocalFile(context);
        }
        return mCheckBuddiesHintShown;
    }

    public static void setCheckBuddiesHintShown(boolean value, Context context) {
        if (!mIsSyncedWithFile) {
            readAllDataFromLocalFile(context);
        }
        mCheckBuddiesHintShown = value;
        writeAllDataToLocalFile(context);
    }

    public static boolean getAddFromContactsHintShown(Context context) {
        if (!mIsSyncedWithFile) {
            readAllDataFromLocalFile(context);
        }
        return mAddFromContactsHintShown;
    }

    public static boolean getUploadMyProfileDataOKed(Context context) {
        if (!mIsSyncedWithFile) {
            readAllDataFromLocalFile(context);
        }
        return mUploadMyProfileDataOKed;
    }

    public static void setPassword(String password, Context context) {
        if (!mIsSyncedWithFile) {
            readAllDataFromLocalFile(context);
        }
        mPassword = password;
        // The literal text "null" is kept as empty, so isPasswordProtected then reports false. The
        // password must be non-null, or equals throws NullPointerException.
        if (password.equals("null")) {
            mPassword = ""; // todo quick fix
        }
        writeAllDataToLocalFile(context);
    }

    public static String getPassword(Context context) {
        if (!mIsSyncedWithFile) {
            readAllDataFromLocalFile(context);
        }
        // Normalises the cached value, including the null left when no settings line was ever
        // read, but does not write the file.
        if (mPassword == null || mPassword.equals("null")) {
            mPassword = ""; // todo quick fix
        }
        return mPassword;
    }

    public static boolean isPasswordProtected(Context context) {
        if (!mIsSyncedWithFile) {
            readAllDataFromLocalFile(context);
        }
        // Protected only when the password is non-null, not the text "null", and non-empty.
        return mPassword != null && !mPassword.equals("null") && mPassword.length() > 0;
    }

    public static void setAddFromContactsHintShown(boolean value, Context context) {
        if (!mIsSyncedWithFile) {
            readAllDataFromLocalFile(context);
        }
        mAddFromContactsHintShown = value;
        writeAllDataToLocalFile(context);
    }

    public static void setUploadMyProfileDataOKed(boolean value, Context context) {
        if (!mIsSyncedWithFile) {
            readAllDataFromLocalFile(context);
        }
        mUploadMyProfileDataOKed = value;
        writeAllDataToLocalFile(context);
    }

    private static byte[] serializeSettings() {
        // The field order must match the indexes in deserializeSettings. With defaults it yields
        // "true\tfalse\tfalse\ttrue\tfalse\tfalse\tfalse\tnull\n". The newline is stripped again
        // by readLine, so the password field comes back without it.
        String data = mOneTouchDialEnabled + "\t" +
                        mGoToCallScreenHintShown + "\t" +
                        mCallScreenHintShown + "\t" +
                        mSpeakerphoneEnabled + "\t" +
                        mAddFromContactsHintShown + "\t" +
                        mCheckBuddiesHintShown + "\t" +
                        mDarkThemeEnabled + "\t" +
                        mPassword + "\n";
        return data.getBytes();
    }

    private static void deserializeSettings(byte[] readBuffer) {
        try {
            // Naming the charset can throw UnsupportedEncodingException. Any exception is
            // swallowed, and fields not yet assigned keep their previous values.
            String data = new String(readBuffer, "UTF-8");
            String[] settings = data.split("\t");
            if (settings != null) {
                // Boolean.valueOf gives true only for "true" in any case. An index past the end
                // takes the default, so a line with three fields leaves speakerphone at true and
                // dark theme at false.
                mOneTouchDialEnabled = settings.length > 0 ? Boolean.valueOf(settings[0]) : true;
                mGoToCallScreenHintShown = settings.length > 1 ? Boolean.valueOf(settings[1]) : false;
                mCallScreenHintShown = settings.length > 2 ? Boolean.valueOf(settings[2]) : false;
                mSpeakerphoneEnabled = settings.length > 3 ? Boolean.valueOf(settings[3]) : true;
                mAddFromContactsHintShown = settings.length > 4 ? Boolean.valueOf(settings[4]) : false;
                mCheckBuddiesHintShown = settings.length > 5 ? Boolean.valueOf(settings[5]) : false;
                mDarkThemeEnabled = settings.length > 6 ? Boolean.valueOf(settings[6]) : false;
                mPassword = settings.length > 7 ? settings[7] : "";
            }
        } catch (Exception ex) {}
    }
    //endregion

    //region Get/Set owner
    public static User getOwner(Context context) {
        if (!mIsSyncedWithFile) {
            readAllDataFromLocalFile(context);
        }

        // Null when no owner line has been stored or read.
        return mOwner;
    }

    public static boolean ownerIsComplete(Context context) {
        if (!mIsSyncedWithFile) {
            readAllDataFromLocalFile(context);
        }
        // A missing owner counts as incomplete.
        return mOwner != null && mOwner.isComplete();
    }

    public static boolean ownerHasNameAndPhone(Context context) {
        if (!mIsSyncedWithFile) {
            readAllDataFromLocalFile(context);
        }
        return mOwner != null && mOwner.hasName() && mOwner.hasPhone();
    }

    public static void setOwner(User owner, Context context) {
        if (!mIsSyncedWithFile) {
            readAllDataFromLocalFile(context);
        }
        // A null owner is accepted, but the writer then stores only the settings line, leaving the
        // in-memory contacts out of the file.
        mOwner = owner;
        writeAllDataToLocalFile(context);
    }
    //endregion

    //region Get/Set/Add/Update/Delete contacts
    public static boolean fileExists(Context context, String fileName) {
        // getFileStreamPath resolves the name inside the app's private files directory, the same
        // place openFileInput and openFileOutput use.
        File file = context.getFileStreamPath(fileName);
        return file != null && file.exists();
    }

    /**
     * Returns the data store (not a copy of it, be careful, it can be changed by various calls!)
     * @param context
     */
    public static ArrayList<User> getContacts(Context context) {
        if (!mIsSyncedWithFile) {
            readAllDataFromLocalFile(context);
        }
        return mContacts;
    }

    public static int getContactsCount(Context context) {
        // The size is of the shared list after any lazy load.
        return getContacts(context).size();
    }


    /**
     * Returns a new list, but it holds the same User objects as the store.
     */
    public static ArrayList<User> getSelectedContacts(Context context) {
        ArrayList<User> selectedContacts = new ArrayList<User>();
        // iteration is slow if a local file hasn't been accessed,
        // but ultimately it's super fast if we already have file data in mem
        for (User contact : getContacts(context)) {
            if (contact.isSelected()) {
                selectedContacts.add(contact);
            }
        }

        return selectedContacts;
    }

    public static int getSelectedContactsCount(Context context) {
        int count = 0;
        for (User contact : getContacts(context)) {
            if (contact.isSelected()) {
                count++;
            }
        }

        return count;
    }

    public static void setContacts(ArrayList<User> contacts, Context context) {
        if (!mIsSyncedWithFile) {
            readAllDataFromLocalFile(context);
        }

        // The caller's list becomes the store itself, so later changes through it alter the cache.
        // Null empties the existing list in place. mMaxId is not recomputed; contacts with no id
        // are numbered when the file is written.
        if (contacts != null) {
            mContacts = contacts;
        } else {
            mContacts.clear();
        }

        writeAllDataToLocalFile(context);
    }

    private static void sortContactsByName(Context context) {
        // Sorts the shared list in place, so index positions callers hold may change after any
        // add.
        Collections.sort(mContacts); // using User.compareTo() method
    }

    public static void addOrUpdateOwner(User user, Context context) {
        if (!mIsSyncedWithFile) {
            readAllDataFromLocalFile(context);
        }
        mOwner = user;
        writeAllDataToLocalFile(context);
    }

    public static void addOrUpdateContact(User user, Context context) { // todo test update/delete methods here (ex, update contact by existing phone option)
        if (!mIsSyncedWithFile) {
            readAllDataFromLocalFile(context);
        }

        // An update removes the old entry by id and re-adds the user, which issues a fresh id.
        // Updating contact 4 while mMaxId is 9 stores it as 10.
        if (user.getBuddyId() > 0) { // it's an update
            deleteContactPrimitive(user.getBuddyId());
        }

        addContact(context, user); // a new buddyId will be set by private addContact method
    }

    public static void addOrUpdateContactByPhoneMatch(Context context, User user) {
        if (!mIsSyncedWithFile) {
            readAllDataFromLocalFile(context);
        }

        user.setPhoto(user.getPhotoOrSetDefault(context)); // do this once here

        // Every stored contact whose phone matches is removed, so several matching entries
        // collapse into this one user. An empty or missing phone removes nothing.
        if(user.getPhone() != null && !user.getPhone().isEmpty()) { //todo ? isEmpty() may not be present in api < 9
            deleteContactPrimitiveByPhone(user.getPhone());
        }

        addContact(context, user); // a new buddyId will be set by private addContact method
    }

    private static void addContact(Context context, User user) { // todo test update/delete methods here (ex, update contact by existing phone option)
        // Overwrites any id the user already had.
        user.setBuddyId(getNewContactId());
        mContacts.add(user);

        // Keeps the list in User.compareTo order after each add. The write then stores contacts in
        // that order.
        sortContactsByName(context); // keep the list ordered by name


        writeAllDataToLocalFile(context); // mem and local data file are always in sync
    }

    private static int getNewContactId() {
        // Pre-increment, so on an empty store the first id is 1.
        return ++mMaxId;
    }

    public static void deleteContact(Context context, int buddyId) {
        if (!mIsSyncedWithFile) {
            readAllDataFromLocalFile(context);
        }

        // Removes every entry with this id. An unknown id leaves the list as it was but still
        // rewrites the file.
        deleteContactPrimitive(buddyId);
        writeAllDataToLocalFile(context);
    }

    public static void deleteAllContacts(Context context) {
        if (!mIsSyncedWithFile) {
            readAllDataFromLocalFile(context);
        }

        // Empties the same list object, so lists obtained earlier from getContacts are seen empty
        // too.
        for (Iterator<User> i = mContacts.iterator(); i.hasNext();) {
            i.next();
            i.remove();
        }

        writeAllDataToLocalFile(context);
    }

    /**
     * Does not write the file; callers persist afterwards. Removing through the iterator avoids
     * ConcurrentModificationException while looping.
     */
    private static void deleteContactPrimitive(int buddyId) {
        // iterating industry way
        for (Iterator<User> i = mContacts.iterator(); i.hasNext();) {
            User next = i.next();
            if (next.getBuddyId() == buddyId) {
                i.remove();
            }
        }
    }

    private static void deleteContactPrimitiveByPhone(String phone) {
        // iterating industry way
        for (Iterator<User> i = mContacts.iterator(); i.hasNext();) {
            User next = i.next();
            if (Utils.areEqualPhoneNumbers(next.getPhone(), phone)) {
                i.remove();
            }
        }
    }

    public static boolean isDuplicatePhone(User user, Context context) {
        if (!mIsSyncedWithFile) {
            readAllDataFromLocalFile(context);
        }
        return isDupePhone(user);
    }

    private static boolean isDupePhone(User user) {
        for (User buddy : mContacts) {
            // Uses an exact, case-insensitive string match rather than Utils.areEqualPhoneNumbers.
            // The id check keeps a stored contact from matching itself: "555" on ids 2 and 5 is a
            // duplicate, on id 2 alone it is not.
            if (buddy.getPhone() != null && buddy.getPhone().equalsIgnoreCase(user.getPhone()) && buddy.getBuddyId() != user.getBuddyId()) {
                return true;
            }
        }
        return false;
    }

    public static User getContactByPhone(String phone, Context context) {
        if (!mIsSyncedWithFile) {
            readAllDataFromLocalFile(context);
        }
        for (User contact : mContacts) {
            // Returns the first match in list order, which is name order after any add.
            if (Utils.areEqualPhoneNumbers(contact.getPhone(), phone)) {
                return contact;
            }
        }
        return null;
    }

    public static User getContact(int buddyId, Context context) {
        if (!mIsSyncedWithFile) {
            readAllDataFromLocalFile(context);
        }

        for (User contact : mContacts) {
            if (contact.getBuddyId() == buddyId) {
                return contact;
            }
        }
        return null;
    }
    //endregion

    //region Read/write local data file and de-serialize data from local file when reading
    private static int readAllDataFromLocalFile(Context contex) {

        // Reset so the counter is rebuilt from the file. If the read stops partway, it reflects
        // only the lines read so far.
        mMaxId = 0;

        int readLines = 0;
        int readItems = 0; // owner and contact lines read
        FileInputStream fis;
        BufferedReader rd;

        try {
            contex.getFilesDir().getPath();

            //comment this line out to create a data file if you can't find it in data/data/package ...etc for some reason
            if(!fileExists(contex, mLocalDataFile)) {
                // On a first run this creates the file from the in-memory values, which are the
                // field defaults, and reports zero items.
                writeAllDataToLocalFile(contex);
                return readItems;
            }

            fis = contex.openFileInput(mLocalDataFile);
            rd = new BufferedReader(new InputStreamReader(fis));
            // The file replaces the list, so a read after one that failed partway adds nothing twice.
            mContacts.clear();

            String line = null;
            while ((line = rd.readLine()) != null) {
                readLines++;
                // Position alone decides a line's meaning, so the writer's line order is the
                // format.
                if (readLines == 1) { // first line contains settings
                    byte[] readBuffer = line.getBytes();
                    deserializeSettings(readBuffer);
                } else if (readLines == 2) { // second line contains owner data (if any)
                    byte[] readBuffer = line.getBytes();
                    // The owner line replaces mOwner and is counted even if deSerialize returns
                    // null.
                    mOwner = User.deSerialize(readBuffer);
                    readItems++;
                } else { // rest of the lines contain contact list data
                    byte[] readBuffer = line.getBytes();
                    User contact = User.deSerialize(readBuffer);
                    // Lines User.deSerialize returns null for are skipped and neither counted nor
                    // used for mMaxId.
                    if(contact == null) {
                        continue;
                    }
                    //todo don't forget to add all future required members to both serializations methods
                    mMaxId = (contact.getBuddyId() > mMaxId ? contact.getBuddyId() : mMaxId);
                    mContacts.add(contact);
                    readItems++;
                }
            }
            rd.close();
            fis.close();
            // Set only after every line is read, so a failure partway leaves a reload pending for
            // the next accessor.
            mIsSyncedWithFile = true;
        } catch (FileNotFoundException e) {
            // Covers the file vanishing between the exists check and the open by writing it anew
            // from memory.
            writeAllDataToLocalFile(contex);
        } catch (Exception e) { // todo catch generic exception in all file operations
            e.printStackTrace();
        }
        // Counts the owner line plus each parsed contact.
        return readItems;
    }

    private static void writeAllDataToLocalFile(Context context) {
        try {
            FileOutputStream fos;
            // MODE_PRIVATE replaces any existing file, so each call rewrites everything, readable
            // only by this app.
            fos = context.openFileOutput(mLocalDataFile, Context.MODE_PRIVATE);

            Log.d("Internal Store Location", context.getFilesDir().toString());

            byte[] data = serializeSettings();
            fos.write(data);

            // Contacts are nested under the owner check: with no owner, none are written.
            if (mOwner != null) {
                data = mOwner.serialize();
                fos.write(data);
                for (User buddy : mContacts) {
                    if (buddy != null) {
                        // Contacts lacking an id, such as those passed to setContacts, get numbers
                        // from the same counter as addContact, e.g. 6 and 7 after a highest id of
                        // 5.
                        if(buddy.getBuddyId() <= 0) {
                            buddy.setBuddyId(++mMaxId); // else it's an attempt to create a contact with no id
                        }
                        data = buddy.serialize();
                        fos.write(data);
                    }
                }
            }

            // Trailer written after the last record. The reader treats whatever lines follow the
            // owner as contact lines.
            String allDone = "\n\n";
            fos.write(allDone.getBytes());
            fos.close();
            // Reached only when every write succeeded. Errors are printed and not reported to the
            // caller, and the in-memory change stays either way.
            mIsSyncedWithFile = true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion

    //region Get default image for profile pictures if the one picked by user is null
    private static boolean areDuplicateImages(Bitmap image1, Bitmap image2) {
        // Only width and height are compared, so two different pictures of equal size count as the
        // same.
        if(image1.getWidth() != image2.getWidth()) {
            return false;
        }

        if(image1.getHeight() != image2.getHeight()) {
            return false;
        }
        return true;
    }

    /**
     * Tries at most images.length candidates. Each is decoded and compared with every contact's
     * photo, and the first with no size match is returned. If all 11 match, the flag is set and
     * later calls just cycle. It uses mContacts without loading the file.
     */
    public static int getNewImage(Context context) {
        if(!mAllImagesInUse) {
            for (int i = 0; i < images.length; i++) {
                boolean isDuplicateImage = false;
                int nextImage = getNextImage();
                Bitmap image = BitmapFactory.decodeResource(context.getResources(), nextImage);

                for (User contact : mContacts) {
                    Bitmap buddyImage = contact.getPhoto();
                    if (buddyImage != null && areDuplicateImages(image, buddyImage)) {
                        isDuplicateImage = true;
                        break;
                    }
                }

                if(!isDuplicateImage) {
                    return nextImage;
                }
            }
            mAllImagesInUse = true;
        }

        // Reached when the flag was already set or no free picture was found, so the next one in
        // the cycle is returned even if already in use.
        return getNextImage();
    }

    public static int getNextImage() {
        mImageIndex++;
        // Wraps around: with 11 images, index 10 becomes 11 and then 0.
        mImageIndex = mImageIndex % images.length;

        return images[mImageIndex];
    }
    //endregion
}
