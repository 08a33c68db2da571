/*
 * Drives the buddy screens against the Robolectric contacts provider. Each test seeds device
 * contacts through addDeviceContact, walks the screens with the shared phone helpers, and then
 * checks what the app stored through LocalDataManager or wrote back to the provider. The tests
 * cover adding buddies from the phone's contacts, searching them, and replacing a buddy whose
 * number matches. They also cover exporting a buddy as a new device contact and filling the
 * owner's profile from the device's own profile entry. setUp calls install before taking the
 * resolver that seeding and queries share.
 */
package com.selrevex.ui;

import static com.selrevex.host.Host.launch;
import static com.selrevex.host.Host.follow;
import static com.selrevex.host.Host.open;
import static com.selrevex.ui.TestPhone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.selrevex.util.LocalDataManager;
import com.selrevex.util.User;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /**
     * Resolver of the test application; the seeding inserts and the export checks both go through
     * it, so they see the same provider data.
     */
    private ContentResolver mResolver;

    @Before
    public void setUp() throws Exception {
        install();
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** A contact on the phone, as the phone's own contacts app stores it. */
    private void addDeviceContact(Uri rawContacts, String given, String family, String phone, boolean withPhoto) {
        // An empty insert still creates the raw contact row, and the id parsed from the returned
        // URI links every data row added below. Passing Profile.CONTENT_RAW_CONTACTS_URI instead
        // makes the entry the device owner's profile, as the profile tests do.
        long id = ContentUris.parseId(mResolver.insert(rawContacts, new ContentValues()));
        ContentValues name = new ContentValues();
        name.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        name.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.GIVEN_NAME, given);
        name.put(StructuredName.FAMILY_NAME, family);
        mResolver.insert(ContactsContract.Data.CONTENT_URI, name);
        // A null phone adds no number row, which is how a contact without a number, such as Dan
        // Noone below, is made.
        if (phone != null) {
            ContentValues number = new ContentValues();
            number.put(ContactsContract.Data.RAW_CONTACT_ID, id);
            number.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            number.put(Phone.NUMBER, phone);
            // IS_PRIMARY set to 1 flags this single number as the contact's main one.
            number.put(Phone.IS_PRIMARY, 1);
            mResolver.insert(ContactsContract.Data.CONTENT_URI, number);
        }
        if (withPhoto) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // A 40 by 30 JPEG at quality 90; tests later check for a width of 40 to confirm this
            // photo was the one taken over.
            picture(40, 30).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            ContentValues photo = new ContentValues();
            photo.put(ContactsContract.Data.RAW_CONTACT_ID, id);
            photo.put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
            photo.put(Photo.PHOTO, jpeg.toByteArray());
            mResolver.insert(ContactsContract.Data.CONTENT_URI, photo);
        }
    }

    /**
     * Opens the add-from-contacts screen without answering a permission prompt, so it only fits
     * once contacts access was granted earlier in the same test.
     */
    private ActivityController<? extends Activity> openAddFromContacts(ActivityController<? extends Activity> manage)
            throws Exception {
        select(manage.get(), R.id.action_add_from_contacts);
        return follow(manage.get());
    }

    @Test
    public void addFromContactsListsSearchesAndAddsOrUpdatesABuddy() throws Exception {
        addDeviceContact(ContactsContract.RawContacts.CONTENT_URI, "Bob", "Stone", "555-010-1111", true);
        addDeviceContact(ContactsContract.RawContacts.CONTENT_URI, "Cleo", "Park", "555-010-2222", false);
        addDeviceContact(ContactsContract.RawContacts.CONTENT_URI, "Dan", "Noone", null, false);
        ActivityController<? extends Activity> manage = signUp("Ann Lee", "555 010 2030");

        select(manage.get(), R.id.action_add_from_contacts);
        // Granting access here lets the contacts screen read the seeded rows; the later visit
        // through openAddFromContacts relies on this grant.
        answerPermissions(manage.get(), true);
        ActivityController<? extends Activity> contacts = follow(manage.get());
        assertEquals(contacts.get().getString(R.string.add_from_contacts_hint), dialogText(R.id.button1));
        assertDialogTextsWhole();
        press(R.id.dialogButtonOK);
        ListView list = contacts.get().findViewById(android.R.id.list);
        // Dan Noone has no number, so only the two contacts with a phone are listed.
        assertEquals(Arrays.asList("Bob Stone", "Cleo Park"), rows(list, R.id.name));

        clickRow(list, 0);
        assertTrue(toasted(contacts.get().getString(R.string.added_to_buddy_list)));
        contacts.get().onBackPressed();
        comeBack(manage);
        assertEquals(Arrays.asList("Bob Stone"), buddyNames(manage.get(), 1));
        User bob = LocalDataManager.getContacts(manage.get()).get(0);
        // Bob's device photo came with him, as the real image type and the width of 40 show.
        assertEquals(User.REAL_IMAGE_PHOTO_TYPE, bob.getPhotoType());
        assertEquals(40, bob.getPhoto().getWidth());

        // A search shows only the contacts that match; the hint does not show again.
        Intent search = new Intent(manage.get(), AddFromContactsActivity.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "cle");
        ActivityController<? extends Activity> results = open(search);
        assertNull(dialog());
        list = results.get().findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Cleo Park"), rows(list, R.id.name));
        // Cleo is added from the search results too, which is why she appears in the final list.
        clickRow(list, 0);
        results.get().onBackPressed();

        // The same phone again updates that buddy instead of adding one.
        addDeviceContact(ContactsContract.RawContacts.CONTENT_URI, "Robert", "Stone", "(555) 010-1111", false);
        // Robert's number has the same ten digits as Bob's, 5550101111, written differently, so
        // tapping Robert replaces Bob rather than adding a third buddy.
        contacts = openAddFromContacts(manage);
        list = contacts.get().findViewById(android.R.id.list);
        // Robert's row is found by name, since this test does not fix his position in the list.
        clickRow(list, rows(list, R.id.name).indexOf("Robert Stone"));
        contacts.get().onBackPressed();
        comeBack(manage);
        // Two buddies remain, Cleo Park and Robert Stone; Bob Stone is gone.
        assertEquals(Arrays.asList("Cleo Park", "Robert Stone"), buddyNames(manage.get(), 2));
    }

    /**
     * Adds Eve Moss through the form with the funny photo, then exports her twice. The first
     * export writes one contact with her number, a mobile type and her photo. The second is
     * refused with a toast and leaves the count of device contacts at one.
     */
    @Test
    public void exportWritesContactWithPhotoOnceAndRefusesItAgain() throws Exception {
        ActivityController<? extends Activity> manage = signUp("Ann Lee", "555 010 2030");
        select(manage.get(), R.id.action_add_using_form);
        Activity form = follow(manage.get()).get();
        type(form, R.id.contact_name, "Eve Moss");
        type(form, R.id.contact_phone, "555 010 3333");
        touch(form.findViewById(R.id.profile_photo));
        touch(form.findViewById(R.id.get_funny_photo_button));
        select(form, R.id.action_save);
        comeBack(manage);
        buddyNames(manage.get(), 1);

        exportFirstBuddy(manage.get());
        // The export asks for a permission; granting it lets the first export finish, as the toast
        // below shows.
        answerPermissions(manage.get(), true);
        assertTrue(toasted("Eve Moss exported"));
        try (Cursor phones = mResolver.query(Phone.CONTENT_URI,
                new String[] {Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.PHOTO_URI}, null, null, null)) {
            assertTrue(phones.moveToFirst());
            assertEquals(1, phones.getCount());
            assertEquals("Eve Moss", phones.getString(0));
            // The number typed as "555 010 3333" is stored in the device contact as "(555)
            // 010-3333".
            assertEquals("(555) 010-3333", phones.getString(1));
            assertEquals(Phone.TYPE_MOBILE, phones.getInt(2));
            // The photo is read back through its PHOTO_URI and compared by size with the buddy's
            // stored photo.
            Bitmap photo = BitmapFactory.decodeStream(mResolver.openInputStream(Uri.parse(phones.getString(3))));
            Bitmap buddyPhoto = LocalDataManager.getContacts(manage.get()).get(0).getPhoto();
            assertEquals(buddyPhoto.getWidth(), photo.getWidth());
            assertEquals(buddyPhoto.getHeight(), photo.getHeight());
        }

        exportFirstBuddy(manage.get());
        assertTrue(toasted(manage.get().getString(R.string.not_exported_s_already_exists, "Eve Moss")));
        try (Cursor contacts = mResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null)) {
            // Counting Contacts rather than phone rows shows that no second contact was made at
            // all.
            assertEquals(1, contacts.getCount());
        }
    }

    /** Long-press the first buddy, pick export and confirm. */
    private static void exportFirstBuddy(Activity manage) {
        // The cast holds only for a screen that is a ListActivity; any other screen throws
        // ClassCastException here.
        ListView list = ((android.app.ListActivity) manage).getListView();
        // A fresh row view for position 0 is made from the adapter and long-pressed, so the first
        // buddy is chosen whether or not a row is laid out on screen.
        list.getAdapter().getView(0, null, list).performLongClick();
        // Idling lets the long-press dialog appear before its export entry, button2, is touched;
        // the dialog that follows is then confirmed with OK.
        idle();
        touch(dialog().findViewById(R.id.button2));
        press(R.id.dialogButtonOK);
    }

    /**
     * With a device profile seeded, the first launch opens the profile screen. Once access is
     * granted, that screen fills in the name and saves the owner with the profile's formatted
     * number, its 40-pixel photo and a user id.
     */
    @Test
    public void profileFromDeviceFillsAndSavesOrTakesThePhonesNumber() throws Exception {
        addDeviceContact(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI, "Ann", "Lee", "555-010-2030", true);
        Activity profile = launch().get();
        answerPermissions(profile, true);
        assertEquals("Ann Lee", text(profile, R.id.contact_name));
        User owner = LocalDataManager.getOwner(profile);
        assertEquals("Ann Lee", owner.getName());
        assertEquals("(555) 010-2030", owner.getPhone());
        assertEquals(User.REAL_IMAGE_PHOTO_TYPE, owner.getPhotoType());
        assertEquals(40, owner.getPhoto().getWidth());
        assertNotNull(owner.getUserId());
    }

    @Test
    public void profileWithoutNumberTakesThePhonesOwnNumber() throws Exception {
        // The profile has no family name and no number, so the number must come from the phone
        // itself.
        addDeviceContact(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI, "Ann", null, null, false);
        Context app = RuntimeEnvironment.getApplication();
        // The shadow TelephonyManager reports "5550104444" as the line number, which the screen
        // shows as "(555) 010-4444".
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("5550104444");
        Activity profile = launch().get();
        // Both permission answers grant access before the number is checked.
        answerPermissions(profile, true);
        answerPermissions(profile, true);
        assertEquals("(555) 010-4444", text(profile, R.id.contact_phone));
    }
}
