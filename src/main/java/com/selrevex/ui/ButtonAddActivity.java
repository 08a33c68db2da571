/*
 * Runs a timed screen for adding buddies with a button tap. A countdown of about five minutes
 * closes the activity when it ends, and each tap sends the tap time, the owner's id and the last
 * known position to a web service. All state lives in static fields: the fragment's onCreateView
 * fills the view references that the timer ticks, the status line and the result handler use
 * later. A tap records time and position, then a background thread submits the bump, adds each
 * returned user as a contact and posts a summary back to the UI thread. Leaving the screen flags
 * any search as canceled, stops the timer and sound, and finishes the activity.
 */
package com.selrevex.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selrevex.util.Bump;
import com.selrevex.util.CustomProgressDialog;
import com.selrevex.util.LocalDataManager;
import com.selrevex.util.LocationService;
import com.selrevex.util.User;
import com.selrevex.util.Utils;
import com.selrevex.util.WebService;

import java.util.ArrayList;

public class ButtonAddActivity extends Activity {

	/**
	 * Gates the latitude/longitude status line; while false, setStatusLineWithLatLon writes
	 * nothing.
	 */
	public static boolean mShowLatLong = false;
	private static Button mCancelButton;
	private static MediaPlayer mMediaPlayer;
	private static CountDownTimer mCountDownTimer;
	private static Context mContext;
	private static User mMyProfile;
	private static Activity mActivity;
	private static CustomProgressDialog mProgress;
	private static View mReadyToTapTextView;
	private static Button mTapHereButton;
	private static TextView mAddedUsersTextView;
	private static TextView mStatusLine;
	private static double mLon;
	private static double mLat;
	private static long mBumpTime;
	private static TextView mCountdownTextView;
	/**
	 * Set by the progress dialog's cancel action and by onPause. submitBumpEvent reads it only
	 * after the web call returns, so a cancel skips the result handling but not the request
	 * itself.
	 */
	private static boolean mAddBuddyCanceled;
	private static View mButtonAddView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tap_add);
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
		mContext = getApplicationContext();
		mActivity = this;
		mProgress = new CustomProgressDialog(this);
		mMyProfile = LocalDataManager.getOwner(mContext);
		runCountDownTimer(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.bump_add, menu);
		return true;
	}

	/**
	 * Writes the position, the accuracy in whole metres and the first three letters of the
	 * provider name. With no fix yet, it leaves the line unchanged.
	 */
	private static void setStatusLineWithLatLon() {
		if (mShowLatLong) {
			Location l = LocationService.getCurrentLocation();
			if (l != null) {
				mStatusLine.setTextSize(11);
				mStatusLine.setText("Lat: " + l.getLatitude() + " Long: "
						+ l.getLongitude() + " +-" + (int) l.getAccuracy()
						+ "m " + l.getProvider().substring(0, 3)); // short
																	// provider
																	// name, i.e.
																	// gps,
																	// net,
																	// etc
			}
		}
	}

	public static void onCancelButtonClick(View v) {
		mActivity.finish();
	}

	/**
	 * Passing true replaces any running timer, so only one counts down. Passing false cancels the
	 * current timer, which must already exist by then.
	 */
	public static void runCountDownTimer(boolean run) {
		if (run == true) {
			if (mCountDownTimer != null)
				mCountDownTimer.cancel();
			// About five minutes in total, ticking once a second; when it runs out, the activity
			// closes.
			mCountDownTimer = new CountDownTimer(300050, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {
					String m = formatMinutesSeconds(millisUntilFinished);
					mCountdownTextView.setText(m);
					// The status line is redrawn only after LocationService reports an update.
					if (LocationService.isUpdated()) {
						setStatusLineWithLatLon();
					}
				}

				@Override
				public void onFinish() {
					mActivity.finish();
				}
			}.start();
		} else
			mCountDownTimer.cancel();
	}

	/**
	 * Rounds to the nearest second by adding 500 before dividing, then splits into minutes and
	 * zero-padded seconds. For example, 65,600 ms becomes 66,100, i.e. 66 s, shown as 1:06.
	 */
	private static String formatMinutesSeconds(long ms) {
		ms += 500;
		long min, sec;
		ms = ms / 1000;
		min = ms / 60;
		sec = ms % 60;
		return String.valueOf(min) + ":" + ((sec > 9) ? "" : "0")
				+ String.valueOf(sec);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Releases the previous player first, so at most one MediaPlayer is held.
	 */
	private static void playSound(int sound) {
		if (mMediaPlayer != null)
			mMediaPlayer.release();
		mMediaPlayer = MediaPlayer.create(mContext, sound);
		mMediaPlayer.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Marks any running search as canceled, so its background thread skips parsing, sounds and
		// contact updates.
		mAddBuddyCanceled = true;
		mProgress.dismiss();
		runCountDownTimer(false);
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mActivity.finish();
	}

	/** A placeholder fragment containing a simple view. */
	public static class PlaceholderFragment extends Fragment {

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			// Each view is stored in the activity's static fields, where the timer, the status
			// line and the result handler read it.
			mButtonAddView = inflater.inflate(R.layout.fragment_button_add,
					container, false);
			mReadyToTapTextView = (TextView) mButtonAddView
					.findViewById(R.id.ready_to_tap);
			mTapHereButton = (Button) mButtonAddView
					.findViewById(R.id.button_tap_here);
			mAddedUsersTextView = (TextView) mButtonAddView
					.findViewById(R.id.added_users);
			mCountdownTextView = (TextView) mButtonAddView
					.findViewById(R.id.timeout_readout);
			mStatusLine = (TextView) mButtonAddView
					.findViewById(R.id.status_line);
			mCancelButton = (Button) mButtonAddView
					.findViewById(R.id.button_cancel);
			setStatusLineWithLatLon();
			return mButtonAddView;
		}
	}

	/**
	 * Time and position are captured before the request, so the bump describes the moment of the
	 * tap.
	 */
	public void onAddButtonClick(View v) {
		setBumpTime();
		playSound(R.raw.silencer);
		setLatLon();
		submitBumpEventWithProgressDialog();
	}

	private static void setBumpTime() {
		mBumpTime = System.currentTimeMillis();
	}

	private static void setLatLon() {
		// Before the first fix there is no location, and the last place stays.
		Location location = LocationService.getCurrentLocation();
		if (location != null) {
			mLat = location.getLatitude();
			mLon = location.getLongitude();
		}
	}

	private void submitBumpEventWithProgressDialog() {
		mAddedUsersTextView.setText("");
		mAddBuddyCanceled = false;
		// The dialog's cancel action only sets the canceled flag; the background request keeps
		// running.
		mProgress.show(R.string.finding_buddies, false, cancelAddBuddy(), null);
		Thread thread = new Thread() {

			@Override
			public void run() {
				// The network call runs off the UI thread, and the views are touched only through
				// runOnUiThread.
				final String result = submitBumpEvent();

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// An empty result stands for either no users found or a canceled search;
						// both are shown in red as "No one found".
						if (!result.equals("")) {
							mAddedUsersTextView.setTextColor(Color.BLACK);
							mAddedUsersTextView.setText(result);
						} else {
							mAddedUsersTextView.setTextColor(Color.RED);
							mAddedUsersTextView.setText("No one found");
						}
						mProgress.dismiss();
					}
				});
			}
		};
		thread.start();
	}

	public Runnable cancelAddBuddy() {
		return new Runnable() {

			@Override
			public void run() {
				mAddBuddyCanceled = true;
			}
		};
	}

	private static String submitBumpEvent() {
		String result = "";
		Bump bump = new Bump(null, mMyProfile.getUserId(), mLat, mLon,
				mBumpTime);
		Log.i("Bump", bump.getId() + "  " + bump.getOwnerId() + "  "
				+ bump.getLat() + "  " + bump.getLon() + "  "
				+ bump.getTime());
		String response = WebService.submitBump(bump);
		Log.i("Response", String.valueOf(response));
		// Parsing, sounds and contact updates happen only if no cancel arrived while the request
		// was out.
		if (!mAddBuddyCanceled) {
			ArrayList<User> userList = User.parseUsersFromJson(response);
			if (userList.size() == 0) {
				Utils.playSound(mContext, R.raw.descending_slidewhistle);
			} else {
				Utils.playSound(mContext, R.raw.desk_bell);
				String names = "";
				// Each user is saved as a contact and appended to a comma-separated list, so users
				// X and Y give "2 buddies added: X, Y".
				for (User u : userList) {
					LocalDataManager.addOrUpdateContactByPhoneMatch(mContext, u);
					if (!names.equals(""))
						names += ", ";
					names += u.getName();
				}
				result = Integer.toString(userList.size()) + " buddies added: "
						+ names;
				// A successful add closes the screen right after the summary is built.
				mActivity.finish();
			}
		}
		return result;
	}

}
