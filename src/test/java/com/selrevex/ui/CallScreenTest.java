/*
 * Tests the call grid that launch() opens once buddies are chosen. Each test chooses buddies
 * through mManage before launching. The grid is expected to hold one child per buddy, with the
 * back button kept outside it. Calls are checked through the intent each touch starts and the
 * speakerphone state. Hanging up is simulated by moving the TelephonyManager call state from
 * off-hook to idle. Settings such as one-touch dial and the password are turned on from mManage's
 * menu while the grid stays open.
 */
package com.selrevex.ui;

import static com.selrevex.host.Host.launch;
import static com.selrevex.host.Host.follow;
import static com.selrevex.ui.TestPhone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {

    private ActivityController<? extends Activity> mManage;

    @Before
    public void setUp() throws Exception {
        install();
        mManage = signUp("Ann Lee", "555 010 2030");
    }

    private void buddies(int count) {
        chosenBuddies(mManage.get(), count);
    }

    static GridLayout grid(Activity callScreen) {
        return callScreen.findViewById(R.id.gridLayout1);
    }

    static View backButton(Activity callScreen) {
        // The back button is looked up by its tag under gridParent, not inside gridLayout1, so it
        // is not counted among the grid's children.
        return callScreen.findViewById(R.id.gridParent).findViewWithTag("backbutton");
    }

    static boolean speakerOn(Activity activity) {
        return ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn();
    }

    @Test
    public void quickTapCallsTheBuddyAndHangingUpBringsTheGridBack() throws Exception {
        buddies(2);
        Activity grid = launch().get();
        assertTrue(grid instanceof CallGridActivity);
        assertEquals(2, grid(grid).getChildCount());
        assertNotNull(backButton(grid));
        // The first launch shows a hint dialog, which is dismissed here. Later launches show it no
        // more.
        assertEquals(grid.getString(R.string.call_screen_hint_title), dialogText(R.id.title));
        press(R.id.dialogButtonOK);

        // A quick touch starts ACTION_CALL directly, not the dialer, once the call permission is
        // granted. It also turns the speakerphone on.
        touch(grid(grid).getChildAt(1));
        answerPermissions(grid, true);
        Intent call = shadowOf(grid).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550101001", call.getDataString());
        assertTrue(speakerOn(grid));

        TelephonyManager phone = (TelephonyManager) grid.getSystemService(Context.TELEPHONY_SERVICE);
        // Going off-hook and then idle stands for one whole call. After it the speaker is off and
        // the grid is started again with FLAG_ACTIVITY_CLEAR_TOP, which closes any activities
        // above the existing grid.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        assertFalse(speakerOn(grid));
        Intent back = shadowOf(grid).getNextStartedActivity();
        assertEquals(CallGridActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // The hint shows once; Back twice leaves.
        Activity again = launch().get();
        assertNull(dialog());
        again.onBackPressed();
        assertTrue(toasted(again.getString(R.string.tap_back_key_again_to_exit)));
        assertFalse(again.isFinishing());
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    @Test
    public void backingOutOfTheDialerLeavesLaterCallsAlone() throws Exception {
        buddies(1);
        // With one-touch dial on, a touch opens the dialer with ACTION_DIAL rather than calling at
        // once.
        select(mManage.get(), R.id.action_enable_one_touch_dial);
        ActivityController<? extends Activity> grid = launch();
        press(R.id.dialogButtonOK);
        touch(grid(grid.get()).getChildAt(0));
        answerPermissions(grid.get(), true);
        assertEquals(Intent.ACTION_DIAL, shadowOf(grid.get()).getNextStartedActivity().getAction());
        assertTrue(speakerOn(grid.get()));

        // Back from the dialer with no call made; the next call is not one from the grid.
        comeBack(grid);
        assertFalse(speakerOn(grid.get()));
        TelephonyManager phone = (TelephonyManager) grid.get().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        assertFalse(speakerOn(grid.get()));
        assertNull(shadowOf(grid.get()).getNextStartedActivity());
    }

    @Test
    public void refusedCallPermissionShowsAccessDenied() throws Exception {
        buddies(1);
        Activity grid = launch().get();
        touch(grid(grid).getChildAt(0));
        answerPermissions(grid, false);
        assertEquals(grid.getString(R.string.title_access_denied), dialogText(R.id.title));
        // The next touch asks again, with no refusal before the answer.
        press(R.id.dialogButtonOK);
        touch(grid(grid).getChildAt(0));
        // No dialog appears before the answer, so the second touch makes a fresh permission
        // request.
        assertNull(dialog());
        answerPermissions(grid, false);
        // Every started intent is drained, and none may carry data, so no call or dial was
        // started.
        for (Intent started; (started = shadowOf(grid).getNextStartedActivity()) != null; ) {
            assertNull("no call", started.getData());
        }
    }

    @Test
    public void gridChoosesColumnsAndRowsForTheLargestButtons() throws Exception {
        // Robolectric's screen is 320 by 470 pixels.
        int[][] countColumnsRows = {{1, 1, 1}, {2, 1, 2}, {4, 2, 2}, {5, 2, 3}, {7, 2, 4}};
        int stored = 0;
        for (int[] expected : countColumnsRows) {
            // Buddies stay stored from one pass to the next, so only the difference is added each
            // time, giving totals of 1, 2, 4, 5 and 7.
            buddies(expected[0] - stored);
            stored = expected[0];
            // Each pass launches again, so the grid is laid out for the new total.
            GridLayout grid = grid(launch().get());
            assertEquals(expected[0], grid.getChildCount());
            assertEquals(expected[1], grid.getColumnCount());
            assertEquals(expected[2], grid.getRowCount());
        }
    }

    private static void enterPassword(String password) {
        EditText field = dialog().findViewById(R.id.edittext);
        field.requestFocus();
        field.setText(password);
        press(R.id.dialogButtonOK);
    }

    @Test
    public void backButtonAsksForThePasswordOnlyWhenOneIsSet() throws Exception {
        buddies(1);
        Activity grid = launch().get();
        press(R.id.dialogButtonOK);
        // With no password set, the back button goes straight to ManageBuddiesActivity.
        touch(backButton(grid));
        assertTrue(follow(grid).get() instanceof ManageBuddiesActivity);

        select(mManage.get(), R.id.action_set_up_password);
        enterPassword("1234");
        touch(backButton(grid));
        // A wrong password leaves the grid in front, with no activity started.
        enterPassword("4321");
        assertNull(follow(grid));
        touch(backButton(grid));
        enterPassword("1234");
        assertTrue(follow(grid).get() instanceof ManageBuddiesActivity);
    }
}
