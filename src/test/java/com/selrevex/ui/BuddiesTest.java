package com.selrevex.ui;

import static com.selrevex.host.Host.launch;
import static com.selrevex.host.Host.follow;
import static com.selrevex.ui.TestPhone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selrevex.util.LocalDataManager;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BuddiesTest {

    private ActivityController<? extends Activity> mManage;

    @Before
    public void setUp() throws Exception {
        install();
        mManage = signUp("Ann Lee", "555 010 2030");
    }

    private Activity openForm() throws Exception {
        select(mManage.get(), R.id.action_add_using_form);
        // The form is whichever app activity the menu selection started last, and it is now in
        // front.
        return follow(mManage.get()).get();
    }

    private void addBuddy(String name, String phone) throws Exception {
        Activity form = openForm();
        type(form, R.id.contact_name, name);
        type(form, R.id.contact_phone, phone);
        select(form, R.id.action_save);
        // Every caller expects the save to close the form. That includes the shared-phone case,
        // whose warning toast therefore does not keep the form open.
        assertTrue(form.isFinishing());
        comeBack(mManage);
    }

    private View row(int position) {
        ListView list = ((ListActivity) mManage.get()).getListView();
        // The row is built fresh from the adapter for this position, not taken from what the
        // ListView has on screen. Positions follow the list's name order.
        return list.getAdapter().getView(position, null, list);
    }

    private String hint() {
        return ((TextView) mManage.get().findViewById(R.id.hint_message)).getText().toString();
    }

    @Test
    public void addEditAndDeleteABuddyByForm() throws Exception {
        addBuddy("Zed Young", "555 010 1111");
        addBuddy("Amy Bell", "555 010 2222");
        // The names come back sorted by name, not in the order they were added.
        assertEquals(Arrays.asList("Amy Bell", "Zed Young"), buddyNames(mManage.get(), 2));

        // A tap on a buddy opens it for editing.
        row(1).performClick();
        Activity edit = follow(mManage.get()).get();
        assertEquals(edit.getString(R.string.title_activity_edit_buddy), edit.getTitle().toString());
        assertEquals("Zed Young", text(edit, R.id.contact_name));
        type(edit, R.id.contact_name, "Abe Young");
        select(edit, R.id.action_save);
        comeBack(mManage);
        // Renaming Zed Young to Abe Young moves him to position 0. So the row(0) tap below opens
        // Abe Young, and after the delete only Amy Bell remains.
        assertEquals(Arrays.asList("Abe Young", "Amy Bell"), buddyNames(mManage.get(), 2));

        row(0).performClick();
        edit = follow(mManage.get()).get();
        select(edit, R.id.action_delete);
        // Delete asks for confirmation. OK both removes the buddy and closes the edit screen.
        press(R.id.dialogButtonOK);
        assertTrue(edit.isFinishing());
        comeBack(mManage);
        assertEquals(Arrays.asList("Amy Bell"), buddyNames(mManage.get(), 1));
    }

    @Test
    public void formWarnsOfMissingOrSharedPhoneAndAsksBeforeDiscarding() throws Exception {
        Activity form = openForm();
        type(form, R.id.contact_name, "Zed Young");
        select(form, R.id.action_save);
        // A name with no phone is refused with a toast, and the form stays open.
        assertTrue(toasted(form.getString(R.string.phone_is_needed)));
        assertFalse(form.isFinishing());

        // Back with unsaved typing asks before discarding. After OK, the list stays empty, so
        // nothing was stored.
        form.onBackPressed();
        assertEquals(form.getString(R.string.discard_changes), dialogText(R.id.title));
        press(R.id.dialogButtonOK);
        assertTrue(form.isFinishing());
        comeBack(mManage);
        assertEquals(Collections.emptyList(), buddyNames(mManage.get(), 0));

        addBuddy("Zed Young", "555 010 1111");
        addBuddy("Amy Bell", "555 010 1111");
        assertTrue(toasted("Another buddy has this phone."));

        // A number that dials on after a pause is kept as typed, and the next buddy is checked
        // against it.
        addBuddy("Cleo Park", "555 010 3333,P12");
        addBuddy("Dan Frey", "555 010 4444");
        // A lookup with the spaces removed, "5550103333,P12", finds the buddy entered as "555 010
        // 3333,P12". His stored phone keeps both the spaces and the pause suffix.
        assertEquals("555 010 3333,P12", LocalDataManager.getContactByPhone("5550103333,P12", mManage.get()).getPhone());
    }

    @Test
    public void checkboxAreaChoosesBuddiesForTheCallScreen() throws Exception {
        // A newly added buddy starts out chosen for the call screen. That is why the
        // go-to-call-screen item is visible and the first tap on the checkbox area removes him.
        assertEquals(mManage.get().getString(R.string.no_buddies_hint), hint());
        addBuddy("Zed Young", "555 010 1111");
        buddyNames(mManage.get(), 1);
        assertTrue(menu(mManage.get()).findItem(R.id.action_go_to_call_screen).isVisible());
        assertEquals(mManage.get().getString(R.string.go_to_call_screen_hint), hint());

        row(0).findViewById(R.id.checkbox_container).performClick();
        idle();
        assertTrue(toasted(mManage.get().getString(R.string.removed_from_call_screen)));
        assertFalse(menu(mManage.get()).findItem(R.id.action_go_to_call_screen).isVisible());
        assertEquals(mManage.get().getString(R.string.none_selected_hint), hint());
        assertFalse(((android.widget.CheckBox) row(0).findViewById(R.id.selected_checkbox)).isChecked());
        // After pausing, restarting and launching again, LocalDataManager still reports no chosen
        // buddy, so the unchecking was stored.
        mManage.pause();
        restart();
        mManage = launch();
        assertEquals(0, LocalDataManager.getSelectedContactsCount(mManage.get()));
        buddyNames(mManage.get(), 1);

        row(0).findViewById(R.id.checkbox_container).performClick();
        idle();
        assertTrue(toasted(mManage.get().getString(R.string.added_to_call_screen)));
        assertTrue(menu(mManage.get()).findItem(R.id.action_go_to_call_screen).isVisible());
        assertEquals(1, LocalDataManager.getSelectedContactsCount(mManage.get()));
    }

    @Test
    public void deleteOneBuddyThenAll() throws Exception {
        addBuddy("Zed Young", "555 010 1111");
        addBuddy("Amy Bell", "555 010 2222");
        addBuddy("Bob Stone", "555 010 3333");
        buddyNames(mManage.get(), 3);

        // Row 0 is Amy Bell because of the name order. The long press opens a dialog titled with
        // her name, and its first button followed by the OK confirmation removes her.
        row(0).performLongClick();
        idle();
        assertEquals("Amy Bell", dialogText(R.id.title));
        touch(dialog().findViewById(R.id.button1));
        press(R.id.dialogButtonOK);
        assertEquals(Arrays.asList("Bob Stone", "Zed Young"), buddyNames(mManage.get(), 2));

        // One confirmation empties the list. It also hides the delete item and brings back the
        // no-buddies hint.
        select(mManage.get(), R.id.action_delete_all_buddies);
        press(R.id.dialogButtonOK);
        assertEquals(Collections.emptyList(), buddyNames(mManage.get(), 0));
        assertFalse(menu(mManage.get()).findItem(R.id.action_delete_buddies).isVisible());
        assertEquals(mManage.get().getString(R.string.no_buddies_hint), hint());
    }

    @Test
    public void backAsksToExitWithNobodyChosenElseGoesToTheCallScreen() throws Exception {
        // Right after signUp nobody is chosen, so Back asks whether to exit. OK then starts a
        // home-screen intent.
        mManage.get().onBackPressed();
        idle();
        assertEquals(mManage.get().getString(R.string.exit_call_buddy), dialogText(R.id.title));
        press(R.id.dialogButtonOK);
        Intent home = shadowOf(mManage.get()).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        // Once a buddy has been added, and is therefore chosen, Back closes the list without
        // asking.
        addBuddy("Zed Young", "555 010 1111");
        mManage.get().onBackPressed();
        assertTrue(mManage.get().isFinishing());
    }
}
