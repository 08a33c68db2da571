package com.selrevex.ui;

import static com.selrevex.ui.TestPhone.*;
import static org.junit.Assert.*;

import android.app.Activity;

import com.selrevex.util.LocalDataManager;
import com.selrevex.util.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        assertEquals(front.getString(R.string.intro_hint_title), dialogText(R.id.title));
    }

    @Test
    public void savedProfileGetsLetterIconAndLauncherGoesOnToManageBuddies() throws Exception {
        Activity front = signUp("Ann Lee", "555 010 2030").get();
        assertTrue(front instanceof ManageBuddiesActivity);
        User owner = LocalDataManager.getOwner(front);
        assertEquals("Ann Lee", owner.getName());
        assertEquals(User.LETTER_ICON_PHOTO_TYPE, owner.getPhotoType());
        assertNotNull(owner.getPhoto());
        assertNotNull(owner.getUserId());
    }
}
