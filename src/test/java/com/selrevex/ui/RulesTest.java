/*
 * Calls the data and helper classes directly, with no screen open: LocalDataManager's stored
 * settings, owner and buddies, User's parsing of JSON lists, LocationService's listening, and
 * Utils' phone number matching. Persistence is shown by writing values, calling restart, and
 * reading them back through the same static methods with the application context kept in mContext.
 */
package com.selrevex.ui;

import static com.selrevex.ui.TestPhone.*;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.selrevex.util.LocalDataManager;
import com.selrevex.util.LocationService;
import com.selrevex.util.User;
import com.selrevex.util.Utils;

import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The rules that the jobs rest on: the data file, the buddy service's answers, the phone's place,
 * phone numbers.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private Context mContext;

    @Before
    public void setUp() throws Exception {
        install();
        mContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void dataFileKeepsSettingsOwnerAndBuddiesThroughARestart() {
        User owner = new User(null, "Ann Lee", "5550102030", User.REAL_IMAGE_PHOTO_TYPE, picture(40, 30));
        // The owner gets a GUID id here, so the test can check that the id survives the restart.
        owner.setUserIdToGuidIfNull();
        LocalDataManager.setOwner(owner, mContext);
        LocalDataManager.addOrUpdateContact(new User(null, "Zed Young", "5550101111", User.NULL_PHOTO_TYPE, null),
                mContext);
        User amy = new User(null, "Amy Bell", "5550102222", User.REAL_IMAGE_PHOTO_TYPE, picture(20, 50));
        // Amy is stored unselected, while Zed keeps the default, which the reads below show to be
        // selected.
        amy.setSelected(false);
        LocalDataManager.addOrUpdateContact(amy, mContext);
        LocalDataManager.setOneTouchDialEnabled(false, mContext);
        LocalDataManager.setDarkThemeEnabled(true, mContext);
        LocalDataManager.setCallScreenHintShown(true, mContext);
        // A password containing a space is stored and read back unchanged.
        LocalDataManager.setPassword("12 34", mContext);

        restart();
        assertFalse(LocalDataManager.getOneTouchDialEnabled(mContext));
        // Speakerphone was never set, so true here is its default; the add-from-contacts hint
        // likewise reads as not shown.
        assertTrue(LocalDataManager.getSpeakerphoneEnabled(mContext));
        assertTrue(LocalDataManager.getDarkThemeEnabled(mContext));
        assertTrue(LocalDataManager.getCallScreenHintShown(mContext));
        assertFalse(LocalDataManager.getAddFromContactsHintShown(mContext));
        assertEquals("12 34", LocalDataManager.getPassword(mContext));
        User ownerAgain = LocalDataManager.getOwner(mContext);
        assertEquals(owner.getUserId(), ownerAgain.getUserId());
        // Stored as "5550102030", the owner's phone reads back formatted as "(555) 010-2030".
        assertEquals("(555) 010-2030", ownerAgain.getPhone());
        assertEquals(40, ownerAgain.getPhoto().getWidth());
        List<User> buddies = LocalDataManager.getContacts(mContext);
        assertEquals(2, buddies.size());
        // Amy Bell comes first even though she was added after Zed Young.
        assertEquals("Amy Bell", buddies.get(0).getName());
        assertFalse(buddies.get(0).isSelected());
        assertEquals(User.REAL_IMAGE_PHOTO_TYPE, buddies.get(0).getPhotoType());
        assertEquals(50, buddies.get(0).getPhoto().getHeight());
        assertEquals("Zed Young", buddies.get(1).getName());
        assertTrue(buddies.get(1).isSelected());
        // Only Zed is selected, so the count is 1.
        assertEquals(1, LocalDataManager.getSelectedContactsCount(mContext));

        // New buddies get ids above every stored one.
        int highest = Math.max(buddies.get(0).getBuddyId(), buddies.get(1).getBuddyId());
        User bob = new User(null, "Bob Stone", "5550103333", User.NULL_PHOTO_TYPE, null);
        LocalDataManager.addOrUpdateContact(bob, mContext);
        // addOrUpdateContact sets the new buddy's id on the object passed in, which is where it is
        // read here.
        assertTrue(bob.getBuddyId() > highest);

        // With no password set, none is asked for.
        LocalDataManager.setPassword("", mContext);
        restart();
        assertFalse(LocalDataManager.isPasswordProtected(mContext));
        assertEquals("", LocalDataManager.getPassword(mContext));
    }

    @Test
    public void usersFromTheServiceTakeNamePhoneAndPhotoAndSkipIncompleteOnes() {
        // A 30 by 20 picture encoded with encodeTobase64 serves as the third user's photo.
        String photo = User.encodeTobase64(picture(30, 20));
        List<User> users = User.parseUsersFromJson("[{\"Name\":\"Bob Stone\",\"Phone\":\"5550101111\",\"Photo\":\" \"},"
                + "{\"Name\":\"No Phone\",\"Photo\":\" \"},"
                + "{\"Name\":\"Cleo Park\",\"Phone\":\"5550102222\",\"Photo\":\"" + photo + "\"}]");
        // The middle entry has no Phone field and is dropped, leaving 2 of the 3.
        assertEquals(2, users.size());
        assertEquals("Bob Stone", users.get(0).getName());
        assertEquals("(555) 010-1111", users.get(0).getPhone());
        // A photo of a single space yields the null photo type.
        assertEquals(User.NULL_PHOTO_TYPE, users.get(0).getPhotoType());
        assertEquals("Cleo Park", users.get(1).getName());
        assertEquals(User.REAL_IMAGE_PHOTO_TYPE, users.get(1).getPhotoType());
        // The encoded picture decodes back to its width of 30.
        assertEquals(30, users.get(1).getPhoto().getWidth());
        // A user with a name and no photo shows a letter icon, each time it is asked for.
        assertNotNull(users.get(0).getPhotoOrSetDefault(mContext));
        assertNotNull(users.get(0).getPhotoOrSetDefault(mContext));

        assertTrue(User.parseUsersFromJson("[]").isEmpty());
        // Text that is not JSON, and null, each give an empty list rather than an exception.
        assertTrue(User.parseUsersFromJson("Service unavailable").isEmpty());
        assertTrue(User.parseUsersFromJson(null).isEmpty());
    }

    /**
     * Builds a fix with only provider, latitude, accuracy in metres and time in milliseconds set;
     * the other fields keep Location's defaults.
     */
    private static Location fix(String provider, double latitude, float accuracy, long time) {
        Location fix = new Location(provider);
        fix.setLatitude(latitude);
        fix.setAccuracy(accuracy);
        fix.setTime(time);
        return fix;
    }

    @Test
    public void eachLocationSessionListensOnceAndTakesAFreshFix() {
        ShadowLocationManager places = shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE));
        LocationService.start(mContext);
        LocationService.start(mContext);
        // Two starts leave one listener; the HashSet counts each distinct listener once.
        assertEquals(1, new HashSet<>(places.getLocationUpdateListeners()).size());
        places.simulateLocation(fix(LocationManager.GPS_PROVIDER, 52.37, 5, 1000));
        idle();
        // The listener is removed once the first fix arrives.
        assertTrue(places.getLocationUpdateListeners().isEmpty());

        // Five minutes on, the phone is elsewhere and only the network knows roughly where.
        LocationService.start(mContext);
        // Taken at 301000 ms, 300 seconds after the first fix at 1000 ms, this 50-metre network
        // fix wins over the older 5-metre GPS fix.
        places.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 48.85, 50, 301000));
        idle();
        // A delta of 0 demands the exact latitude of the new fix.
        assertEquals(48.85, LocationService.getCurrentLocation().getLatitude(), 0);
    }

    @Test
    public void phoneNumbersMatchWhateverTheirFormatting() {
        assertTrue(Utils.areEqualPhoneNumbers("+1 (555) 010-1111", "+15550101111"));
        assertTrue(Utils.areEqualPhoneNumbers("tel:555-010-1111", "555.010.1111"));
        // A pause suffix such as ",P12" takes part in the match, so the same digits without it
        // differ.
        assertTrue(Utils.areEqualPhoneNumbers("555 010 1111,P12", "5550101111,P12"));
        assertFalse(Utils.areEqualPhoneNumbers("555 010 1111,P12", "5550101111"));
        assertFalse(Utils.areEqualPhoneNumbers("555 010 1111", "555 010 1112"));
        // A null number gives false rather than an exception.
        assertFalse(Utils.areEqualPhoneNumbers("555 010 1111", null));
        // The URI keeps only the leading plus and the digits.
        assertEquals("tel:+15550101111", Utils.genPhoneUri("+1 (555) 010-1111"));

        // A buddy whose phone matches is replaced, whatever the formatting.
        LocalDataManager.setOwner(new User(null, "Ann Lee", "5550102030", User.NULL_PHOTO_TYPE, null), mContext);
        LocalDataManager.addOrUpdateContactByPhoneMatch(mContext,
                new User(null, "Bob", "555-010-1111", User.NULL_PHOTO_TYPE, null));
        LocalDataManager.addOrUpdateContactByPhoneMatch(mContext,
                new User(null, "Bob Stone", "(555) 010 1111", User.NULL_PHOTO_TYPE, null));
        // Both numbers reduce to 5550101111, so one buddy remains, under the later name.
        assertEquals(1, LocalDataManager.getContactsCount(mContext));
        // A lookup by the bare digits finds the buddy stored with formatting.
        assertEquals("Bob Stone", LocalDataManager.getContactByPhone("5550101111", mContext).getName());
    }
}
