/*
 * Tests the buddy list's menu settings and the pages its menu opens, with setUp signing up and
 * keeping the buddy list controller in mManage. The toggle test calls the first buddy from a fresh
 * call screen before and after switching off one-touch dial and speakerphone. It restarts to show
 * that the choices and menu titles persist, then checks the dark theme's black call screen. The
 * second test follows the privacy policy, about, QR code, share and store entries and checks what
 * each shows or starts.
 */
package com.selrevex.ui;

import static com.selrevex.ui.CallScreenTest.grid;
import static com.selrevex.ui.CallScreenTest.speakerOn;
import static com.selrevex.host.Host.launch;
import static com.selrevex.host.Host.follow;
import static com.selrevex.ui.TestPhone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.webkit.WebView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Replaced after a restart by the buddy list reached from the call screen, since title reads
     * this screen's menu.
     */
    private ActivityController<? extends Activity> mManage;

    @Before
    public void setUp() throws Exception {
        install();
        mManage = signUp("Ann Lee", "555 010 2030");
    }

    private String title(int itemId) {
        // The title shows a toggle's state: after disabling, it reads the enable text.
        return menu(mManage.get()).findItem(itemId).getTitle().toString();
    }

    private static int background(Activity callScreen) {
        // Throws ClassCastException if the grid's background is not a plain color.
        return ((ColorDrawable) callScreen.findViewById(R.id.gridParent).getBackground()).getColor();
    }

    /** A fresh call screen, past its hint if that shows. */
    private static Activity callScreen() throws Exception {
        Activity grid = launch().get();
        // The hint dialog is dismissed only when one is open, so the helper works whether or not
        // it showed before.
        if (dialog() != null) {
            press(R.id.dialogButtonOK);
        }
        return grid;
    }

    private static ActivityController<? extends Activity> manageBuddiesFromTheCallScreen() throws Exception {
        Activity grid = callScreen();
        // The call screen's back button leads to the buddy list, whose controller is returned.
        touch(CallScreenTest.backButton(grid));
        return follow(grid);
    }

    /** Places a call to the first buddy from a fresh call screen. */
    private static Activity callFirstBuddy() throws Exception {
        Activity grid = callScreen();
        // Touching the first cell of the grid places the call.
        touch(grid(grid).getChildAt(0));
        return grid;
    }

    @Test
    public void togglesFlipTheirTitleKeepTheirValueAndGovernTheCallScreen() throws Exception {
        chosenBuddies(mManage.get(), 1);
        // CALL_PHONE is granted so that a one-touch call can start ACTION_CALL directly.
        shadowOf(mManage.get().getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        Activity grid = callFirstBuddy();
        assertEquals(grid.getColor(R.color.call_screen_one_touch_background_color), background(grid));
        assertEquals(Intent.ACTION_CALL, shadowOf(grid).getNextStartedActivity().getAction());
        assertTrue(speakerOn(grid));
        // The speaker is turned off here so that the later false proves the app left it off,
        // rather than it staying on from this call.
        grid.getSystemService(android.media.AudioManager.class).setSpeakerphoneOn(false);

        Activity manage = mManage.get();
        select(manage, R.id.action_enable_one_touch_dial);
        // Selecting the item turns one-touch dial off, and its title becomes the enable text.
        assertTrue(toasted(manage.getString(R.string.one_touch_disabled)));
        assertEquals(manage.getString(R.string.action_enable_one_touch_dial), title(R.id.action_enable_one_touch_dial));
        select(manage, R.id.action_enable_speakerphone);
        assertTrue(toasted(manage.getString(R.string.speakerphone_disabled)));
        assertEquals(manage.getString(R.string.action_enable_speakerphone), title(R.id.action_enable_speakerphone));

        // restart ends the old screens; the buddy list is reached again from the call screen, and
        // its titles still show both settings off.
        restart();
        mManage = manageBuddiesFromTheCallScreen();
        // The manage screen from before the restart is used only to look up strings.
        assertEquals(manage.getString(R.string.action_enable_one_touch_dial), title(R.id.action_enable_one_touch_dial));
        assertEquals(manage.getString(R.string.action_enable_speakerphone), title(R.id.action_enable_speakerphone));
        grid = callFirstBuddy();
        assertEquals(grid.getColor(R.color.call_screen_two_touch_background_color), background(grid));
        // With one-touch off, the call opens the dialer with ACTION_DIAL and the two-touch color
        // is shown.
        assertEquals(Intent.ACTION_DIAL, shadowOf(grid).getNextStartedActivity().getAction());
        assertFalse(speakerOn(grid));

        select(mManage.get(), R.id.action_enable_dark_theme);
        assertTrue(toasted(manage.getString(R.string.dark_theme_enabled)));
        assertEquals(manage.getString(R.string.action_disable_dark_theme), title(R.id.action_enable_dark_theme));
        restart();
        // After the restart, the launched call screen has a black background under the dark theme.
        assertEquals(Color.BLACK, background(launch().get()));
    }

    @Test
    public void privacyPolicyAboutQrCodeShareAndLatestVersion() throws Exception {
        Activity manage = mManage.get();
        select(manage, R.id.action_privacy_policy);
        Activity page = follow(manage).get();
        String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        // The policy page loads from the raw resource through its android_res URL.
        assertEquals("file:///android_res/raw/callbuddyprivacypolicy.htm", url);
        try (java.util.Scanner shipped = new java.util.Scanner(page.getResources().openRawResource(
                page.getResources().getIdentifier("callbuddyprivacypolicy", "raw", page.getPackageName())))) {
            // The \A delimiter makes next return the whole file as one token.
            assertTrue(shipped.useDelimiter("\\A").next().contains("What the app sends"));
        }

        select(manage, R.id.action_about);
        assertEquals(manage.getString(R.string.app_name), dialogText(R.id.text1));
        // The about dialog shows the app name and the build's version name.
        assertEquals("version " + BuildConfig.VERSION_NAME, dialogText(R.id.button2));
        assertDialogTextsWhole();
        press(R.id.dialogButtonOK);

        select(manage, R.id.action_show_qr_code);
        assertEquals(manage.getString(R.string.on_the_other_phone), dialogText(R.id.title));
        assertTrue(dialog().findViewById(R.id.image2).isShown());
        assertDialogTextsWhole();
        press(R.id.dialogButtonOK);
        // The QR dialog is shown again on a 411 by 891 dp xxhdpi screen, so its texts are checked
        // at that size too.
        RuntimeEnvironment.setQualifiers("w411dp-h891dp-xxhdpi");
        select(manage, R.id.action_show_qr_code);
        assertDialogTextsWhole();
        press(R.id.dialogButtonOK);

        String storePage = manage.getString(R.string.play_store_install_url);
        select(manage, R.id.action_send_play_store_url);
        // The share goes through a chooser; the ACTION_SEND intent is the one held in its
        // EXTRA_INTENT.
        Intent share = shadowOf(manage).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(storePage));

        select(manage, R.id.action_get_latest_version);
        Intent store = shadowOf(manage).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The latest-version entry opens the same store URL that the share text carries.
        assertEquals(storePage, store.getDataString());
    }
}
