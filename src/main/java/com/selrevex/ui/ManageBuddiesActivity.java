/*
 * Shows the stored buddy list and lets the user add buddies (form, phone contacts, tap or bump),
 * delete them, and switch settings such as one-touch dial, speakerphone, dark theme and password
 * from the options menu. Most state lives in static fields filled in onCreate and
 * onCreateOptionsMenu, so the public static helpers only work once both have run. The list is
 * reread from LocalDataManager on create and resume through a handler message, and is written back
 * in onPause only when the adapter's dataIsChanged flag is set. Tap and bump adding pass a
 * location permission check, a network check, an upload consent dialog and, when WebService is
 * stale, a background refresh behind a progress dialog before the chosen activity starts.
 */
package com.selrevex.ui;

import android.Manifest;
import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selrevex.util.AccountUtils;
import com.selrevex.util.ContactsManager;
import com.selrevex.util.CustomProgressDialog;
import com.selrevex.util.LocalDataManager;
import com.selrevex.util.LocationService;
import com.selrevex.util.User;
import com.selrevex.util.Utils;
import com.selrevex.util.WebService;

import java.util.ArrayList;

public class ManageBuddiesActivity extends ListActivity
{
	/**
	 * Exists only while a buddy-service refresh is running; the worker thread nulls it on the UI
	 * thread when it ends, so a second request in the meantime re-shows this dialog instead of
	 * starting another refresh.
	 */
	private static CustomProgressDialog mProgress;

	private static ListView mBuddiesList;
	protected static final int RUN_REGISTRATION_TIMER = 699;
	/**
	 * Message code that loadBuddies reacts to; any other message is ignored.
	 */
	private static final int LOAD_BUDDIES = 1;
	private static final int SAVE_BUDDIES = 2;
	/**
	 * Backing list of the adapter; each reload replaces the reference rather than editing it, and
	 * onPause saves whichever list is current.
	 */
	private static ArrayList<User> m_Buddies = new ArrayList<User>();
	private static BuddyListAdapter mAdapter;
	/**
	 * These menu references are null until onCreateOptionsMenu has run, and the static helpers
	 * that set titles or visibility rely on them.
	 */
	private static Menu mManageBuddiesOptionsMenu;
	private static MenuItem mCallScreenActionMenuItem;
	private static MenuItem mDeleteBuddiesActionMenuItem;
	private static MenuItem mExportBuddiesActionMenuItem;
	private static MenuItem mAddFromContactsActionMenuItem;
	private static MenuItem mOneTouchDialMenuItem;
	private static MenuItem mSpeakerphoneMenuItem;
	private static MenuItem mDarkThemeMenuItem;
	private static TextView mHintMessageView;
	/**
	 * Application context used for resources and every LocalDataManager call; dialogs use
	 * mActivity instead.
	 */
	private static Context mContext;
	public static Activity mActivity;
	private Runnable viewBuddies;
	/**
	 * Buffer shared with the text entry dialog: SetUpNewPassword seeds it, the dialog edits it,
	 * and runSavePassword reads it back.
	 */
	private static StringBuilder password;
	/**
	 * Which add activity to launch after the permission, network and consent checks; set before
	 * the permission request so the asynchronous grant still knows the target, and reset to null
	 * when the progress dialog is cancelled.
	 */
	private static Class<?> mActivityToStart = null;

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_manage_buddies);
		mBuddiesList = getListView();
		mHintMessageView = (TextView) findViewById(R.id.hint_message);
		mBuddiesList.setVerticalScrollBarEnabled(false);
		mContext = getApplicationContext();
		mActivity = this;
		// The adapter is first built over whatever the static list already holds, so rows appear
		// at once; the load started next swaps in a fresh list and adapter.
		mAdapter = new BuddyListAdapter(ManageBuddiesActivity.this, R.layout.buddy_list_item, m_Buddies);
		setListAdapter(mAdapter);
		spawnLoadBuddiesThread();
		handleHintMessages();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Converts density-independent pixels to pixels for this display, e.g. 65 dp at density 2.0
	 * gives 130 px.
	 */
	private static float getPixels (int dimension)
	{
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dimension, metrics);
	}

	/**
	 * Picks one hint from the buddy and selection counts: no buddies shows the no-buddies hint,
	 * one to three buddies shows the none-selected hint if none is checked or else the
	 * go-to-call-screen hint until the user has used it, and four or more shows nothing.
	 * Separately it shows the check-buddies popup once, only after the call screen hint was shown
	 * and with at least three buddies.
	 */
	public static void handleHintMessages ()
	{
		if (LocalDataManager.getContactsCount(mContext) == 0)
		{
			mHintMessageView.setText(R.string.no_buddies_hint);
			// Clearing the flag makes the go-to-call-screen hint show again once buddies are
			// selected later.
			LocalDataManager.setGoToCallScreenHintTriedByUser(false, mContext);
		}
		else	if (LocalDataManager.getContactsCount(mContext) < 4)
		{
			if (LocalDataManager.getSelectedContactsCount(mContext) == 0)
			{
				mHintMessageView.setText(R.string.none_selected_hint);
				LocalDataManager.setGoToCallScreenHintTriedByUser(false, mContext);
			}
			else
			{
				if (! LocalDataManager.wasGoToCallScreenHintTriedByUser(mContext))
				{
					mHintMessageView.setText(R.string.go_to_call_screen_hint);
				}
				else
				{
					mHintMessageView.setText("");
				}
			}
		}
		else
		{
			mHintMessageView.setText("");
		}

		if (! LocalDataManager.getCheckBuddiesHintShown(mContext))
		{
			if (LocalDataManager.getCallScreenHintShown(mContext))
			{
				if (LocalDataManager.getContactsCount(mContext) >= 3)
				{
					Utils.showPopupDialog(mActivity, R.string.hint_title, R.string.check_buddies_hint);
					LocalDataManager.setCheckBuddiesHintShown(true, mContext);
				}
			}
		}

		// Asks for the menu to be rebuilt so item visibility and titles follow the new counts.
		mActivity.invalidateOptionsMenu();
	}

	/**
	 * The new thread only posts LOAD_BUDDIES; the handler belongs to the thread that created it,
	 * the activity's main thread, so the read and the adapter swap happen there.
	 */
	private void spawnLoadBuddiesThread ()
	{
		viewBuddies = new Runnable ()
		{
			@Override
			public void run ()
			{
				loadBuddies.sendEmptyMessage(LOAD_BUDDIES);
			}
		};
		Thread thread =  new Thread(null, viewBuddies, "LoadBuddies");
		thread.start();
	}

	/**
	 * Rereads all contacts and installs a new adapter over them, replacing both static references.
	 */
	private Handler loadBuddies = new Handler ()
	{
		@Override
		public void handleMessage (Message msg)
		{
			if (msg.what == LOAD_BUDDIES)
			{
				m_Buddies = LocalDataManager.getContacts(mContext);
				mAdapter = new BuddyListAdapter(ManageBuddiesActivity.this, R.layout.buddy_list_item, m_Buddies);
				setListAdapter(mAdapter);
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		getMenuInflater().inflate(R.menu.manage_buddies, menu);
		mManageBuddiesOptionsMenu = menu;
		mCallScreenActionMenuItem = menu.findItem(R.id.action_go_to_call_screen);
		mDeleteBuddiesActionMenuItem = mManageBuddiesOptionsMenu.findItem(R.id.action_delete_buddies);
		mExportBuddiesActionMenuItem = mManageBuddiesOptionsMenu.findItem(R.id.action_add_a_buddy_to_contacts);
		mAddFromContactsActionMenuItem = mManageBuddiesOptionsMenu.findItem(R.id.action_add_from_contacts);
		mOneTouchDialMenuItem = mManageBuddiesOptionsMenu.findItem(R.id.action_enable_one_touch_dial);
		mSpeakerphoneMenuItem = mManageBuddiesOptionsMenu.findItem(R.id.action_enable_speakerphone);
		mDarkThemeMenuItem = mManageBuddiesOptionsMenu.findItem(R.id.action_enable_dark_theme);
		// Each toggle title receives the negation of its stored setting, so it names the next
		// action: with speakerphone enabled, false is passed and the title becomes the disable
		// text.
		setOneTouchDialMenuTitle(! LocalDataManager.getOneTouchDialEnabled(mContext));
		setSpeakerphoneMenuTitle(! LocalDataManager.getSpeakerphoneEnabled(mContext));
		setDarkThemeMenuTitle(! LocalDataManager.getDarkThemeEnabled(mContext));
		setUpNavigationButtonVisibility();
		return true;
	}

	/**
	 * The call screen item needs at least one selected buddy; delete and export need at least one
	 * buddy of any kind.
	 */
	public static void setUpNavigationButtonVisibility ()
	{
		boolean visible = LocalDataManager.getSelectedContactsCount(mContext) > 0;
		enableCallScreenButton(visible);
		visible = LocalDataManager.getContactsCount(mContext) > 0;
		enableDeleteExportBuddiesMenuItems(visible);
	}

	public static void enableCallScreenButton (boolean visible)
	{
		mCallScreenActionMenuItem.setVisible(visible);
		// Refreshing hints here also invalidates the menu.
		handleHintMessages();
	}

	public static void enableDeleteExportBuddiesMenuItems (boolean visible)
	{
		mDeleteBuddiesActionMenuItem.setVisible(visible);
		mExportBuddiesActionMenuItem.setVisible(visible);
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String permissions[], final int[] grantResults)
	{
		// Request codes match those given to havePermission.
		switch (requestCode)
		{
			case AccountUtils.ACCESS_REQUEST_READ_CONTACTS_ADD_BUDDY:
				{
					// Each request asks for a single permission, so only the first result is
					// checked; an empty array, as when the request is interrupted, counts as
					// denied.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						addBuddyFromContacts();
					}
					else
					{
						Utils.showPopupDialog(mActivity, R.string.title_access_denied, R.string.access_to_contacts_requires_permission);
					}
					break;
				}
			case AccountUtils.ACCESS_REQUEST_WRITE_CONTACTS_ADD_CONTACT:
				{                         
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						// A granted write permission resumes the export that was waiting for it.
						ContactsManager.exportToContacts();
					}
					else
					{
						Utils.showPopupDialog(mActivity, R.string.title_access_denied, R.string.access_to_contacts_requires_permission);
					}
					break;
				}
			case AccountUtils.ACCESS_REQUEST_FINE_LOCATION_START_BUMP:
				{                         
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						// Tap and bump share this request code; mActivityToStart, set before the
						// request, decides which one goes on.
						verifyUploadPermissionAndStartBumpOrButtonAddActivity();
					}
					else
					{
						Utils.showPopupDialog(mActivity, R.string.title_access_denied, R.string.access_to_location_requires_permission);
					}
					break;
				}
		}
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home :
			// The home button follows the same path as back.
			handleBranching();
			return true;
			case R.id.action_add_using_form :
			addNewBuddy();
			return true;
			case R.id.action_tap_add :
			addBuddyByButton();
			return true;
			case R.id.action_bump_add :
			addBuddyByBump();
			return true;
			case R.id.action_add_from_contacts :
			addBuddyFromContactsWithPermissionCheck();
			return true;
			case R.id.action_add_a_buddy_to_contacts :
			// This item and the delete item only explain that the action is done by long-pressing
			// a buddy row.
			Utils.showPopupDialogNoTitle(mActivity, R.string.long_press_buddy_to_add_to_contacts, true);
			return true;
			case R.id.action_delete_buddy :
			Utils.showPopupDialogNoTitle(mActivity, R.string.long_press_buddy_to_delete, true);
			return true;
			case R.id.action_delete_all_buddies :
			// Deletion runs only if the user confirms; the runnable is handed to the confirmation
			// dialog.
			Utils.confirmAction(mActivity, R.string.action_confirm_delete, R.string.delete_all_buddies, R.string.action_delete, runDeleteAllBuddies());
			return true;
			case R.id.action_go_to_call_screen :
			goToCallScreen();
			return true;
			case R.id.action_my_profile_setup :
			goToMyProfile();
			return true;
			case R.id.action_privacy_policy :
			showPrivacyPolicy();
			return true;
			case R.id.action_about :
			showAboutDialog();
			return true;
			case R.id.action_enable_one_touch_dial :
			// The direction is read from the current title: if it still shows the enable text, the
			// setting is turned on, otherwise off. This works because onCreateOptionsMenu and the
			// enable methods keep the title opposite to the stored value.
			if (item.getTitle().equals(getString(R.string.action_enable_one_touch_dial)))
			{
				enableOneTouchCalling(true);
			}
			else
			{
				enableOneTouchCalling(false);
			}
			return true;
			case R.id.action_enable_speakerphone :
			if (item.getTitle().equals(getString(R.string.action_enable_speakerphone)))
			{
				enableSpeakerphone(true);
			}
			else
			{
				enableSpeakerphone(false);
			}
			return true;
			case R.id.action_enable_dark_theme :
			if (item.getTitle().equals(getString(R.string.action_enable_dark_theme)))
			{
				enableDarkTheme(true);
			}
			else
			{
				enableDarkTheme(false);
			}
			return true;
			case R.id.action_send_play_store_url :
			ShareCallBuddyInstallUrl();
			return true;
			case R.id.action_get_latest_version :
			DownloadLatestCallBuddy();
			return true;
			case R.id.action_show_qr_code :
			ShowDownloadQRCodeForOtherPhone();
			return true;
			case R.id.action_set_up_password :
			SetUpNewPassword();
			return true;
			default :
			return super.onOptionsItemSelected(item);
		}
	}

	public Runnable runDeleteAllBuddies ()
	{
		return new Runnable ()
		{
			public void run ()
			{
				deleteAllBuddies();
			}
		};
	}

	/**
	 * Clears storage, reloads the now-empty list, hides the call screen, delete and export items,
	 * refreshes the hints, and schedules a scrollbar check after the next layout.
	 */
	private void deleteAllBuddies ()
	{
		LocalDataManager.deleteAllContacts(mContext);
		spawnLoadBuddiesThread();
		enableCallScreenButton(false);
		enableDeleteExportBuddiesMenuItems(false);
		handleHintMessages();
		triggerUpdateScrollBarVisibility();
	}

	private void DownloadLatestCallBuddy ()
	{
		Intent openWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.play_store_install_url)));   
		startActivity(openWeb);
	}

	private void ShowDownloadQRCodeForOtherPhone ()
	{
		Utils.showPopupDialog(mActivity, R.string.on_the_other_phone, R.string.shoot_this_with_the_camera, R.drawable.play_store_qr_code, R.string.or_browse_to_url);
	}

	private void SetUpNewPassword ()
	{
		// Seeds the buffer with the stored password so the dialog opens showing it;
		// runSavePassword is passed as the dialog's action.
		password = new StringBuilder(LocalDataManager.getPassword(mContext));
		String message1 = mActivity.getString(R.string.set_up_password_text1);
		String message2 = mActivity.getString(R.string.set_up_password_text2);
		Utils.showTextEntryDialog(mActivity, R.string.set_up_password_title, message1, password, message2, false, false, true, R.string.button_cancel, true, 0, runSavePassword(), null, 0);
	}

	public static Runnable runSavePassword ()
	{
		return new Runnable ()
		{
			public void run ()
			{
				if (password != null)
				{
					String s = password.toString().trim();
					// Text that reads "null" after trimming is stored as an empty password.
					if (s.equals("null")) s = "";
					LocalDataManager.setPassword(s, mContext);
				}
			}
		};
	}

	/**
	 * Sends a plain-text message with the install address formatted into it and lets the user pick
	 * the target app from a chooser.
	 */
	private void ShareCallBuddyInstallUrl ()
	{
		Intent intent = new Intent();        
		intent.setAction(Intent.ACTION_SEND);        
		String playStoreInstallURL = mActivity.getString(R.string.play_store_install_url);
		intent.putExtra(Intent.EXTRA_TEXT, String.format(mActivity.getString(R.string.get_call_buddy_here), playStoreInstallURL));
		intent.putExtra(Intent.EXTRA_SUBJECT, mActivity.getString(R.string.app_name));        
		intent.setType("text/plain");        
		startActivity(Intent.createChooser(intent, "Call Buddy"));       
	}

	private void showPrivacyPolicy ()
	{
		Intent intent = new Intent(ManageBuddiesActivity.this, ShowWebViewPageActivity.class);
		startActivity(intent);
	}

	private void showAboutDialog ()
	{
		Utils.showAboutDialog(mActivity, R.string.action_about, R.drawable.ic_callbuddy, R.string.call_buddy, "version 1.0.9", R.string.comments_to);
	}

	/**
	 * True selects the enable text, false the disable text; the title always names the action the
	 * item will perform next.
	 */
	private static void setOneTouchDialMenuTitle (boolean enable)
	{

		int textId = enable ? R.string.action_enable_one_touch_dial : R.string.action_disable_one_touch_dial;
		String text = mContext.getString(textId);
		mOneTouchDialMenuItem.setTitle(text);
	}

	private static void setSpeakerphoneMenuTitle (boolean enable)
	{

		int textId = enable ? R.string.action_enable_speakerphone : R.string.action_disable_speakerphone;
		String text = mContext.getString(textId);
		mSpeakerphoneMenuItem.setTitle(text);
	}

	private static void setDarkThemeMenuTitle (boolean enable)
	{

		int textId = enable ? R.string.action_enable_dark_theme : R.string.action_disable_dark_theme;
		String text = mContext.getString(textId);
		mDarkThemeMenuItem.setTitle(text);
	}

	/**
	 * Flips the title to the opposite action, confirms with a toast, then stores the new value.
	 */
	private static void enableOneTouchCalling (boolean enable)
	{
		setOneTouchDialMenuTitle(! enable);
		int textId = enable ? R.string.one_touch_enabled : R.string.one_touch_disabled;
		Utils.toast(mContext, textId, false);
		LocalDataManager.setOneTouchDialEnabled(enable, mContext);
	}

	private static void enableSpeakerphone (boolean enable)
	{
		setSpeakerphoneMenuTitle(! enable);
		int textId = enable ? R.string.speakerphone_enabled : R.string.speakerphone_disabled;
		Utils.toast(mContext, textId, false);
		LocalDataManager.setSpeakerphoneEnabled(enable, mContext);
	}

	private static void enableDarkTheme (boolean enable)
	{
		setDarkThemeMenuTitle(! enable);
		int textId = enable ? R.string.dark_theme_enabled : R.string.dark_theme_disabled;
		Utils.toast(mContext, textId, false);
		LocalDataManager.setDarkThemeEnabled(enable, mContext);
	}

	@Override
	public void onBackPressed ()
	{
		handleBranching();
	}

	/**
	 * With no selected buddies there is no call screen to go to, so exit is confirmed instead;
	 * otherwise the call screen path is taken.
	 */
	public void handleBranching ()
	{
		if (LocalDataManager.getSelectedContactsCount(mContext) == 0)
		{
			Utils.confirmExit(mActivity, R.string.exit_call_buddy, 0);
		}
		else
		{
			goToCallScreen();
		}
	}

	@Override
	public void onPause ()
	{
		super.onPause();
		// Writes only when the adapter recorded an edit, then clears the flag so the next pause
		// does not write the same data again.
		if (  mAdapter.dataIsChanged)
		{
			LocalDataManager.setContacts(m_Buddies, mContext);
			mAdapter.dataIsChanged = false;
		}
	}

	@Override
	protected void onResume ()
	{
		// Reloading on every resume picks up buddies saved while another activity was in front.
		spawnLoadBuddiesThread();
		handleHintMessages();
		invalidateOptionsMenu();
		triggerUpdateScrollBarVisibility();
		super.onResume();
	}

	/**
	 * List height is not final before layout, so the check waits for the next layout pass; the
	 * listener removes itself so it fires only once.
	 */
	public static void triggerUpdateScrollBarVisibility ()
	{
		mBuddiesList.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
			{
				@Override
				public void onLayoutChange (View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
				{
					mBuddiesList.removeOnLayoutChangeListener(this);
					updateScrollbarVisibility();
				}
			});
	}

	/**
	 * Shows the fast-scroll thumb only when there are more rows than fit, assuming 65 dp per row.
	 * Example: a 1300 px list at density 2.0 gives 130 px rows and maxRows 10, so 11 buddies show
	 * the thumb and 10 hide it.
	 */
	public static void updateScrollbarVisibility ()
	{
		int listHeight = mBuddiesList.getHeight();
		float rowHeight = getPixels(65);
		float maxRows = (float) listHeight / rowHeight;
		if (mBuddiesList.getCount() > maxRows)
		{
			mBuddiesList.setFastScrollAlwaysVisible(true);
		}
		else
		{
			mBuddiesList.setFastScrollAlwaysVisible(false);
		}
	}

	public void goToMyProfile ()
	{
		startActivity(new Intent(this, MyProfileActivity.class));
	}

	private void goToCallScreen ()
	{
		if (LocalDataManager.getSelectedContactsCount(mContext) > 0)
		{
			// Recording this stops handleHintMessages from offering the go-to-call-screen hint
			// again; finish closes this screen.
			LocalDataManager.setGoToCallScreenHintTriedByUser(true, mContext);
			finish();
		}
		else
		{
			Utils.toastSorry(this, getString(R.string.please_check_one), false);
		}
	}

	private void addBuddyByBump ()
	{
		// Set before the permission check so onRequestPermissionsResult can still start the right
		// activity after an asynchronous grant.
		mActivityToStart = BumpAddActivity.class;
		String[] permissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
		if (AccountUtils.havePermission(mActivity, permissions, AccountUtils.ACCESS_REQUEST_FINE_LOCATION_START_BUMP))
		{
		  verifyUploadPermissionAndStartBumpOrButtonAddActivity();
		}
	}

	private void addBuddyByButton ()
	{
		mActivityToStart = ButtonAddActivity.class;
		String[] permissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
		if (AccountUtils.havePermission(mActivity, permissions, AccountUtils.ACCESS_REQUEST_FINE_LOCATION_START_BUMP))
		{
		  verifyUploadPermissionAndStartBumpOrButtonAddActivity();
		}
	}

	public Runnable cancelAddBuddyActivity ()
	{
		return new Runnable ()
		{
			public void run ()
			{
				mActivityToStart = null;
			}
		};
	}

	/**
	 * haveInternetAccess shows its own popup on failure, so nothing more happens here then.
	 * Without prior upload consent, the start runs only from the confirmation dialog.
	 */
	private void verifyUploadPermissionAndStartBumpOrButtonAddActivity ()
	{
		if (haveInternetAccess())
		{
			if (! LocalDataManager.getUploadMyProfileDataOKed(mContext))
			{
				Utils.confirmAction(mActivity, R.string.action_confirm_upload_my_profile, R.string.ok_to_upload_my_profile, R.string.button_ok, runStartBumpOrButtonAddActivity());
			}
			else
			{
				startBumpOrButtonAddActivity();
			}
		}
	}

	public Runnable runStartBumpOrButtonAddActivity ()
	{
		return new Runnable ()
		{
			public void run ()
			{
				startBumpOrButtonAddActivity();
			}
		};
	}

	private void startBumpOrButtonAddActivity ()
	{
		// The network is checked again because this can run later, from the consent dialog.
		if (haveInternetAccess())
		{
			// Reaching this point counts as consent, so the upload dialog is skipped next time.
			LocalDataManager.setUploadMyProfileDataOKed(true, mContext);
			if (WebService.isStale())
			{
				LocationService.start(mContext);
				// A dialog that already exists means a refresh is running, so it is only shown
				// again.
				if (mProgress != null)
				{
					mProgress.show();
				}
				else
				{
				  mProgress = new CustomProgressDialog(mActivity);
					mProgress.show(R.string.starting_buddy_service, false, cancelAddBuddyActivity(), mActivityToStart);
					new Thread ()
					{
						@Override
						public void run ()
						{
							try
							{
								// Runs off the UI thread; the target activity starts only if the
								// refresh reports success.
								boolean buddyServiceStarted = WebService.refresh(mContext);
								if (buddyServiceStarted)
								{                                        
									// Cancelling the progress dialog sets mActivityToStart to
									// null, which stops the launch here.
									if (mActivityToStart != null)
									{
										Intent intent = new Intent(mActivity, mActivityToStart);
										startActivity(intent);
									}
								}
							}
							catch (Exception e)
							{
								Log.e("Exception 66", e.toString());
							}
							// The dialog is dismissed on the UI thread whether the refresh
							// succeeded, failed or threw.
							runOnUiThread(new Runnable ()
								{
									public void run ()
									{
										mProgress.dismiss();
										mProgress = null;
									}
								});
						}
					}.start();
				}
			}
			else
			{
				Intent intent = new Intent(this, mActivityToStart);
				startActivity(intent);
			}
		}
	}

	/**
	 * Returns true when a network is connected. Otherwise it shows a popup naming the add method
	 * ("Tap Add" for ButtonAddActivity, "Bump Add" for anything else), with its own title and
	 * message when airplane mode is on, and returns false.
	 */
	private boolean haveInternetAccess ()
	{
		if (! isNetworkAvailable())
		{
			boolean isAirplaneModeOn = isAirplaneModeOn(mContext);
			int titleId = R.string.internet_not_available;
			String message;

			String buddyAddMethod;
			if (mActivityToStart == ButtonAddActivity.class)
			{
				buddyAddMethod = "Tap Add";
			}
			else
			{
				buddyAddMethod = "Bump Add";
			}

			if (isAirplaneModeOn)
			{
				titleId = R.string.airplane_mode_is_on;
				message = String.format(getString(R.string.please_turn_off_airplane_mode), buddyAddMethod);
			}
			else
			{
				message = String.format(getString(R.string.internet_access_needed), buddyAddMethod);
			}
			Utils.showPopupDialog(mActivity, titleId, message, true);
			return false;
		}
		else
		{
			return true;
		}
	}

	private boolean isNetworkAvailable ()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// No active network, or one that is not yet connected, counts as unavailable.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	private static boolean isAirplaneModeOn (Context context)
	{

		// A missing setting reads as 0, so airplane mode then counts as off.
		return Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	private void addNewBuddy ()
	{
		Intent intent = new Intent(this, AddNewBuddyActivity.class);
		startActivity(intent);
	}

	private void addBuddyFromContactsWithPermissionCheck ()
	{
		String[] permissions = new String[] { Manifest.permission.READ_CONTACTS };
		// When this returns false the add resumes from onRequestPermissionsResult under the same
		// request code once the user grants access.
		if (AccountUtils.havePermission(mActivity, permissions, AccountUtils.ACCESS_REQUEST_READ_CONTACTS_ADD_BUDDY))
		{
		  addBuddyFromContacts();
		}
	}

	private void addBuddyFromContacts ()
	{
		Intent intent = new Intent(this, AddFromContactsActivity.class);
		startActivity(intent);
	}
}
