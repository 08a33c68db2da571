/*
 * Lets the user add a new buddy or edit an existing one (name, phone and photo) and stores the
 * result through LocalDataManager. onCreate installs ProfileViewFragment, whose onCreateView finds
 * the widgets, keeps them in static fields, fills them from mCurrentProfile and attaches the
 * listeners. All later handlers reach the screen and the profile through those shared static
 * fields. The photo can come from the camera, a gallery pick, LocalDataManager.getNewImage, a
 * generated letter icon or a default image. The hidden photo-type TextView and mIsPhotoUpdated
 * record which kind is shown. Leaving always goes through handleExiting, which compares the fields
 * with mCurrentProfile and offers to save.
 */
package com.selrevex.ui;

import android.Manifest;
import android.app.Activity;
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
import android.view.SoundEffectConstants;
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

/**
 * Edit screen for one buddy; every field is static, so the fragment's view code and the activity
 * callbacks share one set of state.
 */
public class AddNewBuddyActivity extends Activity {

	private static Context mContext;
	private static Activity mActivity;
	private static View mProfileView;
	private static ImageView mPhotoIconOverlayView;
	private static ImageView mPhotoGrayOverlayView;
	private static LinearLayout mEditPhotoMenu;
	/**
	 * Set only when the photo's touch listener is installed; the listener ignores touches while
	 * this is false.
	 */
	private static boolean mPhotoImageViewButtonEnabled;
	/**
	 * True while the name field has focus, because its focus-loss handler has not yet refreshed
	 * the letter icon.
	 */
	private static boolean mNameHasFocus;
	private static InputMethodManager mInputMethodManager;
	private static User mCurrentProfile;
	private static EditText mNameEditText;
	public  static int mDebugLevel = 0;
	private static EditText mPhoneEditText;
	// photo types: 1 = default photo, 2 = letter icon, 3 = image
	private static TextView mPhotoTypeTextView;
	private static ImageView mPhotoImageView;
	private static Button mTakePhotoButton;
	private static Button mSelectPhotoButton;
	private static Button mDeletePhotoButton;
	private static Button mGetFunnyPhotoButton;
	private static Button mRotatePhotoButton;
	private static LinearLayout mEditNameNAddress;
	/**
	 * Set whenever the shown photo changes and cleared after a load or a save;
	 * unsavedProfileChanges and saveProfileViewData read it to decide whether the photo must be
	 * written.
	 */
	private static boolean mIsPhotoUpdated;
	private static final int mDefaultPhoto = R.drawable.ic_contact_picture_holo_light;
	/**
	 * Request codes that tell onActivityResult whether the result came from the camera or from the
	 * picker.
	 */
	private static final int TAKE_PHOTO  = 1;
	private static final int SELECT_PHOTO  = 2;
	/**
	 * Where the camera was told to write its photo; the URI is read back to load the image and the
	 * path is used to read its EXIF orientation.
	 */
	private static Uri mPhotoUri;
	private static String mPhotoPath;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_profile);
		if (savedInstanceState == null)
			getFragmentManager().beginTransaction().add(R.id.container, new ProfileViewFragment()).commit();
		else {
			// The camera may have outlived the app's process; its photo's location comes back here.
			mPhotoUri = savedInstanceState.getParcelable("photoUri");
			mPhotoPath = savedInstanceState.getString("photoPath");
		}
		mActivity = this;
		mContext = getApplicationContext();
		mInputMethodManager = ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE));

		// An id of 0 (the default when no extra is passed) means a new buddy; any positive id
		// loads that contact for editing.
		int buddyId = getIntent().getIntExtra(BuddyListAdapter.BUDDY_ID_EXTRA_KEY, 0);

		if (buddyId > 0) {
			setUpBuddyToEdit(buddyId);
		} else {
			mCurrentProfile = new User();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("photoUri", mPhotoUri);
		outState.putString("photoPath", mPhotoPath);
	}

	public static void setUpBuddyToEdit(int buddyId) {
		mActivity.setTitle(R.string.title_activity_edit_buddy);
		mCurrentProfile = LocalDataManager.getContact(buddyId,mContext);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.edit_profile_menu, menu);
		// The delete action only makes sense for a contact that already has a stored id.
		if (mCurrentProfile.getBuddyId()>0) {                    // is it an edit rather than add
			menu.findItem(R.id.action_delete).setVisible(true);
		} else {
			menu.findItem(R.id.action_delete).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home: {
				handleExiting();
				return true;
			}
			case R.id.action_cancel: {
				handleExiting();
				return true;
			}
			case R.id.action_delete: {

				String displayName = (mCurrentProfile.getName() == null) ? "buddy":mCurrentProfile.getName();

				Utils.confirmAction(mActivity,
						R.string.action_confirm_delete, mActivity.getString(R.string.action_delete)+" "+displayName,
						R.string.action_delete, runDeleteBuddy()
				);
				return true;
			}
			case R.id.action_save: {
				if (unsavedProfileChanges()) {
					// The name field's focus-loss handler has not run yet, so the letter icon is
					// refreshed here so that the saved photo matches the typed name.
					if (mNameHasFocus) {
						updateLetterIconInView();
					}
					// If the name or phone is missing, the screen stays open with the focus on the
					// empty field.
					if (verifyViewHasNameAndPhone()) {
						saveProfileViewData();
						handleExiting();
					}
				} else {
					handleExiting();
				}
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	private static void getFunnyPhoto() {
		mPhotoImageView.setImageResource(LocalDataManager.getNewImage(mContext));
		mPhotoTypeTextView.setText(String.valueOf(User.REAL_IMAGE_PHOTO_TYPE));
		mIsPhotoUpdated = true;
	}

	private static void rotatePhoto(int degrees) {
		// Works on whatever bitmap the view currently shows, so the caller must have set a
		// bitmap-backed drawable first.
		Bitmap srcBmp = ((BitmapDrawable)mPhotoImageView.getDrawable()).getBitmap();
		Matrix matrix = new Matrix();

		// A positive angle turns the image clockwise on screen; createBitmap then builds a new
		// bitmap, and at 90 or 270 degrees its width and height are swapped.
		if (degrees != 0) {
			// clockwise
			matrix.preRotate(degrees);
		}
		Bitmap dstBmp = Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(), srcBmp.getHeight(), matrix, true);
		mPhotoImageView.setImageBitmap(dstBmp);
		mIsPhotoUpdated = true;
	}


	/**
	 * Because the type becomes the null type and mIsPhotoUpdated is set, the call below always
	 * replaces the empty view with a letter icon, or with the default photo when the name is
	 * blank.
	 */
	private static void deletePhoto() {
		mPhotoTypeTextView.setText(String.valueOf(User.NULL_PHOTO_TYPE));
		mPhotoImageView.setImageDrawable(null);
		mIsPhotoUpdated = true;
		updateLetterIconInView();
	}

	public Runnable runDeleteBuddy() {
		return new Runnable() {
			@Override
			public void run() {
				deleteBuddy();
			}
		};
	}

	private static void deleteBuddy() {
		if (mCurrentProfile != null && mCurrentProfile.getBuddyId() > 0) {
			LocalDataManager.deleteContact(mContext,mCurrentProfile.getBuddyId());
		}
		mActivity.finish();
	}

	@Override
	public void onBackPressed() {
		// A hidden name area means the photo menu is open, so Back closes the menu instead of
		// leaving.
		if (mEditNameNAddress.getVisibility() == View.GONE) {
			showEditPhotoMenu(false);
		} else {
			handleExiting();
		}
	}

	private static void handleExiting() {
		// The two runnables are handed to the dialog together with the No and Yes labels; without
		// changes the activity ends at once.
		if (unsavedProfileChanges()) {
			Utils.showPopupDialog(mActivity, R.string.discard_changes, 0,
					false, true, R.string.button_no, false, R.string.button_yes,
					runFinish(), runSaveAndFinish());
		} else {
			mActivity.finish();
		}
	}

	public static Runnable runFinish() {
		return new Runnable() {
			@Override
			public void run() {
				// Finishes only when the stored profile already has both a name and a phone, or is
				// entirely empty; otherwise the dialog just closes and the screen stays.
				if (mCurrentProfile.hasName() && mCurrentProfile.hasPhone()
				|| mCurrentProfile.isEmptyUser()) {
					mActivity.finish();
				}
			}
		};
	}

	public static Runnable runSaveAndFinish() {
		return new Runnable() {
			@Override
			public void run() {
				// After a successful save the profile and mIsPhotoUpdated match the view, so the
				// second handleExiting normally finds no changes and finishes.
				if (verifyViewHasNameAndPhone()) {
					saveProfileViewData();
					handleExiting();
				}
			}
		};
	}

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
		// handle DOWN_ACTION to fade image as a button hint.
		mPhotoImageViewButtonEnabled = true;
		mPhotoImageView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (mPhotoImageViewButtonEnabled) {
					switch (motionEvent.getAction()) {
						case MotionEvent.ACTION_DOWN: {
							// Fades the photo to 90 of 255 while pressed as a button hint, and
							// restores it to full opacity on release.
							mPhotoImageView.getDrawable().setAlpha(90);
							break;
						}
						case MotionEvent.ACTION_UP: {
							mPhotoImageView.getDrawable().setAlpha(255);
							mPhotoImageView.playSoundEffect(SoundEffectConstants.CLICK);
							toggleEditPhotoMenu();
							break;
						}
						default:
							break;
					}
				}
				// Returns true to consume every touch, so the whole tap is handled here rather
				// than as a click.
				return true;
			}
		});
	}

	/**
	 * Swaps the name/phone area and the photo menu, which occupy the same place; the overlay icon
	 * becomes a check while the menu is open and an edit pencil otherwise.
	 */
	private static void showEditPhotoMenu(boolean show) {

		if (show) {
			mEditNameNAddress.setVisibility(View.GONE);
			mEditPhotoMenu.setVisibility(View.VISIBLE);
			showOrHideDeletePhotoButton();
			mPhotoIconOverlayView.setImageResource(R.drawable.ic_action_ok);
			// The keyboard is hidden because the text fields are no longer visible.
			mInputMethodManager.hideSoftInputFromWindow(mProfileView.getWindowToken(), 0);
		} else {
			mEditPhotoMenu.setVisibility(View.GONE);
			mEditNameNAddress.setVisibility(View.VISIBLE);
			mPhotoIconOverlayView.setImageResource(R.drawable.ic_action_edit);
		}
	}

	private static void toggleEditPhotoMenu() {
		if (mEditPhotoMenu.getVisibility() == View.GONE) {
			showEditPhotoMenu(true);
		} else {
			showEditPhotoMenu(false);
		}
	}

	private static void showOrHideDeletePhotoButton() {
		View deletePhotoButtonView = mEditPhotoMenu.findViewById(R.id.delete_photo_button);
		View deletePhotoDividerView = mEditPhotoMenu.findViewById(R.id.delete_photo_divider);

		// Delete is offered when the name is non-blank (so a letter icon can replace the photo) or
		// a real image is shown; with a blank name and a letter or default photo it is hidden.
		if (mNameEditText.getText().toString().trim().length() > 0
				|| Integer.decode(mPhotoTypeTextView.getText().toString()) == User.REAL_IMAGE_PHOTO_TYPE) {
			deletePhotoButtonView.setVisibility(View.VISIBLE);
			deletePhotoDividerView.setVisibility(View.VISIBLE);
		} else {
			deletePhotoButtonView.setVisibility(View.GONE);
			deletePhotoDividerView.setVisibility(View.GONE);
		}
	}

	private static boolean imageCaptureIsSupported() {
			// Capture counts as supported when the public Pictures directory exists or can be
			// made, even while it is empty.
			File camDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			return camDir.isDirectory() || camDir.mkdirs();
	}

	private static boolean ensureImageCaptureIsSupported() {
		if (imageCaptureIsSupported()) {
			return true;
		} else {
			// Without a usable Pictures directory the camera has nowhere to write, so the user is
			// told and no capture starts.
			Utils.showPopupDialog(mActivity, R.string.no_sd_card_title, R.string.no_sd_card);
			return false;
		}
	}

	private static void setTouchListenerForPhotoButton(final Button button) {

		// handle DOWN_ACTION to change the background as a button hint.


		button.setOnTouchListener(new View.OnTouchListener() {


			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// One listener type serves all photo-menu buttons; the action is chosen by
				// comparing the touched view with each stored button.
				switch (motionEvent.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						// set a pressed color overlay to give some feedback the button was pushed
						button.setBackgroundColor(mContext.getResources().getColor(R.color.list_item_button_pressed_color));
						break;
					}
					case MotionEvent.ACTION_UP: {
						button.setBackgroundColor(mContext.getResources().getColor(R.color.list_item_background_color));
						button.playSoundEffect(SoundEffectConstants.CLICK);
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
					default:
						break;
				}
				// Consuming every event means that these buttons act only through this listener,
				// on ACTION_UP.
				return true;
			}
		});
	}

	public static void takePhotoWithPermission() {
		// When permission is missing, the answer to this same request code is handled in
		// onRequestPermissionsResult, which calls takePhoto on grant.
		if (AccountUtils.havePermission(mActivity,
				new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
				AccountUtils.ACCESS_REQUEST_WRITE_EXTERNAL_STORAGE)) {
			takePhoto();
		}
	}

	public static void  takePhoto() {
		if (ensureImageCaptureIsSupported()) {
			Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			long timeStamp = System.currentTimeMillis();
			// The file name carries the capture time to the second (yyyyMMdd_HHmmss), so captures
			// made at different seconds get different files in the public Pictures directory.
			String date = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(timeStamp));
			String fileName = "CallBuddyPhoto_"+date+".jpg";
			String imgPath =  String.valueOf(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES));
			File newPhoto = new File(imgPath, fileName);
			// Both path and URI are kept in static fields and in the saved instance state, because
			// the result arrives in onActivityResult after the camera returns.
			mPhotoPath = newPhoto.getPath();
			// FileProvider gives the camera a content URI under this authority instead of a raw
			// file path.
			mPhotoUri = FileProvider.getUriForFile(mContext, "com.selrevex.imageprovider", newPhoto);
			photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
			mActivity.startActivityForResult(photoIntent, TAKE_PHOTO);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent dataReturned) {
		super.onActivityResult(requestCode, resultCode, dataReturned);
		Bitmap newImage;
		switch(requestCode) {
			case SELECT_PHOTO:
				if(resultCode == RESULT_OK){
					Uri data = dataReturned.getData();
					try {
						// The picked image is opened read-only through the content resolver,
						// decoded, and its descriptor closed before any scaling.
						ParcelFileDescriptor imagePFD =
								getContentResolver().openFileDescriptor(data, "r");
						FileDescriptor imageFD = imagePFD.getFileDescriptor();
						newImage = BitmapFactory.decodeFileDescriptor(imageFD);
						imagePFD.close();
						// Caps the decoded bitmap at 800000 bytes; see reduceBitmap for how the
						// size is reached.
						int photoSize = 800000;
						newImage = reduceBitmap(newImage, photoSize);
						mPhotoImageView.setImageBitmap(newImage);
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
				break;
			case TAKE_PHOTO:
				if(resultCode == RESULT_OK){
					Uri photoUri = mPhotoUri;
					// The photo is read back from the URI given to the camera, not from the
					// returned intent, which carries no image when EXTRA_OUTPUT is set.
					getContentResolver().notifyChange(photoUri, null);
					ContentResolver cr = getContentResolver();
					Bitmap photoBitmap;
					try
					{
						photoBitmap = MediaStore.Images.Media.getBitmap(cr, photoUri);
						int photoSize = 800000;
						photoBitmap = reduceBitmap(photoBitmap, photoSize);
						mPhotoImageView.setImageBitmap(photoBitmap);
						mPhotoTypeTextView.setText(String.valueOf(User.REAL_IMAGE_PHOTO_TYPE));
						// Runs after setImageBitmap because rotatePhoto turns the bitmap that the
						// view is showing; the EXIF data is read from the original file path.
						rotatePhotoUpright(mPhotoPath);
						mIsPhotoUpdated = true;
					}
					catch (Exception e)
					{
						Toast.makeText(this, "Failed to load", Toast.LENGTH_SHORT).show();
						Log.e("Camera", e.toString());
					}
				}
				break;
		}
	}

	private static void rotatePhotoUpright(String photoPath) throws IOException {
		ExifInterface ei = new ExifInterface(photoPath);
		// Only the three pure rotations are handled; a missing tag, normal orientation or a
		// mirrored orientation leaves the image unchanged.
		int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
		switch(orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotatePhoto(90);
				break;

			case ExifInterface.ORIENTATION_ROTATE_180:
				rotatePhoto(180);
				break;

			case ExifInterface.ORIENTATION_ROTATE_270:
				rotatePhoto(270);
				break;
		}
	}

	/**
	 * Byte count grows with area, so both sides are scaled by the square root of the byte ratio.
	 * Example: a 4000x3000 ARGB_8888 bitmap is 48000000 bytes; 800000/48000000 gives a factor of
	 * about 0.1291, giving 516x387 after rounding, which is 798768 bytes. A bitmap already within
	 * the limit is returned as is.
	 */
	private static Bitmap reduceBitmap(Bitmap bitmap, int maxBytes) {
		int currentBytes = bitmap.getByteCount();
		if (maxBytes < currentBytes) {
			double sizeDiff = ((double)maxBytes/(double)currentBytes);
			double factor=Math.sqrt(sizeDiff);
			// Adding 0.5 before the int cast rounds each side to the nearest pixel.
			bitmap = Bitmap.createScaledBitmap(bitmap,
					(int)((bitmap.getWidth()*factor)+0.5),
					(int)((bitmap.getHeight()*factor)+0.5), true);
		}
		return bitmap;
	}

	public static void selectPhoto() {
		Intent selectPhotoIntent = new Intent();
		selectPhotoIntent.setType("image/*");
		selectPhotoIntent.setAction(Intent.ACTION_GET_CONTENT);
		// The chooser lets the user pick any app that returns an image; the result arrives in
		// onActivityResult under SELECT_PHOTO.
		mActivity.startActivityForResult(Intent.createChooser(selectPhotoIntent, "Select Picture"), SELECT_PHOTO);
	}

	private static void updateLetterIconInView() {

		// The photo type is kept as text in a hidden view, so it is parsed back to an int on each
		// use.
		int currentPhotoType = Integer.decode(mPhotoTypeTextView.getText().toString());
		String currentFirstChar = Utils.getFirstLetter(mNameEditText.getText().toString().trim());
		// Never overwrites a real image. It acts only for the null or letter-icon type, and then
		// only when the photo already changed in this session or the first letter differs from the
		// saved name's first letter. Example: saved "Anna", typed "Bob" gives a B icon.
		if ((currentPhotoType == User.NULL_PHOTO_TYPE || currentPhotoType == User.LETTER_ICON_PHOTO_TYPE)
    		&&
			(mIsPhotoUpdated || !Utils.getFirstLetter(mCurrentProfile.getName()).equals(currentFirstChar))) {
			// A blank name falls back to the default photo and the null type.
			if (TextUtils.isEmpty(currentFirstChar)) {
				mPhotoImageView.setImageBitmap(Utils.getDefaultPhoto(mContext));
				mPhotoTypeTextView.setText(String.valueOf(User.NULL_PHOTO_TYPE));
			} else {
				mPhotoImageView.setImageBitmap(Utils.genLetterIcon(mContext, currentFirstChar));
				mPhotoTypeTextView.setText(String.valueOf(User.LETTER_ICON_PHOTO_TYPE));
			}
			mIsPhotoUpdated = true;
		}
	}

	private static void setListenerForEditText(final EditText editText) {
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				final int id = view.getId();
				// All edit texts share this listener, but only the name field reacts; losing focus
				// refreshes the letter icon to match the new name.
				if (id == R.id.contact_name) {
					if (hasFocus){
						// flag to see if name has to be processed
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
				// Returning false here and in the editor listener leaves touch and IME actions to
				// the field's default handling.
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
		// Name is compared trimmed, with a stored null treated as empty; phones go through
		// Utils.areEqualPhoneNumbers. A photo change counts only when mIsPhotoUpdated is set and
		// either the shown type is not the null type or the stored profile has a photo.
		return !mNameEditText.getText().toString().trim().equals(mCurrentProfile.getName()==null?"":mCurrentProfile.getName())
				|| !Utils.areEqualPhoneNumbers(mPhoneEditText.getText().toString(), mCurrentProfile.getPhone())
				|| ((Integer.decode(mPhotoTypeTextView.getText().toString()) != User.NULL_PHOTO_TYPE
				|| mCurrentProfile.getPhoto() != null) && mIsPhotoUpdated);
	}

	private static boolean verifyViewHasNameAndPhone() {

		// Checks the name first, then the phone; on failure it shows a toast, focuses the empty
		// field and returns false.
		if (TextUtils.isEmpty(mNameEditText.getText().toString().trim())) {
			Utils.toastSorry(mContext, mContext.getString(R.string.name_is_needed),false);
			requestFocusAndKeyboard(mNameEditText);
			return false;
		} else if (TextUtils.isEmpty(mPhoneEditText.getText().toString().trim())) {
			// A name containing "debug" with an empty phone changes the debug level instead of
			// showing the error. "on" raises it and anything else lowers it; the result is still
			// false, so nothing is saved.
			if ( mNameEditText.getText().toString().toLowerCase().contains("debug")) {
				int level = setDebugLevel(mNameEditText.getText().toString().toLowerCase().contains("on"));
				Utils.toast(mContext, String.format(mActivity.getString(R.string.debug_level_is_n), level),false);
			} else {
				Utils.toastSorry(mContext, mContext.getString(R.string.phone_is_needed), false);
			}
			requestFocusAndKeyboard(mPhoneEditText);
			return false;
		}else {
			return true;
		}
	}

	/**
	 * The level has no lower bound. From -1, two "on" entries are needed to reach 1, and the
	 * lat/long flag is set only while the level is above 0.
	 */
	private static int setDebugLevel( boolean isOn) {
		if (isOn) {
			mDebugLevel++;
		} else {
			mDebugLevel--;
		}
		if (mDebugLevel>0) {
			ButtonAddActivity.mShowLatLong = true;
		} else {
			ButtonAddActivity.mShowLatLong = false;
		}
		return mDebugLevel;
	}

	private static void requestFocusAndKeyboard(EditText editText) {
		// Closes the photo menu first, since it hides the fields that are about to get the focus.
		showEditPhotoMenu(false);
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Writes the view into mCurrentProfile only when something differs, and stores it only when
	 * both name and phone are present.
	 */
	private static void saveProfileViewData() {

		// If any changes made - this could be either an edit or add profile
		if (unsavedProfileChanges()) {
			mCurrentProfile.setName(mNameEditText.getText().toString().trim());
			mCurrentProfile.setPhone(mPhoneEditText.getText().toString().trim());
			// The photo fields are touched only when the photo changed. The null type clears the
			// stored bitmap; any other type stores the bitmap currently shown.
			if (mIsPhotoUpdated) {
				mCurrentProfile.setPhotoType(Integer.decode(mPhotoTypeTextView.getText().toString()));
				if (mCurrentProfile.getPhotoType() == User.NULL_PHOTO_TYPE) {
					mCurrentProfile.setPhoto((Bitmap) null);
				} else {
					mCurrentProfile.setPhoto(((BitmapDrawable) mPhotoImageView.getDrawable()).getBitmap());
				}
			}
			if (mCurrentProfile.hasName() && mCurrentProfile.hasPhone()) {
				saveCurrentProfileToLDM();
				// Cleared after storing so that a later unsavedProfileChanges check sees no photo
				// change.
				mIsPhotoUpdated = false;
			}
		}
	}

	private static void saveCurrentProfileToLDM() {
		Utils.toast(mContext, R.string.saved, false);

		// check if maybe this phone is already in use, then warn
		if (LocalDataManager.isDuplicatePhone(mCurrentProfile, mContext)) {
			Utils.toastSorry(mContext, "Another buddy has this phone.",false);
		}
		LocalDataManager.addOrUpdateContact(mCurrentProfile,mContext);
	}

		private static void setUpProfileView() {

			// Without a profile, for example when the view is built before onCreate has set one, a
			// fresh User keeps the getters below working.
			if (mCurrentProfile == null) {
				mCurrentProfile = new User();
			}

			mNameEditText.setText(mCurrentProfile.getName());
			mPhoneEditText.setText(mCurrentProfile.getPhone());
			mPhotoTypeTextView.setText(String.valueOf(mCurrentProfile.getPhotoType()));
			// A stored non-null photo type shows the stored bitmap; otherwise the default photo is
			// shown.
			if (mCurrentProfile.getPhotoType() != User.NULL_PHOTO_TYPE) {
				mPhotoImageView.setImageBitmap(mCurrentProfile.getPhoto());
			} else {
				mPhotoImageView.setImageBitmap(Utils.getDefaultPhoto(mContext));
			}
			// A freshly loaded view counts as unchanged.
			mIsPhotoUpdated = false;
		}

	@Override
	public void onRequestPermissionsResult(int permissionCode, String permissions[], int[] grantResults) {
		switch (permissionCode) {
			case AccountUtils.ACCESS_REQUEST_WRITE_EXTERNAL_STORAGE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					takePhoto();
				} else {
					Utils.showPopupDialog(mActivity,R.string.title_access_denied
							,R.string.access_to_media_requires_permission);
				}
		}
	}

	/**
	 * Builds the edit view and fills the activity's static widget fields; the fields are filled
	 * before setUpProfileView and setListeners run, because both use them.
	 */
	public static class ProfileViewFragment extends Fragment {

		@Override
			public View onCreateView(LayoutInflater inflater, ViewGroup container,
					Bundle savedInstanceState) {
				mProfileView = inflater.inflate(R.layout.fragment_edit_profile, container, false);
				mPhotoImageView = (ImageView)mProfileView.findViewById(R.id.profile_photo);
				mPhotoTypeTextView = (TextView)mProfileView.findViewById(R.id.photo_type);
				mPhotoIconOverlayView = (ImageView)mProfileView.findViewById(R.id.icon_overlay);
				mPhotoGrayOverlayView = (ImageView)mProfileView.findViewById(R.id.gray_overlay);
				mNameEditText = (EditText)mProfileView.findViewById(R.id.contact_name);
				mPhoneEditText = (EditText)mProfileView.findViewById(R.id.contact_phone);
				mEditNameNAddress = (LinearLayout)mProfileView.findViewById(R.id.name_n_address_area);
				mEditPhotoMenu = (LinearLayout)mProfileView.findViewById(R.id.edit_photo_menu_area);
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
