package com.selrevex.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.RelativeLayout;

import com.selrevex.util.AccountUtils;
import com.selrevex.util.LocalDataManager;
import com.selrevex.util.User;
import com.selrevex.util.Utils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Full-screen grid of contact buttons. A short tap on a button places a call to that contact, and
 * the back button at the top right leads to buddy management. All button touches are handled in
 * onTouch.
 */
public class CallGridActivity extends Activity implements View.OnTouchListener {
	
    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_call_grid, container, false);
            return rootView;
        }
    }
	
	boolean doubleBackToExitPressedOnce = false;
	
	//vertical and horizontal starting touch points
	private static float mDownY = 0, mDownX = 0;
	//used to track whether or not a button in the grid is down/being pressed
	private static boolean mButtonIsDown = false;
	
	//opacity of the 'back' button, within the range 0-255
	private static final int mBackButtonOpacity = 0xbe;
	
	/**
	 * Watches call state while a call placed from the grid is active. It is registered in
	 * placePhonecall and unregistered on hangup, or when the grid comes back with no call made.
	 */
	public class PhoneStateReceiver extends PhoneStateListener
	{
		Context context;

		public PhoneStateReceiver(Context con)
		{
			this.context = con;
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
			super.onCallStateChanged(state, incomingNumber);

			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				// This acts only after OFFHOOK has set the flag, so an IDLE report before the call
				// goes off-hook changes nothing. Unregistering here means later calls not started
				// from the grid leave the speaker alone.
				if (myPhoneCallInProgress) {
					// reset and bail
					myPhoneCallInProgress = false;
					//turn off speakerphone immediately upon hangup
			        CallGridActivity.turnSpeakerphoneOnOrOff(false);
					//stop listening and bring the call grid back to the front upon hangup
			        mManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
			        // CLEAR_TOP finishes any activities above the existing grid in its task
			        // instead of stacking a second grid on top.
			        Intent i = new Intent(mActivity, CallGridActivity.class);
			        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        startActivity(i);
				}
				break;

			case TelephonyManager.CALL_STATE_OFFHOOK:
				if (!myPhoneCallInProgress) {
					// prepare proper state for call in progress
					myPhoneCallInProgress = true;
					// Blocks the callback thread for 300 ms before the speaker is switched; an
					// interrupt only ends the wait early.
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						//if interrupted, no problem - continue with call
					}
			        //turn on speakerphone immediately upon answer or outbound call
			        CallGridActivity.turnSpeakerphoneOnOrOff(true);
				}
				break;
			}
		}
	}
	
	private Contacts mContacts = new Contacts();

	private GridLayout mGridLayout = null;
	private RelativeLayout mGridParent;
	private TelephonyManager mManager;
	private PhoneStateReceiver mPhoneStateListener;
	/**
	 * Set on OFFHOOK and cleared on IDLE, so each call start is paired with exactly one hangup.
	 */
	private boolean myPhoneCallInProgress = false;
	//password is used as a temporary string builder to hold the entered password value
	private static StringBuilder password;

	//column and row counts
	private int mColumns = 0;
	private int mRows = 0;
	//usable screen width, less the margins
	private int mScreenWidth = 0;

	/**
	 * Set just before the permission check, so onRequestPermissionsResult can place the call for
	 * the same button once access is granted.
	 */
	private static View mCurrentCallButtonView = null;
	
	/**
	 * Static so the static helpers (speakerphone, bitmaps, selected buddies) can reach a context;
	 * they depend on onCreate having run first.
	 */
	private static Activity mActivity = null;
	private static Context mContext = null;

	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		//only one request code is used for permissions requested from within this activity
		if (requestCode == AccountUtils.ACCESS_REQUEST_CALL_PHONE_PLACE_CALL) {
			// if request is cancelled, the result arrays are empty
	        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				// The code matches placePhonecallWithPermissionCheck. Only the first result, for
				// CALL_PHONE, decides whether the call goes ahead.
				placePhonecall(mCurrentCallButtonView);
	        } else {
	        	Utils.showPopupDialog(mActivity, R.string.title_access_denied, R.string.phone_calling_requires_permission);
	        }
	    }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_call_grid);
		
        mContacts.populate();
        mContext = getApplicationContext();
        mActivity = this;
        
		mPhoneStateListener = new PhoneStateReceiver(this);
        mManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	}

	@Override
    public void onBackPressed() {
        // A second back press within 2000 ms of the first exits. The posted runnable re-arms the
        // single-press state.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
		Utils.toast(mContext, mContext.getString(R.string.tap_back_key_again_to_exit), false, 22, 800);

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
            	doubleBackToExitPressedOnce = false;                       
            }
        }, 2000);
    }
	
	/**
	 * Runs on every resume, so coming back from the profile or buddy screens rebuilds the grid
	 * from current data. Profile completeness is checked first, so an incomplete owner always
	 * lands on MyProfileActivity.
	 */
	protected void branchToActivity() {
		//we need to branch to MyProfileActivity if app is freshly installed, and/or if the owner profile contains missing data
		if ((LocalDataManager.getOwner(mContext) == null) || (LocalDataManager.getOwner(mContext).isComplete() == false)) {
			goToMyProfile();
		} else {
    	    int contactsCount = LocalDataManager.getSelectedContactsCount(mContext);
    	    
    	    if (contactsCount == 0) {
    	    	goToManageBuddies();
    	    } else {
    			// Only reached with a nonzero contact count, which calculateColumnsRows needs so
    			// that columns is at least 1.
    			setupGridLayout();
    	    	handleCallScreenHintDialog();
	    	}
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Back from the dialer with no call made: later calls are not the grid's to watch.
		if (!myPhoneCallInProgress) {
			mManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
			turnSpeakerphoneOnOrOff(false);
		}
	}

	@Override
	protected void onResume() {
		branchToActivity();
		super.onResume();
		
       	getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
       	getActionBar().hide();
	}
	
	private void handleCallScreenHintDialog() {
		boolean callScreenHintShown = LocalDataManager.getCallScreenHintShown(mContext);

		// The flag is stored right after showing, so the hint appears once no matter how it is
		// dismissed.
		if (!callScreenHintShown) {
			Utils.showPopupDialog(mActivity, R.string.call_screen_hint_title, R.string.call_screen_hint);
			LocalDataManager.setCallScreenHintShown(true, mContext);
		}
	}

	private void goToMyProfile() {
		startActivity(new Intent(this, MyProfileActivity.class));
	}

	private void EnterValidPassword() {
		// A fresh builder per prompt keeps an earlier entry from carrying over; the dialog writes
		// the typed text into it.
		password = new StringBuilder("");
		Utils.showTextEntryDialog(mActivity, R.string.enter_password_title, null, password, null, false, false, false,
				R.string.button_cancel, true, 0, runValidatePassword(), null, 0);
	}

	public Runnable runValidatePassword() {
		// The runnable reads the static builder when it runs, after the dialog has filled it.
		return new Runnable() {
			@Override
			public void run() {
				//only proceed to buddy management when the entered password matches the stored one
				if (password != null && password.toString().equals(LocalDataManager.getPassword(mContext))) {
					goToManageBuddies();
				}
			}
		};
	}

	private void goToManageBuddies() {
		startActivity(new Intent(this, ManageBuddiesActivity.class));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// disable menu key
		case KeyEvent.KEYCODE_MENU: 
			// Returning true consumes the menu key, so no options menu opens.
			return true;
		default: 
			return super.onKeyDown(keyCode, event);
		}
	}

	private void setupGridLayout() {
		mGridParent = (RelativeLayout) findViewById(R.id.gridParent);
		mGridLayout = (GridLayout) findViewById(R.id.gridLayout1);

		//ensure the back button is removed in advance of drawing the dynamic grid, if grid is recreated
		mGridParent.removeView(mGridParent.findViewWithTag("backbutton"));

		//set the background color, according to the currently selected theme and dialing settings
		setGridBackgroundColor();
		
		//set the grid to be a proper, dynamically sized grid
		populateGridLayout(mGridLayout);
		
	}
	
	private void setGridBackgroundColor() {
		if (LocalDataManager.getDarkThemeEnabled(mContext)) {
			mGridParent.setBackgroundColor(Color.BLACK);
			mGridLayout.setBackgroundColor(Color.BLACK);
		} else {
			if (LocalDataManager.getOneTouchDialEnabled(mContext)) {
				mGridParent.setBackgroundColor(ContextCompat.getColor(mContext, R.color.call_screen_one_touch_background_color));
				mGridLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.call_screen_one_touch_background_color));
			} else {
				mGridParent.setBackgroundColor(ContextCompat.getColor(mContext, R.color.call_screen_two_touch_background_color));
				mGridLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.call_screen_two_touch_background_color));
			}
		}
	}
	
	private Point getScreenSize() {
		Point point = new Point();
		DisplayMetrics metrics = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		point.y = metrics.heightPixels; 
		point.x = metrics.widthPixels; 
				 
	    return point;
	}

	/**
	 * For example, a 720x1280 display leaves 700x1240 usable pixels.
	 */
	private void populateGridLayout(GridLayout gridlayout) {
		//query for screen size by acquiring window manager's default display
		Point screensize = getScreenSize();
		
		//account for margins around screen edges:
		mScreenWidth = screensize.x - 20;
		int screenHeight = screensize.y - 40;
		
		int selectedContactsCount = getCellCount();

		calculateColumnsRows(selectedContactsCount, screenHeight, mScreenWidth);

		// Integer division drops leftover pixels; 2 columns and 4 rows on 700x1240 give 350x310
		// cells.
		int cellWidth = mScreenWidth / mColumns;
		int cellHeight = screenHeight / mRows;
		
		// Clearing first lets the grid be rebuilt on every resume without duplicate buttons.
		gridlayout.removeAllViews();
		
		gridlayout.setColumnCount(mColumns);
		gridlayout.setRowCount(mRows);
		
		addContactsToGrid(selectedContactsCount, mColumns, mRows, cellWidth, cellHeight, gridlayout);
	}
	
	/**
	 * Chooses columns and rows so the square cells are as large as possible. It starts near the
	 * square root of the count and only ever removes columns, never adds them. Example: 7 contacts
	 * on 700x1240 start at 2x4 with cell min(350, 310) = 310; 1x7 would give min(700, 177) = 177,
	 * so 2x4 is kept. Requires selectedContactsCount of at least 1.
	 */
	private void calculateColumnsRows(int selectedContactsCount, int screenHeight, int screenWidth) {
		
		int columns = (int) Math.sqrt(selectedContactsCount), rows = selectedContactsCount / columns;
		//bump rows up by one if selectedContactsCount isn't evenly divisible into whole rows
		while (columns * rows < selectedContactsCount) {
			rows++;
		}
		
		int cellHeight = Math.min(screenWidth / columns, screenHeight / rows);
		int lastCellHeight = 0;
		int lastColumns = 0;
		int lastRows = 0;
		
		//keep trading a column for more rows while that makes the square cells larger
		while(true) {
			// Stops at the first step that does not grow the cell; on a tie, the earlier
			// arrangement with more columns is kept.
			if (cellHeight <= lastCellHeight) {
				//the previous arrangement gave larger cells
				columns = lastColumns;
				rows = lastRows;
				break;
			}
			// Stop at one column, since nextColumns would otherwise be zero.
			if (columns == 1) {
				break;
			}

			int nextColumns = columns - 1;
			int nextRows = rows + 1;
			// One extra row may still be too few after losing a column, so rows keep growing until
			// every contact fits.
			while (nextColumns * nextRows < selectedContactsCount) {
				nextRows++;
			}
			int nextCellHeight = Math.min(screenWidth / nextColumns, screenHeight / nextRows);

			lastColumns = columns;
			columns = nextColumns;
			lastCellHeight = cellHeight;
			cellHeight = nextCellHeight;
			lastRows = rows;
			rows = nextRows;
		}

		mColumns = columns;
		mRows = rows;
	}

      
    /**
     * Contacts are placed in list order, and the mapping depends on rotation. ROTATION_90 fills
     * columns left to right, each from the bottom row up. ROTATION_270 fills columns right to
     * left, each from the top down. Otherwise the grid fills row by row. Example with 3 rows and 2
     * columns: the fifth contact (counter 4) lands at row 1, column 1 under ROTATION_90, and at
     * row 2, column 0 by default.
     */
    private void addContactsToGrid(int selectedContactsCount, int columns, int rows, int cellWidth, int cellHeight, GridLayout gridlayout) {
    	int r = 0, c = 0;
    	
    	int rotation = getWindowManager().getDefaultDisplay().getRotation();

    	int counter = 0;
    	
    	ArrayList<User> contacts = CallGridActivity.getSelectedBuddies();
    	
    	for (User contact : contacts) {
    		
    		if (rotation == Surface.ROTATION_90)
    		{
    			r = rows - 1 - (counter % rows);
    			c = (counter / rows) % columns;
    		} 
    		else if (rotation == Surface.ROTATION_270)
    		{
    			r = counter % rows;
    			c = columns - 1 - (counter / rows);
    		}
    		else
    		{
    			r = counter / columns;
    			c = counter % columns;
    		}

        	// Buttons go into mGridLayout, not the gridlayout parameter; from populateGridLayout
        	// these are the same view.
        	addButtonToGridCell(r, c, contact.getPhoto(), contact.getName(), contact.getPhone(), cellWidth, cellHeight, mGridLayout);

        	counter = ++counter;
        }
    	
    	//add the back button at the top right, over the grid
		addBackButtonToGrid(0, columns - 1, cellWidth, cellHeight, mGridParent);
    }

	/**
	 * Each button sits as a centered square in its cell. Example: a 350x310 cell gets margins of
	 * 30 horizontal and 10 vertical, leaving a 290x290 button.
	 */
	private void addButtonToGridCell(int row, int column, Bitmap photo, String name, String phone, int cellWidth, int cellHeight, GridLayout gridlayout) {
		int minCellDimension = Math.min(cellWidth, cellHeight);
		//further provide a 10-pixel margin around each button in grid cell, and center non-square cells
		int horizontalMargin = 10 + ((cellWidth <= cellHeight) ? 0 : ((cellWidth - minCellDimension) / 2));
		int verticalMargin = 10 + ((cellHeight <= cellWidth) ? 0 : ((cellHeight - minCellDimension) / 2));
	    GridLayout.LayoutParams itemParams = new GridLayout.LayoutParams(GridLayout.spec(row), GridLayout.spec(column));
	    itemParams.width = cellWidth - horizontalMargin - horizontalMargin;
	    itemParams.height = cellHeight - verticalMargin - verticalMargin;
	    itemParams.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);

		Button button = new Button(this);
		
		//get phone number formatted in local country format; Android 5.0 (Lollipop) and newer accept a country hint
		String formattedPhone;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			formattedPhone = PhoneNumberUtils.formatNumber(phone, Locale.getDefault().getCountry());
		} else {
			//for older Android versions, can only pass in phone number to the PhoneNumberUtils.formatNumber function
			@SuppressWarnings("deprecation")
			String tempPhone = PhoneNumberUtils.formatNumber(phone);
			formattedPhone = tempPhone;
		}
		
		//use the contact's photo if there is one
		if (photo != null) {
			button.setBackground(formatButtonImage(photo, name, formattedPhone, itemParams));
		} else {
			//apply default image
			button.setBackground(formatButtonImage(getBitmap(R.drawable.ic_contact_picture_holo_light), name, formattedPhone, itemParams));
		}

		// set the Contact's name and phone number into the button's Tag for
		// later retrieval (when button is pressed) to place the phone call
		button.setTag(name + ";" + phone);
		
		// center the text horizontally at the top
		button.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		
		// add an event listener for touch actions
		button.setOnTouchListener(this);
		
		button.setSoundEffectsEnabled(true);

		gridlayout.addView(button, itemParams);
	}

	private void addBackButtonToGrid(int row, int column, int cellWidth, int cellHeight, RelativeLayout gridlayParent) {
		
	    GridLayout.LayoutParams itemParams = new GridLayout.LayoutParams(GridLayout.spec(row), GridLayout.spec(column));
		
	    //generate the styled 'back' image
		Bitmap overlay = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_action_back_overlay);
		overlay = buttonifyImage(overlay);

		//the back button is square, sized from the smaller of a fifth of the screen width and half the smaller cell dimension
		int minLayoutDimension = Math.min(mScreenWidth / 5, Math.min(cellWidth, cellHeight) / 2);
		// Example: a 700-pixel width with 350x310 cells gives min(140, 155) = 140, so the left
		// margin is 560.
		itemParams.height = minLayoutDimension;
		itemParams.width = minLayoutDimension;
		//push the button to the right edge of the screen
		itemParams.setMargins(mScreenWidth - minLayoutDimension, 10, 0, 10);

		Button button = new Button(this);
		button.setBackground(new BitmapDrawable(mContext.getResources(), overlay));

	    //tag 'backbutton' identifies this button on touch and when the grid is rebuilt
		button.setTag("backbutton");
		
		button.setOnTouchListener(this);
		
		button.setSoundEffectsEnabled(true);
		
		// Added to the grid's parent rather than the grid, so it floats over the cells instead of
		// taking one.
		gridlayParent.addView(button, itemParams);
		
        button.setAlpha((float) 0.75);
	}
	
    /**
     * Returns true for every event, so the button's own click handling never runs; performClick is
     * called by hand on release. The down position and pressed state are static, so only one touch
     * is tracked at a time.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();

        switch (action) {
        case MotionEvent.ACTION_DOWN:
        	mButtonIsDown = true;
        	mDownX = event.getRawX();
        	mDownY = event.getRawY();
        	// Dims the pressed button as feedback. Call buttons return to full opacity on release
        	// or when dragged away.
        	v.setAlpha((float) .35);
        	break;

        case MotionEvent.ACTION_MOVE:
        	//if the touch point moves too far off the button, return a call button to full opacity
    		boolean buttonTouchMoved = ((Math.abs(mDownX - event.getRawX()) + Math.abs(mDownY - event.getRawY())) >= 200);
    		if (buttonTouchMoved && (!v.getTag().toString().equals("backbutton")))
    			v.setAlpha((float) 1);
    		
    		break;

        case MotionEvent.ACTION_UP:
        	mButtonIsDown = false;
        	v.playSoundEffect(SoundEffectConstants.CLICK);

        	v.performClick();

        	// if 'back' button is pressed, go to the buddy management screen
    		if (v.getTag().toString().equals("backbutton")) {
            	if (LocalDataManager.isPasswordProtected(mContext)) {
            		EnterValidPassword();
            	} else {
    				goToManageBuddies();
            	}
    		} else {
    			// return the call button to full opacity
            	v.setAlpha((float) 1);
            	//movement must stay below the threshold for the call to be placed
            	boolean touchStayedPut = ((Math.abs(mDownX - event.getRawX()) + Math.abs(mDownY - event.getRawY())) < 200);
            	//and the press must last less than 700 milliseconds
            	boolean quickClick = ((event.getEventTime() - event.getDownTime()) < 700);

        		// Both checks use raw screen coordinates and event times, so a long press or a
        		// drag cancels the call. Example: 150 px right plus 60 px down totals 210, which
        		// is too far.
        		if (touchStayedPut && quickClick) {
            		mCurrentCallButtonView = v;
            		placePhonecallWithPermissionCheck(v);
            	}
    		}
    		break;
        }

        return true;
    }

	/**
	 * Its request code ties any prompt to onRequestPermissionsResult. The call proceeds here only
	 * when both permissions are already held.
	 */
	private void placePhonecallWithPermissionCheck(View v) {
    	if (AccountUtils.havePermission(mActivity, new String[] { android.Manifest.permission.CALL_PHONE, 
    			android.Manifest.permission.MODIFY_AUDIO_SETTINGS }, AccountUtils.ACCESS_REQUEST_CALL_PHONE_PLACE_CALL)) {
    		placePhonecall(v);
    	}
	}
	
	/**
	 * The tag is split on ';': the first piece is the name and the second is the number. Missing
	 * pieces become empty strings.
	 */
	private void placePhonecall(View v) {
		String[] tags = v.getTag().toString().split(";");
        String name = tags.length > 0? tags[0] : "";
        
        //announce the selected contact's name
        Utils.toast(mContext, name, false);

        String phonenumber = tags.length > 1? tags[1] : "";
		boolean dialAndCall = LocalDataManager.getOneTouchDialEnabled(mContext);
        String uri = Utils.genPhoneUri(phonenumber);
		
		if (phonenumber != "") {
			//start listening for phone call state changes for the remainder of this call (bring back the call grid upon hangup, etc.)
	        mManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	
			//turn on speakerphone
	        turnSpeakerphoneOnOrOff(true);
			
			// One-touch mode places the call directly with ACTION_CALL; otherwise ACTION_DIAL
			// opens the dialer with the number filled in. The listener is registered before this
			// starts, so the OFFHOOK change is seen.
			Intent callintent = new Intent(dialAndCall ? Intent.ACTION_CALL : Intent.ACTION_DIAL);
			callintent.setData(Uri.parse(uri));
			startActivity(callintent);
		}
	}

	/**
	 * Example: a 290x290 button gets a 290-pixel square crop, scaled to 261 (90% of the width).
	 */
	private BitmapDrawable formatButtonImage(Bitmap b, String text, String phoneNumber, GridLayout.LayoutParams itemParams) {
		int minCellDimension = Math.min(itemParams.width, itemParams.height);
		Bitmap temp = cropToAspectRatio(b, minCellDimension, minCellDimension);
		int inset = (int) (itemParams.width * 0.9);
		b = Bitmap.createScaledBitmap(temp, inset, inset, true);
		
 		b = Utils.addTextToImage(b, text, phoneNumber, itemParams);

 		//apply button-styling techniques
 		b = buttonifyImage(b);
 		return new BitmapDrawable(this.getResources(), b);
	}

	/**
	 * The result is slightly larger than the input: a 261-pixel image gets a 276-pixel overlay,
	 * and that sets the output size.
	 */
	private Bitmap buttonifyImage(Bitmap b) {
 		//apply rounded corners
 		Bitmap rounded = getRoundedCornerBitmap(b);
 		//load glass 'button' foreground
		Bitmap overlay = getBitmap(R.drawable.ic_glass_button);
		//scale the overlay slightly larger than the base image
		int newAdjustment = (int) (b.getWidth() * 1.059);
		overlay = Bitmap.createScaledBitmap(overlay, newAdjustment, newAdjustment, true);
 		b = overlayBitmapOnBitmap(overlay, rounded);
 		return b;
	}

	/**
	 * Crops the centered region matching the desired ratio; equal ratios return the input
	 * unchanged. Example: 400x300 cropped to 1:1 gives a 300x300 region starting at x = 50.
	 */
	private Bitmap cropToAspectRatio(Bitmap b, int desiredWidth, int desiredHeight) {
		double desiredRatio = (double) desiredWidth / (double) desiredHeight;
		
		double imageRatio = (double) b.getWidth() / (double) b.getHeight();

		//crop around the center of the image
		if (desiredRatio > imageRatio) {
			int newHeight = (int) ((double) b.getWidth() * (double) desiredHeight / (double) desiredWidth);
			b = Bitmap.createBitmap(b, 0, b.getHeight()/2 - newHeight / 2, b.getWidth(), newHeight);
		} else if (desiredRatio < imageRatio) {
			int newWidth = (int) ((double) b.getHeight() * (double) desiredWidth / (double) desiredHeight);
			b = Bitmap.createBitmap(b, b.getWidth()/2 - newWidth / 2, 0, newWidth, b.getHeight());
		}
		
		return b;
	}	

	private Bitmap getRoundedCornerBitmap(Bitmap bmp) {
		// The radius is width / 6.5, so a 261-pixel image gets 40-pixel corners.
		return getRoundedCornerBitmap(bmp, (int) (bmp.getWidth() / 6.5));
	}
	
	private Bitmap getRoundedCornerBitmap(Bitmap bmp, int radius) {
		Bitmap output = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, radius, radius, paint);
		// SRC_IN keeps the image only where the rounded rectangle was painted, leaving the corners
		// transparent. The paint color serves only to mark coverage.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bmp, rect, rect, paint);
		return output;
	}
	
	/**
	 * The output is a square at the overlay's width, so a taller base image is cut off at the
	 * bottom. A 276-pixel overlay places the base at (3, 3).
	 */
	private Bitmap overlayBitmapOnBitmap(Bitmap o, Bitmap b) {
		//the result is square, sized to the overlay's width
		final double scalar = o.getWidth();
		
		Bitmap bmOverlay = Bitmap.createBitmap((int) scalar, (int) scalar, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmOverlay);
		//draw the base image slightly offset, then the overlay on top of it
		canvas.drawBitmap(b, (int) (0.0109 * scalar), (int) (0.0110 * scalar), null);
		canvas.drawBitmap(o, new Matrix(), null);
		return bmOverlay;
	}
	
	private int getCellCount() {
		return LocalDataManager.getSelectedContactsCount(mContext);
	}

	private static ArrayList<User> getSelectedBuddies() {
		return LocalDataManager.getSelectedContacts(mContext);
	}

	private static Bitmap getBitmap(int resourceId) {
		return BitmapFactory.decodeResource(mContext.getResources(), resourceId);
	}
	
	/**
	 * Does nothing, in either direction, while the speakerphone setting is off. Called both from
	 * placePhonecall and from the call listener.
	 */
	public static void turnSpeakerphoneOnOrOff(boolean on) {
		final AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

		if (LocalDataManager.getSpeakerphoneEnabled(mContext)) {
			audioManager.setSpeakerphoneOn(on);
		}
	}

	public static boolean turnSpeakerphoneOnOrOff2(boolean on) {
		if (LocalDataManager.getSpeakerphoneEnabled(mContext)) {
			final AudioManager audioManager = mContext.getSystemService(AudioManager.class);
			try {
			    //look for the built-in speaker among the output devices
			    AudioDeviceInfo[] outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
			    for (AudioDeviceInfo output : outputs) {
			        if (output.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
			        	break;
			        }
			    }    
			} catch (IllegalArgumentException e) {
			}
		}
		
		return false;
	}
}
