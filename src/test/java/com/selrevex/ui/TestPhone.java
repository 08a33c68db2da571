package com.selrevex.ui;

import static com.selrevex.host.Host.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selrevex.host.Host;
import com.selrevex.util.LocalDataManager;
import com.selrevex.util.LocationService;
import com.selrevex.util.User;
import com.selrevex.util.WebService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** What a user does on the phone, and the phone itself between tests. */
final class TestPhone {

    private TestPhone() {
    }

    /** A new install: the host set up, and the app's static state as a new process has it. */
    static void install() throws Exception {
        Host.setUp();
        restart();
    }

    /** The app's process ends and starts again; its data file stays. */
    static void restart() {
        Class<?> data = LocalDataManager.class;
        for (String flag : new String[] {"mIsSyncedWithFile", "mDarkThemeEnabled", "mGoToCallScreenHintShown",
                "mCallScreenHintShown", "mAddFromContactsHintShown", "mCheckBuddiesHintShown",
                "mUploadMyProfileDataOKed"}) {
            ReflectionHelpers.setStaticField(data, flag, false);
        }
        ReflectionHelpers.setStaticField(data, "mOneTouchDialEnabled", true);
        ReflectionHelpers.setStaticField(data, "mSpeakerphoneEnabled", true);
        ReflectionHelpers.setStaticField(data, "mPassword", null);
        ReflectionHelpers.setStaticField(data, "mOwner", null);
        ReflectionHelpers.setStaticField(data, "mContacts", new ArrayList<>());
        ReflectionHelpers.setStaticField(data, "mMaxId", 0);
        ReflectionHelpers.setStaticField(WebService.class, "mLastWebServiceRefresh", 0L);
        ReflectionHelpers.setStaticField(LocationService.class, "mCurrentBestLocation", null);
        for (Class<?> addScreen : new Class<?>[] {ButtonAddActivity.class, BumpAddActivity.class}) {
            ReflectionHelpers.setStaticField(addScreen, "mLat", 0.0);
            ReflectionHelpers.setStaticField(addScreen, "mLon", 0.0);
        }
        ReflectionHelpers.setStaticField(MyProfileActivity.class, "mIntroDialog", null);
        ReflectionHelpers.setStaticField(ManageBuddiesActivity.class, "mProgress", null);
        ReflectionHelpers.setStaticField(ManageBuddiesActivity.class, "m_Buddies", new ArrayList<>());
    }

    /** Back to an activity that another one covered: it restarts and resumes. */
    static void comeBack(ActivityController<? extends Activity> controller) {
        controller.pause().stop().restart().start().resume().postResume();
        idle();
    }

    /** The text of each row's view with that id, as the list shows them. */
    static List<String> rows(ListView list, int textViewId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) row.findViewById(textViewId)).getText().toString());
        }
        return texts;
    }

    static void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getItemIdAtPosition(position));
        idle();
    }

    /** The buddies that Manage buddies lists, once its loading thread has run. */
    static List<String> buddyNames(final Activity manageBuddies, final int expected) throws Exception {
        final ListView list = ((ListActivity) manageBuddies).getListView();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == expected;
            }
        });
        return rows(list, R.id.name);
    }

    /** Signs up on a new install, typing the profile in, and lands on Manage buddies. */
    static ActivityController<? extends Activity> signUp(String name, String phone) throws Exception {
        Activity profile = launch().get();
        answerPermissions(profile, false);
        answerPermissions(profile, false);
        press(R.id.dialogButtonOK);
        type(profile, R.id.contact_name, name);
        type(profile, R.id.contact_phone, phone);
        select(profile, R.id.action_save);
        assertTrue(profile.isFinishing());
        return launch();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for work off the main thread, running what it posts, until the condition holds. */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int tries = 0; !condition.call(); tries++) {
            assertTrue("timed out", tries < 500);
            Thread.sleep(20);
            idle();
        }
    }

    /** Focuses the field, as a finger does, then types. */
    static void type(Activity activity, int fieldId, String text) {
        EditText field = activity.findViewById(fieldId);
        field.requestFocus();
        field.setText(text);
        idle();
    }

    /** A quick touch: down, then up a moment later. */
    static void touch(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    static void click(View view) {
        assertTrue(view.isShown());
        view.performClick();
        idle();
    }

    /** Answers the permission prompt shown last, as the user does: allow, or deny. */
    static void answerPermissions(Activity activity, boolean allow) {
        Intent prompt = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, prompt.getAction());
        String[] names = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        idle();
    }

    /** The options menu, as the action bar holds it. */
    static Menu menu(Activity activity) {
        idle();
        Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
                ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL),
                ClassParameter.from(boolean.class, true));
        return ReflectionHelpers.getField(panel, "menu");
    }

    /** Picks an options menu item, as from the action bar. */
    static void select(Activity activity, int itemId) {
        assertTrue(menu(activity).findItem(itemId).isVisible());
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, itemId, 0);
        idle();
    }

    /** The dialog shown last, if it still shows. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Each text that the dialog shown last shows is as tall as its lines, none cut. */
    static void assertDialogTextsWhole() {
        for (TextView text : Host.shownTexts(dialog().getWindow().getDecorView())) {
            assertTrue(text.getText() + " is cut", text.getLayout().getHeight()
                    <= text.getHeight() - text.getTotalPaddingTop() - text.getTotalPaddingBottom());
        }
    }

    static String dialogText(int viewId) {
        return ((TextView) dialog().findViewById(viewId)).getText().toString();
    }

    static void press(int buttonId) {
        click(dialog().findViewById(buttonId));
    }

    static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /** Buddies stored as the form stores them, each chosen for the call screen. */
    static void chosenBuddies(Context context, int count) {
        for (int i = 0; i < count; i++) {
            LocalDataManager.addOrUpdateContact(new User(null, "Buddy " + i, "555 010 100" + i,
                    User.NULL_PHOTO_TYPE, null), context);
        }
    }

    /** A plain picture, as a camera or a gallery would hand one over. */
    static Bitmap picture(int width, int height) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.MAGENTA);
        return picture;
    }

    static boolean toasted(String text) {
        return ShadowToast.showedCustomToast(text, R.id.button1);
    }
}
