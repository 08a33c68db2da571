/*
 * Models one contact with a string id, a numeric buddy id, a trimmed name, a formatted phone and a
 * photo. The photo is kept as a Base64 JPEG string next to an integer photo type. Bitmap setters
 * encode the photo and drop any image too small to count as one, while the getters decode the
 * string again on every call. Users are written to and read from single tab-separated lines, and
 * parsed from a JSON array. Equality and hashing use only the buddy id, while ordering compares
 * names ignoring case.
 */
package com.selrevex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.util.Base64;

import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User implements Comparable<User> {
    /**
     * Photo type codes kept in mPhotoType. hasPhotoOrLetterImage counts only REAL_IMAGE and
     * LETTER_ICON as having a photo.
     */
    public static final int UNKNOWN_PHOTO_TYPE = 0;
    public static final int NULL_PHOTO_TYPE = 1;
    public static final int LETTER_ICON_PHOTO_TYPE = 2;
    public static final int REAL_IMAGE_PHOTO_TYPE = 3;
    private static final boolean SELECTED_DEFAULT = true;

    @SerializedName("id")
    private String mUserId;
    /**
     * The only field used by equals and hashCode. Constructors without a buddy id set it to 0, so
     * all such users are equal to one another.
     */
    private int mBuddyId;
    @SerializedName("name")
    private String mName;
    @SerializedName("phone")
    private String mPhone;
    /**
     * Holds Base64 JPEG text, the empty string until set, or null once a bitmap setter rejects an
     * image. Its content is never checked against mPhotoType.
     */
    @SerializedName("photo")
    private String	mPhoto = "";
    @SerializedName("deletedflag")
    private boolean mDeleted;
    private boolean	mSelected = SELECTED_DEFAULT;
    private int mPhotoType = UNKNOWN_PHOTO_TYPE;

    public User() {
        super();
        mPhotoType = NULL_PHOTO_TYPE;
    }

    /**
     * The photo type is stored as passed even when setPhoto(Bitmap) drops a small image to null,
     * so the type and the data can disagree.
     */
    public User(String userId, int buddyId, String name, String phone, boolean wantToCall, int photoType, Bitmap photo) {
        this.setUserId(userId);
        this.setBuddyId(buddyId);
        this.setName(name);
        this.setPhone(phone);
        setPhotoType(photoType);
        setPhoto(photo);
        this.setSelected(wantToCall);
    }

    /**
     * Stores the photo string unchecked, which lets deSerialize restore a saved photo without
     * encoding it again.
     */
    public User(String userId, int buddyId, String name, String phone, boolean wantToCall, int photoType, String photo) {
        this.setUserId(userId);
        this.setBuddyId(buddyId);
        this.setName(name);
        this.setPhone(phone);
        setPhotoType(photoType);
        setPhoto(photo);
        this.setSelected(wantToCall);
    }


    public User(String userId, String name, int photoType, Bitmap photo) {
        this(userId, name, SELECTED_DEFAULT, photoType, photo);
    }

    public User(String userId, String name, String phone, int photoType, Bitmap photo) {
        this(userId, 0, name, phone, SELECTED_DEFAULT, photoType, photo);
    }

    public User(String id, String name, boolean wantToCall, int photoType, Bitmap photo) {
        this(id, 0, name, null, wantToCall, photoType, photo);
    }

    public User(int buddyId, String name, String phone, boolean wantToCall, int photoType, Bitmap photo) {
        this(null, buddyId, name, phone, wantToCall, photoType, photo);
    }

    public String getUserId() {
        return mUserId;
    }

    public final void setUserId(String id) {
        mUserId = id;
    }

    public boolean setUserIdToGuidIfNull()
    {
        // An empty id counts as missing too. Returns true only when a new id was assigned.
        if(mUserId==null || mUserId.isEmpty()) {
            mUserId= getNewUserId();
            return true;
        }
        return false;
    }

    public String getNewUserId() {
        // Takes a random UUID's 36-character text and removes its four hyphens, leaving 32 hex
        // digits.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    public int getBuddyId() {
        return mBuddyId;
    }

    public final void setBuddyId(int id) {
        this.mBuddyId = id;
    }

    public String getName() {
        return mName;
    }

    public final void setName(String name) {
        mName = (name == null) ? null : name.trim();
    }

    public String getPhone() {
        return mPhone;
    }

    public final void setPhone(String phone) {
        mPhone = formatPhone(phone);
    }

    /**
     * From Lollipop on, the two-argument form is used with US as the default country; older
     * releases use the one-argument form.
     */
    public static final String formatPhone(final String unformattedNumber) {
        // A number the formatter cannot format, such as one with a pause, is kept as given.
        String formatted = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ?
                (unformattedNumber != null ? PhoneNumberUtils.formatNumber(unformattedNumber, "US") : null) :
                (unformattedNumber != null ? PhoneNumberUtils.formatNumber(unformattedNumber) : null));
        return (formatted != null) ? formatted : unformattedNumber;
    }

    public Bitmap getPhoto() {
        // Decodes mPhoto on every call without caching. Returns null when no photo string is
        // stored or when it does not decode.
        return decodeBase64(getPhotoAsString());
    }



    /**
     * This may change the photo type but never mPhoto. Where no photo is stored, a letter icon is
     * generated fresh on each call and is not stored.
     */
    public Bitmap getPhotoOrSetDefault(Context context) {
        // A real or letter type whose photo does not decode falls through to the name check and
        // gets a new type. getPhoto runs twice here, so the string is decoded twice.
        if (hasPhotoOrLetterImage() && getPhoto() != null)
            return getPhoto();
        else if(hasName()) {
            setPhotoType(LETTER_ICON_PHOTO_TYPE);
            return Utils.genLetterIcon(context, getName());
        }
        else {
            setPhotoType(NULL_PHOTO_TYPE);
            return Utils.getDefaultPhoto(context);
        }
    }

    public void setPhotoAsRealOrLetterOrNull(Context context, Bitmap image) {
        if(looksLikeAPhoto(image)) {
            setPhoto(image);
            setPhotoType(REAL_IMAGE_PHOTO_TYPE);
        }
        else
        {
            if(hasName()) {
                // The generated icon passes through setPhoto(Bitmap), so an icon of 100 bytes or
                // less is stored as null even though the type becomes LETTER_ICON.
                setPhoto(Utils.genLetterIcon(context,this.getName()));
                setPhotoType(LETTER_ICON_PHOTO_TYPE);
            }
            else
            {
                setPhoto((String)null);
                setPhotoType(NULL_PHOTO_TYPE);
            }
        }
    }

    public String getPhotoAsString() {
        return mPhoto;
    }

    public final void setPhoto(String photo) {
        this.mPhoto = photo;
    }

    public final void setPhoto(Bitmap photo) {
        if(looksLikeAPhoto(photo))
            setPhoto(encodeTobase64(photo));
        else
            setPhoto((String)null);
    }

    public static String encodeTobase64(Bitmap image) {
        // NO_WRAP keeps the Base64 text free of line breaks, so a serialized record stays on one
        // line.
        return Base64.encodeToString(convertToByteArray(image), Base64.NO_WRAP);
    }

    public static byte[] convertToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
        // Writes a quality-100 JPEG, and any transparency in the bitmap is lost because JPEG has
        // no alpha channel.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayBitmapStream);
        return byteArrayBitmapStream.toByteArray();
    }

    /**
     * Returns null for null input, for text that is not valid Base64 (the decoder's exception is
     * caught), and for bytes BitmapFactory cannot decode.
     */
    public static Bitmap decodeBase64(String imgAsSting) {
        try {
            if (imgAsSting != null) {
                byte [] encodeByte=Base64.decode(imgAsSting,Base64.DEFAULT);
                return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    public boolean isComplete() {
        // Checks only the photo type, not whether mPhoto holds data that decodes.
        return (hasName() && hasPhone() && hasPhotoOrLetterImage());
    }

    public boolean hasName() {
        return (mName != null && !mName.trim().isEmpty());
    }

    public boolean hasPhone() {
        return (mPhone != null && !mPhone.trim().isEmpty());
    }

    public boolean hasPhotoOrLetterImage() {
        return (mPhotoType == REAL_IMAGE_PHOTO_TYPE || mPhotoType == LETTER_ICON_PHOTO_TYPE);
    }


    public boolean hasRealPhoto() { return (mPhotoType==REAL_IMAGE_PHOTO_TYPE); }

    public static boolean looksLikeAPhoto(Bitmap photo) {
        // getByteCount measures pixel memory, not file size. A 5x5 ARGB_8888 bitmap is 5*5*4 = 100
        // bytes and fails, while a 6x5 one is 120 bytes and passes.
        return (photo!=null && photo.getByteCount()>100);
    }

    public boolean isEmptyUser()
    {
        // Unlike hasName, a name made only of spaces is not empty here. A photo string under 100
        // characters counts as no photo.
        return ((mName==null || mName.isEmpty()) && (mPhone==null || mPhone.isEmpty()) && (mPhoto==null || mPhoto.length()<100));
    }

    public boolean isSelected() {
        return mSelected;
    }

    public int getPhotoType()  {
        return mPhotoType;
    }

    public final void setPhotoType(int value)  {
        mPhotoType = value;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public byte[] serialize() {
        // Writes the fields in constructor order, separated by tabs and ending in \n. A null field
        // is written as the text null. A tab inside the name or phone changes the field count, so
        // deSerialize then returns null.
        return (mUserId +"\t" +
                String.valueOf(mBuddyId) + "\t" +
                mName + "\t" +
                mPhone + "\t" +
                mSelected + "\t" +
                mPhotoType + "\t" +
                mPhoto +
                "\n").getBytes();
    }

    public static User deSerialize(byte[] inputBytes) {
        try {
            String inputString = (new String(inputBytes, "UTF-8"));
            // The trailing \n keeps the last field non-empty, because split drops only trailing
            // empty strings. An empty photo therefore still yields 7 fields, and the photo field
            // keeps that \n.
            String[] inputFields = inputString.split("\t");
            // Any other field count, or a non-numeric buddy id or photo type, returns null.
            // Boolean.valueOf gives false for anything other than true, ignoring case.
            if (inputFields.length == 7) {
                return new User(inputFields[0],                     // id
                        Integer.valueOf(inputFields[1]),    // buddyId
                        inputFields[2],                     // Name
                        inputFields[3],                     // Phone
                        Boolean.valueOf(inputFields[4]),    // WantToCall
                        Integer.valueOf(inputFields[5]),    // Photo Type
                        inputFields[6]);                    // Photo Base64
            }
        }
        catch (Exception e)
        {
            // malformed input yields null
        }
        return null;
    }

    public static ArrayList<User> parseUsersFromJson(String string) {
        ArrayList<User> userList = new ArrayList<User>();
        try {
            // A string that does not parse as an array is printed and yields an empty list. A
            // single element lacking Name, Phone or Photo throws JSONException and is skipped,
            // while the other elements are kept.
            JSONArray jsonArray = new JSONArray(string);
            for (int i=0; i<jsonArray.length(); ++i) {
                try {
                    final User newUser = new User();
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // These keys are capitalized, unlike the lower-case @SerializedName names. No
                    // id or buddy id is read, so parsed users keep a null id and buddy id 0.
                    newUser.setName(jsonObject.getString("Name"));
                    newUser.setPhone(jsonObject.getString("Phone"));
                    newUser.setPhoto(jsonObject.getString("Photo"));
                    // The type comes from the decoded bitmap's pixel size, so a photo string that
                    // does not decode, or decodes to a tiny image, stays in mPhoto but is typed
                    // NULL.
                    newUser.setPhotoType(looksLikeAPhoto(newUser.getPhoto())  ?
                            User.REAL_IMAGE_PHOTO_TYPE :
                            User.NULL_PHOTO_TYPE
                    );
                    userList.add(newUser);
                }
                catch (JSONException e) {
                    // skip bad user.
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userList;
    }

    @Override
    public int compareTo(User other) {
        // Throws NullPointerException if either name is null, and upper-cases with the default
        // locale.
        return(this.getName().toUpperCase().compareTo(other.getName().toUpperCase()));
    }

    @Override
    public String toString() {
        return String.valueOf(mBuddyId) +'\t'+ mName + '\t' + ((mPhone==null) ? "" : mPhone);
    }

    @Override
    public boolean equals(Object other) {
        // Users with different ids, names and photos are equal whenever their buddy ids match,
        // which also decides matches in collections.
        return (other instanceof User) && (((User)other).mBuddyId == mBuddyId);
    }

    @Override
    public int hashCode() {
        return mBuddyId;
    }
}
