/*
 * Lets the device owner edit a stored profile of name, phone and photo, and saves it through
 * LocalDataManager. The nested fragment inflates the layout and binds every widget into static
 * fields shared with the activity. It then fills them from the stored owner, or failing that from
 * contacts or the phone's own number once permissions allow, and attaches listeners. A photo can
 * come from the camera, a picked image, a resource image, rotation or deletion; with no image the
 * view falls back to a letter icon or default picture. mCurrentProfile holds the last stored
 * state, and unsavedProfileChanges compares the widgets against it, with mIsPhotoUpdated, to
 * decide whether save, back or cancel must prompt. Permission answers and camera or gallery
 * results return through onRequestPermissionsResult and onActivityResult, which resume the flow
 * that started them.
 */
package com.selrevex.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrevex.util.AccountUtils;
import com.selrevex.util.LocalDataManager;
import com.selrevex.util.User;
import com.selrevex.util.Utils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyProfileActivity extends Activity {

    /**
     * All state is static so the static helpers, listeners, runnables and the nested fragment can
     * reach the same widgets and profile without passing the activity around; the fragment's
     * onCreateView overwrites the view fields each time it inflates.
     */
    private static Context mContext;
    private static Activity mActivity;
    private static Dialog mIntroDialog;
    private static TextView mOwnerIdTextView;
    private static EditText mNameEditText;
    private static EditText mPhoneEditText;
    private static LinearLayout mEditPhotoMenu;
    private static LinearLayout mEditNameNAddress;

    private static View mProfileView;

    private static final int mDefaultPhoto = R.drawable.ic_contact_picture_holo_light;
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int TAKE_PHOTO = 1;
    private static final int SELECT_PHOTO = 2;
    private static ImageView mPhotoImageView;
    // holds the photo type: 1 default photo, 2 letter icon, 3 picked image
    private static TextView mPhotoTypeTextView;
    private static ImageView mPhotoIconOverlayView;
    private static ImageView mPhotoGrayOverlayView;
    private static boolean mPhotoImageViewButtonEnabled;
    private static Button mTakePhotoButton;
    private static Button mSelectPhotoButton;
    private static Button mGetFunnyPhotoButton;
    private static Button mRotatePhotoButton;
    private static Button mDeletePhotoButton;
    /**
     * True when the photo shown differs from the one loaded; it gates both change detection and
     * whether saving writes the photo.
     */
    private static boolean mIsPhotoUpdated;
    /**
     * Tracked so a save pressed while the name is still focused can refresh the letter icon, since
     * the focus-lost handler has not run yet.
     */
    private static boolean mNameHasFocus;
    private static InputMethodManager mInputMethodManager;
    /**
     * Where the camera is told to write its picture; the path form is kept for reading EXIF
     * orientation, the URI form for loading the bitmap.
     */
    private static Uri mPhotoUri;
    private static String mPhotoPath;
    /**
     * Last stored owner, or an empty User when none is stored; the widgets are compared against it
     * to find unsaved edits.
     */
    private static User mCurrentProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        // FragmentTransaction.commit is posted, not run at once, so the fragment's onCreateView
        // runs after the static context, activity and profile fields below are set.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new ProfileViewFragment())
                    .commit();
        } else {
            // The camera may have outlived the app's process; its photo's location comes back here.
            mPhotoUri = savedInstanceState.getParcelable("photoUri");
            mPhotoPath = savedInstanceState.getString("photoPath");
        }
        mActivity = this;
        mContext = getApplicationContext();
        mInputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        mCurrentProfile = LocalDataManager.getOwner(mContext);
        mIsPhotoUpdated = false;
        if (mCurrentProfile == null) {
            mCurrentProfile = new User();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a camera result arriving after the activity is recreated can still find the
        // file it wrote.
        outState.putParcelable("photoUri", mPhotoUri);
        outState.putString("photoPath", mPhotoPath);
    }

    private static void showIntroDialog(String action) {
        // Shown at most once while the static field lives, however many times populateProfileView
        // asks; the action text is formatted into the hint string.
        if (mIntroDialog == null) {
            String msg = String.format(mActivity.getString(R.string.intro_hint), action);
            mIntroDialog = Utils.showIntroDialog(mActivity, R.string.intro_hint_title, msg);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_my_profile_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_cancel:
                handleExiting();
                return true;
            case R.id.action_save:
                // With nothing changed, save only shows the saved toast and leaves.
                if (unsavedProfileChanges()) {
                    if (mNameHasFocus) updateLetterIconInView();
                    if (verifyViewHasNameAndPhone()) {
                        // After a successful save the following handleExiting normally finds
                        // nothing unsaved and finishes; if name or phone is missing the screen
                        // stays open with the missing field focused.
                        saveProfileViewData();
                        handleExiting();
                    }
                } else {
                    Utils.toast(mContext, R.string.saved, false);
                    handleExiting();
                }
                return true;
            case android.R.id.home:
                // do the same as for R.id.action_cancel
                handleExiting();
                return true;
            case R.id.action_delete:
                // Passes the reset runnable to the confirmation dialog, so nothing is cleared
                // unless the user confirms.
                Utils.confirmAction(mActivity,
                        R.string.action_confirm_reset, R.string.action_reset_my_profile,
                        R.string.reset, runResetProfile());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private static void getFunnyPhoto() {
        // The resource image is marked as a real image type so the save step stores it as a bitmap
        // and the letter icon logic leaves it alone.
        mPhotoImageView.setImageResource(LocalDataManager.getNewImage(mContext));
        mPhotoTypeTextView.setText(String.valueOf(User.REAL_IMAGE_PHOTO_TYPE));
        mIsPhotoUpdated = true;
    }

    private static void rotatePhoto(int degrees) {
        // Expects the image view to hold a BitmapDrawable; the bitmap is read back from the view,
        // so rotation always applies to what is shown.
        Bitmap bitmap = ((BitmapDrawable) mPhotoImageView.getDrawable()).getBitmap();
        Matrix matrix = new Matrix();
        if (degrees != 0) {
            // rotating clockwise
            matrix.preRotate(degrees);
        }
        // Builds a new bitmap through the matrix; with 90 degrees a 300x200 image becomes 200x300,
        // and four presses of the rotate button give back the first orientation.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        mPhotoImageView.setImageBitmap(bitmap);
        mIsPhotoUpdated = true;
    }

    private static void deletePhoto() {
        // Clearing the image and marking the type as null lets updateLetterIconInView, which then
        // sees mIsPhotoUpdated set, fill in the name's letter icon or the default photo.
        mPhotoTypeTextView.setText(String.valueOf(User.NULL_PHOTO_TYPE));
        mPhotoImageView.setImageDrawable(null);
        mIsPhotoUpdated = true;
        updateLetterIconInView();
    }

    /**
     * Wraps the static reset so it can be handed to the confirmation dialog and run from the
     * permission callback.
     */
    public Runnable runResetProfile() {
        return new Runnable() {
            @Override
            public void run() {
                MyProfileActivity.resetProfileView();
            }
        };
    }

    private static void resetProfileView() {
        // A null profile is filled as an empty User, clearing id, name, phone and photo before the
        // view is refilled from contacts or the phone.
        populateProfileView(mContext, null);
        setProfileViewFromContactsOrFromPhoneWithPermissionCheck();
    }

    @Override
    public void onBackPressed() {
        // While the photo menu is open the name area is hidden, so back closes the menu instead of
        // leaving the screen.
        if (mEditNameNAddress.getVisibility() == View.GONE) {
            showEditPhotoMenu(false);   // go to name & address screen
        } else {
            handleExiting();
        }
    }

    private static void handleExiting() {
        // Passes both runnables to the popup: one finishes without saving, the other saves and
        // then comes back here, where it finds nothing unsaved and finishes.
        if (unsavedProfileChanges()) {
            Utils.showPopupDialog(mActivity, R.string.discard_changes,
                    0, false,
                    true, R.string.button_no, false,
                    R.string.button_yes, runFinish(), runSaveAndFinish());
        } else {
            mActivity.finish();
        }
    }

    public static Runnable runFinish() {
        return new Runnable() {
            @Override
            public void run() {
                // Leaving without saving is allowed only when the stored profile already has both
                // a name and a phone; otherwise the screen stays open.
                if (mCurrentProfile.hasName() && mCurrentProfile.hasPhone()) {
                    mActivity.finish();
                }
            }
        };
    }

    public static Runnable runSaveAndFinish() {
        return new Runnable() {
            @Override
            public void run() {
                // On missing name or phone the screen stays open and focuses the missing field.
                if (verifyViewHasNameAndPhone()) {
                    saveProfileViewData();
                    handleExiting();
                }
            }
        };
    }

    /**
     * Must run after the fragment has bound the widgets, since every listener is attached to a
     * static view field.
     */
    private static void setListeners() {
        mPhoneEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        setTouchListenerForPhotoImageView();
        setTouchListenerForPhotoButton(mTakePhotoButton);
        setTouchListenerForPhotoButton(mSelectPhotoButton);
        setTouchListenerForPhotoButton(mDeletePhotoButton);
        setTouchListenerForPhotoButton(mGetFunnyPhotoButton);
        setTouchListenerForPhotoButton(mRotatePhotoButton);
        setListenerForEditText(mNameEditText);
        setListenerForEditText(mPhoneEditText);
    }

    private static void setTouchListenerForPhotoImageView() {
        // Set here and not changed in this class, so touch handling on the photo is active from
        // setup.
        mPhotoImageViewButtonEnabled = true;
        mPhotoImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (mPhotoImageViewButtonEnabled) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Dims the photo to 90 of 255 while pressed and restores it on
                            // release, when the menu toggles; returning true consumes the gesture
                            // so ACTION_UP is delivered here.
                            mPhotoImageView.getDrawable().setAlpha(90);
                            break;
                        case MotionEvent.ACTION_UP:
                            mPhotoImageView.getDrawable().setAlpha(255);
                            mPhotoImageView.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                            toggleEditPhotoMenu();
                            break;
                    }
                }
                return true;
            }
        });
    }

    private static void showEditPhotoMenu(boolean showPhotoOptions) {
        // The photo menu and the name and phone area share the space, so one is hidden when the
        // other shows; the overlay icon switches between ok and edit to match.
        if (showPhotoOptions) {
            mEditNameNAddress.setVisibility(View.GONE);
            mEditPhotoMenu.setVisibility(View.VISIBLE);
            showOrHideDeletePhotoButton();
            mPhotoIconOverlayView.setImageResource(R.drawable.ic_action_ok);
            // The soft keyboard is hidden because the text fields it was editing are no longer
            // visible.
            mInputMethodManager.hideSoftInputFromWindow(mProfileView.getWindowToken(), 0);
        } else {
            mEditPhotoMenu.setVisibility(View.GONE);
            mEditNameNAddress.setVisibility(View.VISIBLE);
            mPhotoIconOverlayView.setImageResource(R.drawable.ic_action_edit);
        }
    }

    private static void toggleEditPhotoMenu(){
        if (mEditPhotoMenu.getVisibility() == View.GONE) {
            showEditPhotoMenu(true);
        } else {
            showEditPhotoMenu(false);
        }
    }

    private static void showOrHideDeletePhotoButton() {
        View deletePhotoButton = mEditPhotoMenu.findViewById(R.id.delete_photo_button);
        View deletePhotoDivider = mEditPhotoMenu.findViewById(R.id.delete_photo_divider);
        // Delete is offered unless there is nothing to remove: with an empty name and no real
        // image, deleting would only bring back the same default photo. The type text must hold an
        // integer string for Integer.decode.
        if (mNameEditText.getText().toString().trim().length() <= 0 &&
                Integer.decode(mPhotoTypeTextView.getText().toString()) != User.REAL_IMAGE_PHOTO_TYPE) {
            deletePhotoButton.setVisibility(View.GONE);
            deletePhotoDivider.setVisibility(View.GONE);
        } else {
            deletePhotoButton.setVisibility(View.VISIBLE);
            deletePhotoDivider.setVisibility(View.VISIBLE);
        }
    }

    private static boolean ensureImageCaptureIsSupported() {
        if (imageCaptureIsSupported()) {
            return true;
        } else {
            // The popup tells the user why the camera did not open; the caller then does nothing
            // more.
            Utils.showPopupDialog(mActivity, R.string.no_sd_card_title, R.string.no_sd_card);
            return false;
        }
    }

    private static boolean imageCaptureIsSupported() {
        // Supported when the Pictures directory exists or can be made, even while it is empty.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return pictures.isDirectory() || pictures.mkdirs();
    }

    private static void setTouchListenerForPhotoButton(final Button button) {
        // One listener serves all five photo buttons and picks the action by which button was
        // touched; returning true consumes the touch, so the buttons' own click handling does not
        // run.
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Pressed colour on down, normal colour on release, and the action runs
                        // only on ACTION_UP.
                        button.setBackgroundColor(
                                mContext.getResources().getColor(R.color.list_item_button_pressed_color));
                        break;
                    case MotionEvent.ACTION_UP:
                        button.setBackgroundColor(
                                mContext.getResources().getColor(R.color.list_item_background_color));
                        button.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                        if (view.equals(mTakePhotoButton)) {
                            takePhotoWithPermission();
                        } else if (view.equals(mSelectPhotoButton)) {
                            selectPhoto();
                        } else if (view.equals(mDeletePhotoButton)) {
                            deletePhoto();
                        } else if (view.equals(mGetFunnyPhotoButton)) {
                            getFunnyPhoto();
                        } else if (view.equals(mRotatePhotoButton)) {
                            rotatePhoto(90);
                        }
                        break;
                }
                return true;
            }
        });
    }

    public static void takePhotoWithPermission() {
        // This request code is the one onRequestPermissionsResult handles to take the photo once
        // access is granted.
        if (AccountUtils.havePermission(mActivity,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                AccountUtils.ACCESS_REQUEST_WRITE_EXTERNAL_STORAGE)) {
            takePhoto();
        }
    }

    public static void takePhoto() {
        if (ensureImageCaptureIsSupported()) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // create Intent to take a photo and return control to the calling application
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "CallBuddyMyProfilePhoto_" + timeStamp + ".jpg";
            String pathName = String.valueOf(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
            File photo = new File(pathName, imageFileName);
            mPhotoPath = photo.getPath();
            // FileProvider.getUriForFile needs this authority to match a provider registered with
            // paths covering the Pictures directory, or it throws; the content URI lets the camera
            // write the file.
            mPhotoUri = FileProvider.getUriForFile(mContext, "com.selrevex.imageprovider", photo);
            // With EXTRA_OUTPUT set, the camera writes the full image to mPhotoUri and the result
            // intent's data is not used.
            intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, mPhotoUri);
            // start the image capture action passing the Intent
            mActivity.startActivityForResult(intent, TAKE_PHOTO);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // callback method. requestCode matches requestCode sent with Intent startActivityForResult
        if (requestCode == TAKE_PHOTO) {
            // Any result other than RESULT_OK, such as a cancelled capture, leaves the photo as it
            // was.
            switch (resultCode) {
                case RESULT_OK:
                    // Tells observers of mPhotoUri that its content changed before the bitmap is
                    // read back from it.
                    getContentResolver().notifyChange(mPhotoUri, null);
                    ContentResolver cr = getContentResolver();
                    Bitmap bitmap;
                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(cr, mPhotoUri);
                        // scale the photo down to about 800K bytes
                        bitmap = reduceBitmap(bitmap, 800000);
                        mPhotoImageView.setImageBitmap(bitmap);
                        mPhotoTypeTextView.setText(String.valueOf(User.REAL_IMAGE_PHOTO_TYPE));
                        // rotate according to the EXIF orientation of the photo file
                        rotatePhotoUpright(mPhotoPath);
                        mIsPhotoUpdated = true;
                    } catch (Exception e) {
                        Toast.makeText(this, "Failed to load", Toast.LENGTH_SHORT).show();
                        Log.e("Camera", e.toString());
                    }
                    break;
            }
        } else if (requestCode == SELECT_PHOTO) {
            if (resultCode == RESULT_OK) {
                Uri imageUri = data.getData();
                try {
                    // The descriptor is opened read-only and closed once decoding is done, before
                    // scaling.
                    ParcelFileDescriptor parcelFD = getContentResolver().
                            openFileDescriptor(imageUri, "r");
                    FileDescriptor imageSource = parcelFD.getFileDescriptor();
                    // decodeFileDescriptor gives null for data it cannot decode; reduceBitmap then
                    // throws on it and the last catch shows the failure toast. Picked images get
                    // no EXIF rotation.
                    Bitmap image = BitmapFactory.decodeFileDescriptor(imageSource);
                    parcelFD.close();
                    // scale the image down to about 800K bytes
                    image = reduceBitmap(image, 800000);
                    mPhotoImageView.setImageBitmap(image);
                    mPhotoTypeTextView.setText(String.valueOf(User.REAL_IMAGE_PHOTO_TYPE));
                    mIsPhotoUpdated = true;
                } catch (FileNotFoundException e) {
                    Toast.makeText(this, "Failed to load", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                } catch (IOException e) {
                    Toast.makeText(this, "Failed to load", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                } catch (Exception e) {
                    Toast.makeText(this, "Failed to load", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }
    }

    private static void rotatePhotoUpright(String file) throws IOException {
        // Only the three rotation tags change the photo; normal, undefined and flipped
        // orientations leave it as it is.
        ExifInterface ei = new ExifInterface(file);
        int angle = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_UNDEFINED);
        switch (angle) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotatePhoto(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotatePhoto(270);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotatePhoto(180);
                break;
        }
    }

    /**
     * Scales each side by the square root of size over current bytes so the byte count, which
     * grows with area, lands near size with the aspect ratio kept. Example: a 4000x3000 bitmap at
     * 4 bytes per pixel is 48000000 bytes; factor sqrt(800000/48000000) is about 0.1291, giving
     * 516x387, or 798768 bytes. A bitmap already within size is returned unchanged.
     */
    private static Bitmap reduceBitmap(Bitmap bitmap, int size) {
        int currentSize = bitmap.getByteCount();
        if (size < currentSize) {
            double factor = Math.sqrt((double) size / currentSize);
            // Adding .5 before the int cast rounds to the nearest pixel instead of always down.
            int scaledWidth = (int)(bitmap.getWidth() * factor + .5);
            int scaledHeight = (int)(bitmap.getHeight() * factor + .5);
            bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        }
        return bitmap;
    }

    /**
     * The chooser lets the user pick any app that answers ACTION_GET_CONTENT for images; the pick
     * returns through onActivityResult under SELECT_PHOTO.
     */
    public static void selectPhoto() {
        // performing opening of Intent chooser action
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        mActivity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PHOTO);
    }

    private static void updateLetterIconInView() {
        int photoType = Integer.decode(mPhotoTypeTextView.getText().toString());
        String nameCharacter = Utils.getFirstLetter(mNameEditText.getText().toString().trim());
        // A picked or camera image is never replaced. A null or letter photo is redrawn only if
        // the photo already changed or the name's first letter differs from the stored name's;
        // example: stored "Ann" and typed "Bob" gives a B icon.
        if ((photoType == User.NULL_PHOTO_TYPE || photoType == User.LETTER_ICON_PHOTO_TYPE) &&
                (mIsPhotoUpdated ||
                !Utils.getFirstLetter(mCurrentProfile.getName()).equals(nameCharacter))) {
            // An empty name has no letter, so the default picture and the null type are used
            // instead.
            if (TextUtils.isEmpty(nameCharacter)) {
                mPhotoImageView.setImageBitmap(Utils.getDefaultPhoto(mContext));
                mPhotoTypeTextView.setText(String.valueOf(User.NULL_PHOTO_TYPE));
            } else {
                mPhotoImageView.setImageBitmap(Utils.genLetterIcon(mContext, nameCharacter));
                mPhotoTypeTextView.setText(String.valueOf(User.LETTER_ICON_PHOTO_TYPE));
            }
            // Marks the photo as changed so the new icon counts as an unsaved edit and is written
            // by the save step.
            mIsPhotoUpdated = true;
        }
    }

    private static void setListenerForEditText(EditText editText) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Both fields get this listener, but only the name field reacts; leaving it
                // refreshes the letter icon.
                if (view.getId() == R.id.contact_name) {
                    if (hasFocus) {
                        mNameHasFocus = true;
                    } else {
                        mNameHasFocus = false;
                        updateLetterIconInView();
                    }
                }
            }
        });
        editText.setFocusable(true);
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false here and in the editor listener lets the default touch and
                // keyboard handling go on unchanged.
                return false;
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });
    }

    private static boolean unsavedProfileChanges() {
        // Name is compared trimmed, with a null stored name read as empty; phones go through
        // Utils.areEqualPhoneNumbers. The photo counts only when mIsPhotoUpdated is set and the
        // view or the stored profile has a photo, so clearing a photo that was never stored is no
        // change.
        if (!mNameEditText.getText().toString().trim().equals(
                mCurrentProfile.getName() == null ? "" : mCurrentProfile.getName()) ||
                !Utils.areEqualPhoneNumbers(mPhoneEditText.getText().toString(), mCurrentProfile.getPhone()) ||
                ((Integer.decode(mPhotoTypeTextView.getText().toString()) != User.NULL_PHOTO_TYPE ||
                        mCurrentProfile.getPhoto() != null)
                                && mIsPhotoUpdated)) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean verifyViewHasNameAndPhone() {
        // Name is checked before phone, so only the first missing field is reported and focused.
        if (TextUtils.isEmpty(mNameEditText.getText().toString().trim())) {
            Utils.toastSorry(mContext, mContext.getString(R.string.name_is_needed), false);
            requestFocusAndKeyboard(mNameEditText);
            return false;
        } else if (TextUtils.isEmpty(mPhoneEditText.getText().toString().trim())) {
            Utils.toastSorry(mContext, mContext.getString(R.string.phone_is_needed), false);
            requestFocusAndKeyboard(mPhoneEditText);
            return false;
        } else {
            return true;
        }
    }

    private static void requestFocusAndKeyboard(EditText editText) {
        // The text fields sit in the area the photo menu hides, so the menu is closed first or the
        // focused field would not be visible.
        showEditPhotoMenu(false);
        editText.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager)
                mContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    private static void saveProfileViewData() {
        // Does nothing when the widgets match the stored profile.
        if (unsavedProfileChanges()) {
            String ownerIdText = mOwnerIdTextView.getText().toString().trim();
            // An empty owner id is read as null, and a new id takes its place below.
            ownerIdText = ownerIdText.isEmpty() ? null : ownerIdText;
            mCurrentProfile.setUserId(ownerIdText);
            // An owner typed in by hand gets its id here, as one from the device profile already has.
            if (mCurrentProfile.setUserIdToGuidIfNull()) mOwnerIdTextView.setText(mCurrentProfile.getUserId());
            mCurrentProfile.setName(mNameEditText.getText().toString().trim());
            mCurrentProfile.setPhone(mPhoneEditText.getText().toString().trim());
            // The photo is copied only when it changed; a null type stores no bitmap, any other
            // type stores the bitmap shown, which must be a BitmapDrawable.
            if (mIsPhotoUpdated) {
                mCurrentProfile.setPhotoType(Integer.decode(mPhotoTypeTextView.getText().toString()));
                if (mCurrentProfile.getPhotoType() == User.NULL_PHOTO_TYPE) {
                    mCurrentProfile.setPhoto((Bitmap) null);
                } else {
                    mCurrentProfile.setPhoto(((BitmapDrawable) mPhotoImageView.getDrawable()).getBitmap());
                }
            }
            // The profile object is updated either way, but it is written out only with both a
            // name and a phone; clearing the flag afterwards stops the same photo counting as
            // unsaved again.
            if (mCurrentProfile.hasName() && mCurrentProfile.hasPhone()) {
                saveCurrentProfileToLDM();
                mIsPhotoUpdated = false;
            }
        }
    }

    private static void saveCurrentProfileToLDM() {
        Utils.toast(mContext, R.string.saved, false);
        LocalDataManager.setOwner(mCurrentProfile, mContext);
        // when an owner updates her or his name or phone:
        LocalDataManager.setUploadMyProfileDataOKed(false, mContext);
    }

    private static void setUpProfileView() {
        User profile = setProfileViewFromLocalDataManager();
        // Contacts and the phone number are tried only when nothing, or an empty user, is stored.
        if (profile == null || profile.isEmptyUser()) {
            setProfileViewFromContactsOrFromPhoneWithPermissionCheck();
        }
    }

    private static User setProfileViewFromLocalDataManager() {
        User profile = LocalDataManager.getOwner(mContext);
        populateProfileView(mContext, profile);
        return profile;
    }

    private static User setProfileViewFromContactsOrFromPhoneWithPermissionCheck() {
        User profile = new User();
        // This request code is the one onRequestPermissionsResult handles to continue this flow.
        return AccountUtils.havePermission(mActivity, new String[]{Manifest.permission.READ_CONTACTS}, AccountUtils.ACCESS_REQUEST_READ_CONTACTS_NEW_INSTALL)
                ? setProfileViewFromContactsOrFromPhone() : profile;
    }

    private static User setProfileViewFromContactsOrFromPhone() {
        // Setting the flag makes a photo taken from contacts count as an unsaved change, so it
        // gets stored on save.
        mIsPhotoUpdated = true;
        User profile = getProfileFromContacts();
        // A contact profile without a phone is dropped and the phone's own number is tried
        // instead.
        if (profile != null && profile.hasPhone()) {
            populateProfileView(mContext, profile);
        } else {
            profile = setProfileViewFromPhoneWithPermissionCheck();
        }
        return profile;
    }

    private static User setProfileViewFromPhoneWithPermissionCheck() {
        // Returns an empty User whether or not permission is held; the view is what gets filled,
        // now or once the permission result arrives.
        User profile = new User();
        if (AccountUtils.havePermission(mActivity,
                new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS}, AccountUtils.ACCESS_REQUEST_READ_PHONE_STATE_NEW_INSTALL)) {
            setProfileViewFromPhone();
        }
        return profile;
    }

    private static User setProfileViewFromPhone() {
        User profile = new User();
        // Only the phone is known here, so populateProfileView clears the id and name and sets a
        // default photo.
        String phoneNumberFormatted = getPhoneNumberFromPhone();
        profile.setPhone(phoneNumberFormatted);
        populateProfileView(mContext, profile);
        return profile;
    }

    private static void populateProfileView(Context context, User profile) {
        if (profile == null) {
            profile = new User();
        }
        // Every widget is overwritten, so passing a partial profile clears fields it lacks.
        mOwnerIdTextView.setText(profile.getUserId());
        mNameEditText.setText(profile.getName());
        mPhoneEditText.setText(profile.getPhone());

        // gen and set the photoPath image view and photoPath type
        // every user gets some icon set in view
        Bitmap photo = profile.getPhotoOrSetDefault(context);
        mPhotoImageView.setImageBitmap(photo);
        mPhotoTypeTextView.setText(String.valueOf(profile.getPhotoType()));

        // new app installation or app data has been removed, bring
        // up introduction dialog only once for new users
        if (!LocalDataManager.ownerHasNameAndPhone(mContext)) {
            if (!mNameEditText.getText().toString().trim().isEmpty() &&
                    !mPhoneEditText.getText().toString().trim().isEmpty()) {
                saveProfileViewData();
            }
            showIntroDialog("set up");
        }
    }

    private static User getProfileFromContacts() {
        User profile = AccountUtils.getOwnerProfileFromGoogleContacts(mContext, mActivity);
        mIsPhotoUpdated = true;
        // The result is used without a null check, so this expects a User back; it gets an id here
        // if it has none.
        profile.setUserIdToGuidIfNull();
        return profile;
    }

    private static String getPhoneNumberFromPhone() {
        String phoneNumberFormatted = AccountUtils.getPhoneNumberFromPhone(mContext, mActivity);
        // Also writes the number into the phone field, before populateProfileView writes it again.
        mPhoneEditText.setText(phoneNumberFormatted);
        return phoneNumberFormatted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked; for the storage request that is the read
        // permission, the first of the two asked for.
        switch (requestCode) {
            case AccountUtils.ACCESS_REQUEST_READ_PHONE_STATE_NEW_INSTALL:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setProfileViewFromPhone();
                }
                break;
            case AccountUtils.ACCESS_REQUEST_READ_CONTACTS_NEW_INSTALL:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setProfileViewFromContactsOrFromPhone();
                } else {
                    // Denied contacts access falls back to asking for the phone's own number.
                    setProfileViewFromPhoneWithPermissionCheck();
                }
                break;
            case AccountUtils.ACCESS_REQUEST_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePhoto();
                } else {
                    // Denied storage access ends the capture with an explanation popup.
                    Utils.showPopupDialog(mActivity, R.string.title_access_denied,
                            R.string.access_to_media_requires_permission);
                }
                break;
            case AccountUtils.ACCESS_REQUEST_READ_PHONE_STATE_DELETE_PROFILE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Runs the reset directly here instead of through the confirmation dialog.
                    runResetProfile().run();
                }
                break;
        }
    }

    public static class ProfileViewFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Every widget is bound into the static fields before setUpProfileView, which writes
            // to them, and before setListeners, which attaches to them.
            mProfileView = inflater.inflate(R.layout.fragment_edit_profile, container, false);
            mPhotoImageView = (ImageView) mProfileView.findViewById(R.id.profile_photo);
            mPhotoTypeTextView = (TextView) mProfileView.findViewById(R.id.photo_type);
            mPhotoIconOverlayView = (ImageView) mProfileView.findViewById(R.id.icon_overlay);
            mPhotoGrayOverlayView = (ImageView) mProfileView.findViewById(R.id.gray_overlay);
            mOwnerIdTextView = (TextView) mProfileView.findViewById(R.id.owner_id);
            mNameEditText = (EditText) mProfileView.findViewById(R.id.contact_name);
            mPhoneEditText = (EditText) mProfileView.findViewById(R.id.contact_phone);
            mEditNameNAddress = (LinearLayout) mProfileView.findViewById(R.id.name_n_address_area);
            mEditPhotoMenu = (LinearLayout) mProfileView.findViewById(R.id.edit_photo_menu_area);
            mTakePhotoButton = (Button) mProfileView.findViewById(R.id.snap_photo_button);
            mSelectPhotoButton = (Button) mProfileView.findViewById(R.id.select_photo_button);
            mDeletePhotoButton = (Button) mProfileView.findViewById(R.id.delete_photo_button);
            mGetFunnyPhotoButton = (Button) mProfileView.findViewById(R.id.get_funny_photo_button);
            mRotatePhotoButton = (Button) mProfileView.findViewById(R.id.rotate_photo_button);
            setUpProfileView();
            setListeners();
            return mProfileView;
        }

    }
}
