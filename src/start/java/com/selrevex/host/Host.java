package com.selrevex.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrevex.stubs.BuddyServiceStub;
import com.selrevex.stubs.ContactsProviderStub;
import com.selrevex.ui.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

/**
 * Makes Robolectric's device the phone that the app expects, before the app's first screen: the
 * permissions a phone grants at install, sounds it can play, the public Pictures folder in external
 * storage, an accelerometer, the contacts store (a stand-in) and the buddy service (a stand-in on a
 * loopback port, named to WebService by the system property buddyservice.url).
 */
public final class Host {

    private static BuddyServiceStub sBuddyService;
    private static ContactsProviderStub sContacts;

    private Host() {
    }

    public static void setUp() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        for (int sound : new int[] {R.raw.silencer, R.raw.descending_slidewhistle, R.raw.desk_bell}) {
            ShadowMediaPlayer.addMediaInfo(
                    DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + sound),
                    new ShadowMediaPlayer.MediaInfo(400, 0));
        }
        // On a phone the public Pictures folder lies in the external storage directory.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        if (sContacts != null) {
            sContacts.shutdown();
        }
        sContacts = Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        buddyService();
    }

    /**
     * Starts the launcher's activity, as a phone's home screen does, and in turn each app activity
     * that one starts; returns the one in front.
     */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ActivityController<? extends Activity> front =
                open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        ActivityController<? extends Activity> next;
        while ((next = follow(front.get())) != null) {
            front = next;
        }
        return front;
    }

    /**
     * The app activity that this one started last, now in front, or null if it started none or
     * what it started last is not the app's (a permission prompt, a chooser), which stays to answer.
     */
    public static ActivityController<? extends Activity> follow(Activity from) throws Exception {
        Intent intent = shadowOf(from).peekNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : open(shadowOf(from).getNextStartedActivity());
    }

    public static ActivityController<? extends Activity> open(Intent intent) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Each TextView shown in this view's tree, in drawing order. */
    public static List<TextView> shownTexts(View view) {
        List<TextView> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) {
            texts.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The buddy service stand-in, started once and kept for the whole run. */
    public static BuddyServiceStub buddyService() throws IOException {
        if (sBuddyService == null) {
            sBuddyService = new BuddyServiceStub(0);
            System.setProperty("buddyservice.url", sBuddyService.url());
        }
        return sBuddyService;
    }
}
