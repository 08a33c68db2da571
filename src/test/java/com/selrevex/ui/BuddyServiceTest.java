/*
 * Tests tap-add and bump-add against the buddy service that Host keeps for the whole run.
 * secondPhone uses plain HTTP to post a user and then a bump near a given place, as another phone
 * would. openAddScreen picks an add method from the menu, grants the permission, confirms the
 * app's dialog and, if a place is given, feeds a GPS fix. It then polls Host.follow until the add
 * screen has started. The app answers asynchronously, so both the add screen and its result text
 * are waited for with await rather than read at once.
 */
package com.selrevex.ui;

import static com.selrevex.host.Host.follow;
import static com.selrevex.ui.TestPhone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.selrevex.host.Host;
import com.selrevex.stubs.BuddyServiceStub;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class BuddyServiceTest {

    // The stand-in keeps its bumps for the whole run, and each test starts at the same clock time,
    // so each test bumps at a place of its own.
    private static final double[] TAP_PLACE = {52.37, 4.89};
    private static final double[] BUMP_PLACE = {48.85, 2.35};

    @Before
    public void setUp() throws Exception {
        install();
    }

    /** What a second phone sends the buddy service: its user, then a bump. */
    private static void secondPhone(double latitude, double longitude) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(Host.buddyService().url() + "api/user").openConnection();
        // Turning on output makes HttpURLConnection send this request as a POST with a
        // form-encoded body. In that encoding "+" stands for a space, which gives the name Bob
        // Stone.
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write("userid=second&name=Bob+Stone&phone=555-010-1111&photo=+".getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request and blocks until the reply arrives, so the user is
        // stored before the bump that follows.
        assertEquals(200, post.getResponseCode());
        // The bump is a plain GET carrying the second phone's place and the current clock time in
        // milliseconds.
        HttpURLConnection bump = (HttpURLConnection) new URL(Host.buddyService().url() + "api/bump?ownerid=second"
                + "&latitude=" + latitude + "&longitude=" + longitude + "&time=" + System.currentTimeMillis())
                .openConnection();
        assertEquals(200, bump.getResponseCode());
    }

    /**
     * Picks an add method from Manage buddies, as far as the add screen, as a user agreeing to all;
     * the phone finds its place, unless that is null.
     */
    private static ActivityController<?> openAddScreen(ActivityController<? extends Activity> manage, int itemId,
            double[] place) throws Exception {
        select(manage.get(), itemId);
        answerPermissions(manage.get(), true);
        press(R.id.dialogButtonOK);
        // The fix gets an accuracy and the current time, so it reads as a complete, fresh GPS
        // reading.
        if (place != null) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(place[0]);
            fix.setLongitude(place[1]);
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            Context app = RuntimeEnvironment.getApplication();
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        }
        final Activity from = manage.get();
        // The one-element array lets the anonymous Callable hand back the controller, because
        // captured locals must be effectively final.
        final ActivityController<?>[] opened = new ActivityController<?>[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // follow returns null until the add screen has been started. A successful follow
                // also takes the started intent off the queue, so the controller is kept from the
                // first non-null answer.
                return (opened[0] = follow(from)) != null;
            }
        });
        return opened[0];
    }

    private static String addedUsers(final Activity addScreen) throws Exception {
        final TextView added = addScreen.findViewById(R.id.added_users);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The text stays empty until the service has replied to the tap or bump.
                return added.getText().length() > 0;
            }
        });
        return added.getText().toString();
    }

    @Test
    public void tapAddAddsTheBuddyWhoTappedNearbyElseFindsNoOne() throws Exception {
        ActivityController<? extends Activity> manage = signUp("Ann Lee", "555 010 2030");
        // An offset of 0.0002 degrees of latitude is about 22 m, which counts as nearby. The
        // offset of 0.01 below is about 1.1 km and finds no one.
        secondPhone(TAP_PLACE[0] + 0.0002, TAP_PLACE[1]);
        Activity tap = openAddScreen(manage, R.id.action_tap_add, TAP_PLACE).get();
        assertTrue(tap instanceof ButtonAddActivity);
        click(tap.findViewById(R.id.button_tap_here));
        assertEquals("1 buddies added: Bob Stone", addedUsers(tap));
        comeBack(manage);
        assertEquals(Arrays.asList("Bob Stone"), buddyNames(manage.get(), 1));

        secondPhone(TAP_PLACE[0] + 0.01, TAP_PLACE[1]);
        // This time no permission or dialog is answered before following, so a second visit goes
        // straight to the add screen.
        select(manage.get(), R.id.action_tap_add);
        tap = follow(manage.get()).get();
        click(tap.findViewById(R.id.button_tap_here));
        assertEquals("No one found", addedUsers(tap));
    }

    @Test
    public void bumpAddAddsTheBuddyWhoBumpedNearby() throws Exception {
        ActivityController<? extends Activity> manage = signUp("Ann Lee", "555 010 2030");
        // At latitude 48.85, 0.0002 degrees of longitude is about 111 km × 0.0002 × cos 48.85°,
        // roughly 15 m.
        secondPhone(BUMP_PLACE[0], BUMP_PLACE[1] + 0.0002);
        ActivityController<?> bump = openAddScreen(manage, R.id.action_bump_add, BUMP_PLACE);
        assertTrue(bump.get() instanceof BumpAddActivity);
        assertEquals("1 buddies added: Bob Stone", bumpPhone(bump.get()));

        // Leaving the screen at once stops the sensing for good, also once its pause is over.
        bump.pause();
        // The one-second sleep gives any delayed restart of the sensing time to happen before the
        // listener check.
        Thread.sleep(1000);
        SensorManager sensors = (SensorManager) bump.get().getSystemService(Context.SENSOR_SERVICE);
        // The cast works because the bump activity is itself the SensorEventListener.
        assertFalse(shadowOf(sensors).hasListener((SensorEventListener) bump.get()));
        comeBack(manage);
        assertEquals(Arrays.asList("Bob Stone"), buddyNames(manage.get(), 1));
    }

    /** Holds the phone still, then bumps it; returns what the screen says of the bump. */
    private static String bumpPhone(Activity bumpScreen) throws Exception {
        SensorManager sensors = (SensorManager) bumpScreen.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Two readings of 9.8 on the z axis hold the phone still under gravity. Then a reading of
        // magnitude sqrt(36 + 16 + 225), about 16.6, acts as the jolt.
        for (float[] reading : new float[][] {{0, 0, 9.8f}, {0, 0, 9.8f}, {6, 4, 15}}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, reading).build());
        }
        return addedUsers(bumpScreen);
    }

    @Test
    public void tapOrBumpBeforeThePhoneKnowsItsPlaceFindsNoOne() throws Exception {
        ActivityController<? extends Activity> manage = signUp("Ann Lee", "555 010 2030");
        // A null place means no fix is ever simulated, so the phone never learns where it is.
        ActivityController<?> tap = openAddScreen(manage, R.id.action_tap_add, null);
        click(tap.get().findViewById(R.id.button_tap_here));
        assertEquals("No one found", addedUsers(tap.get()));
        tap.pause();
        comeBack(manage);
        select(manage.get(), R.id.action_bump_add);
        assertEquals("No one found", bumpPhone(follow(manage.get()).get()));
    }

    @Test
    public void serviceDownTellsSoAndOpensNoAddScreen() throws Exception {
        ActivityController<? extends Activity> manage = signUp("Ann Lee", "555 010 2030");
        BuddyServiceStub service = Host.buddyService();
        // The port is saved before stopping so that a new service can be started on it later. That
        // keeps the URL in the system property reachable for other tests.
        int port = URI.create(service.url()).getPort();
        service.stop();
        try {
            select(manage.get(), R.id.action_tap_add);
            answerPermissions(manage.get(), true);
            press(R.id.dialogButtonOK);
            await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // The wait ends once the app has closed its dialog, which is when the failure
                    // toast is expected.
                    return dialog() == null;
                }
            });
            assertTrue(toasted("Sorry, no internet access.\nTry: Disable Airplane mode, enable Wi-Fi."));
            assertNull(follow(manage.get()));
        } finally {
            // Host.buddyService() still returns the earlier object. Later tests reach this new
            // service only because its port is the same one that object's URL names.
            new BuddyServiceStub(port);
        }
    }
}
