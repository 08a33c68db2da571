/*
 * Tests the owner's profile screen and the photo editor it shares with the buddy form. On a new
 * install, launch opens the profile screen with its intro hint; once a profile is saved, launch
 * opens the buddy list instead and the owner gets a letter icon. Saving without a name is refused,
 * and delete empties the fields. editPhoto runs the whole photo menu on the screen passed in,
 * including a camera result that arrives after the screen was rebuilt from saved state. It returns
 * the screen that holds the final photo.
 */
package com.selrevex.ui;

import static com.selrevex.host.Host.launch;
import static com.selrevex.host.Host.follow;
import static com.selrevex.ui.TestPhone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.selrevex.util.LocalDataManager;
import com.selrevex.util.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Before
    public void setUp() throws Exception {
        install();
    }

    @Test
    public void launcherSendsNewInstallToMyProfile() throws Exception {
        Activity front = launch().get();
        assertTrue(front instanceof MyProfileActivity);
        // The intro hint is the dialog open over the profile screen on first launch.
        assertEquals(front.getString(R.string.intro_hint_title), dialogText(R.id.title));
    }

    @Test
    public void savedProfileGetsLetterIconAndLauncherGoesOnToManageBuddies() throws Exception {
        Activity front = signUp("Ann Lee", "555 010 2030").get();
        assertTrue(front instanceof ManageBuddiesActivity);
        User owner = LocalDataManager.getOwner(front);
        assertEquals("Ann Lee", owner.getName());
        // No photo was chosen, so the owner gets the letter icon type, yet a photo bitmap is still
        // stored.
        assertEquals(User.LETTER_ICON_PHOTO_TYPE, owner.getPhotoType());
        assertNotNull(owner.getPhoto());
        assertNotNull(owner.getUserId());
    }

    @Test
    public void saveWithoutNameSaysSoAndStoresNothing() throws Exception {
        Activity profile = launch().get();
        // Both permission prompts are refused, so nothing from the device fills the form.
        answerPermissions(profile, false);
        answerPermissions(profile, false);
        type(profile, R.id.contact_phone, "555 010 2030");
        select(profile, R.id.action_save);
        assertTrue(toasted(profile.getString(R.string.name_is_needed)));
        // After the refused save the screen stays open and no owner is stored.
        assertFalse(profile.isFinishing());
        assertNull(LocalDataManager.getOwner(profile));
    }

    @Test
    public void resetClearsTheProfile() throws Exception {
        Activity manage = signUp("Ann Lee", "555 010 2030").get();
        select(manage, R.id.action_my_profile_setup);
        Activity profile = follow(manage).get();
        assertEquals("Ann Lee", text(profile, R.id.contact_name));
        select(profile, R.id.action_delete);
        // Once OK confirms the delete, the name and phone read empty and the photo type text reads
        // 1.
        press(R.id.dialogButtonOK);
        assertEquals("", text(profile, R.id.contact_name));
        assertEquals("", text(profile, R.id.contact_phone));
        assertEquals("1", text(profile, R.id.photo_type));
    }

    /**
     * Reads the bitmap shown in the profile_photo view; this throws ClassCastException if that
     * view holds anything but a BitmapDrawable.
     */
    static Bitmap photo(Activity activity) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.profile_photo)).getDrawable()).getBitmap();
    }

    /**
     * The photo menu's funny picture, rotate and delete, the camera and the gallery. The phone ends
     * the app's process while the camera is open, so the screen that takes the picture is a new
     * one, made from the state the old one saved; it is returned.
     */
    private static Activity editPhoto(ActivityController<? extends Activity> controller) throws Exception {
        Activity screen = controller.get();
        touch(screen.findViewById(R.id.profile_photo));
        // Touching the photo opens the edit menu, and the isShown check confirms it before its
        // buttons are used.
        assertTrue(screen.findViewById(R.id.edit_photo_menu_area).isShown());
        touch(screen.findViewById(R.id.get_funny_photo_button));
        assertEquals("3", text(screen, R.id.photo_type));
        int width = photo(screen).getWidth();
        int height = photo(screen).getHeight();
        // The funny picture must not be square, or swapping width and height would not show that
        // rotate worked.
        assertNotEquals(width, height);
        touch(screen.findViewById(R.id.rotate_photo_button));
        // A quarter turn swaps the sides, so a W by H picture becomes H by W.
        assertEquals(height, photo(screen).getWidth());
        assertEquals(width, photo(screen).getHeight());
        touch(screen.findViewById(R.id.delete_photo_button));
        assertEquals("2", text(screen, R.id.photo_type));

        // The camera writes its picture to the file it is handed, upright only by its EXIF tag.
        touch(screen.findViewById(R.id.snap_photo_button));
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        // The first recorded start may be a permission request rather than the camera; in that
        // case granting it lets the camera start, and the next recorded start is taken.
        if (!MediaStore.ACTION_IMAGE_CAPTURE.equals(camera.intent.getAction())) {
            answerPermissions(screen, true);
            camera = shadowOf(screen).getNextStartedActivityForResult();
        }
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera is told to write to this address; the picture is written there only after the
        // rebuild below.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bundle saved = new Bundle();
        // Saving state, destroying the screen and calling restart play out the process ending
        // while the camera is open.
        controller.saveInstanceState(saved).pause().stop().destroy();
        restart();
        // The two static fields are cleared as a new process would clear them, so the path can
        // only come back from the saved Bundle.
        ReflectionHelpers.setStaticField(screen.getClass(), "mPhotoUri", null);
        ReflectionHelpers.setStaticField(screen.getClass(), "mPhotoPath", null);
        // The new screen is built from the same class and intent and is given the saved Bundle
        // both at create and at restoreInstanceState.
        controller = Robolectric.buildActivity(screen.getClass(), screen.getIntent())
                .create(saved).start().restoreInstanceState(saved).postCreate(saved);
        screen = controller.get();
        try (OutputStream out = screen.getContentResolver().openOutputStream(output)) {
            picture(60, 40).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The output URI's last segment names the file in the public Pictures folder, where its
        // EXIF orientation is then set to a 90-degree turn.
        File written = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                output.getLastPathSegment());
        ExifInterface exif = new ExifInterface(written.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // The result carries no data Intent, so the screen must find the picture through the
        // output it handed the camera.
        shadowOf(screen).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        controller.resume().visible();
        idle();
        // Turned by 90 degrees as the tag says, the 60 by 40 picture is shown 40 wide and 60 high.
        assertEquals("3", text(screen, R.id.photo_type));
        assertEquals(40, photo(screen).getWidth());
        assertEquals(60, photo(screen).getHeight());

        // The gallery hands back a picture's address.
        touch(screen.findViewById(R.id.select_photo_button));
        ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
        // A 30 by 50 PNG in the cache folder serves as the picked picture, and its file URI is
        // returned as the result's data.
        File picked = new File(screen.getCacheDir(), "picked.png");
        try (OutputStream out = new FileOutputStream(picked)) {
            picture(30, 50).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
        // The picture is shown at 30 by 50 unchanged, since it carries no orientation tag.
        assertEquals(30, photo(screen).getWidth());
        assertEquals(50, photo(screen).getHeight());
        return screen;
    }

    @Test
    public void photoEditingOnMyProfileAndOnABuddy() throws Exception {
        // A new phone: its public Pictures folder holds nothing yet.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The folder starts empty, so any file found there later comes from the camera step.
        assertEquals(0, pictures.list().length);
        Activity manage = signUp("Ann Lee", "555 010 2030").get();
        select(manage, R.id.action_my_profile_setup);
        // follow returns the profile screen's controller, which editPhoto replaces with a rebuilt
        // screen; the returned screen is the one saved.
        Activity profile = editPhoto(follow(manage));
        select(profile, R.id.action_save);
        // The width of 30 is the gallery picture's, the last photo editPhoto chose.
        assertEquals(30, LocalDataManager.getOwner(profile).getPhoto().getWidth());

        // The camera's folder is emptied, as when its pictures are moved off the phone.
        for (File picture : pictures.listFiles()) {
            assertTrue(picture.delete());
        }
        select(manage, R.id.action_add_using_form);
        ActivityController<? extends Activity> form = follow(manage);
        type(form.get(), R.id.contact_name, "Bob Stone");
        type(form.get(), R.id.contact_phone, "555 010 1111");
        // The same editing runs on the buddy form, after the Pictures folder was emptied.
        Activity buddy = editPhoto(form);
        select(buddy, R.id.action_save);
        // The height of 50 again comes from the gallery picture.
        assertEquals(50, LocalDataManager.getContacts(buddy).get(0).getPhoto().getHeight());
    }
}
