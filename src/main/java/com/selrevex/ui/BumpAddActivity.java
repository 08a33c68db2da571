/*
 * Runs a 30-second bump-to-add session. Accelerometer readings go to isBumpEvent, which flags a
 * sudden jump in motion. Each bump records the time and last known location, then a background
 * thread posts it with WebService.submitBump, adds every returned user to the local contacts and
 * shows their names. All state is static and shared by the fragment, timer, sensor callback and
 * worker thread. onCreate must set the sensor manager and profile before the fragment's view
 * starts the session, and leaving the screen in onPause cancels everything and finishes the
 * activity.
 */
package com.selrevex.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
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
import java.util.Timer;
import java.util.TimerTask;

public class BumpAddActivity extends Activity implements SensorEventListener {
	
	/**
	 * Motion size of the latest reading and of the one before it, in ten-thousandths of
	 * accelerometer units.
	 */
	private static long delta; 
	private static long prevDelta; 
	private static double prevX, prevY, prevZ;
	/**
	 * A false value means the next reading only sets the baseline x, y and z.
	 */
	private static boolean mGotFirstReading = true;
	public static View mBumpAddView;
	private static TextView mCountdownTextView;
	private static TextView mAddedUsersTextView;
	private static TextView mStatusLine;
	private static Button mCancelButton;
	private static TextView mBumpToAddTextView;
	private static CustomProgressDialog mProgress;
	
	/**
	 * Set by onPause or the progress dialog's cancel action; stops a finished request from adding
	 * users or resuming sensing.
	 */
	private static boolean mAddBuddyCanceled;

	private static User mMyProfile;
	private static double mLat;
	private static double mLon;
	private static long mBumpTime;
	private static boolean mStarted;
	private static SensorEventListener mListener;
	private static SensorManager sensorManager;
	private static MediaPlayer mMediaPlayer;
	
	private static Context mContext;
	private static Activity mActivity;
	private static CountDownTimer mCountDownTimer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bump_add);
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
		mContext = getApplicationContext();
		mActivity = this;
		mListener = this;
		mProgress = new CustomProgressDialog(mActivity);
		mMyProfile = LocalDataManager.getOwner(mContext);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.bump_add, menu);
		return true;
	}
	

	/**
	 * Stops sensing and the countdown, then closes the screen.
	 */
	public static void onCancelButtonClick(View v) {
		enableBumpHandling(false);
		if (mCountDownTimer != null)
			mCountDownTimer.cancel();
		mActivity.finish();
	}	
	
	public static void enableBumpHandling(boolean on) {

		if (on) {
			runCountDownTimer(true);
		} else {
			runCountDownTimer(false);
		}
	}
	public static void runCountDownTimer(boolean on) {

		if (on) {
			if (mCountDownTimer != null)
				mCountDownTimer.cancel();
			// Counts down 30,050 ms with a tick each second; onTick rounds to the nearest second,
			// so 29,480 ms left shows (29480+500)/1000 = 29. When time runs out, sensing stops and
			// the activity finishes.
			mCountDownTimer = new CountDownTimer(30050, 1000) {
	
				public void onTick(long msTimeLeft) {
					mCountdownTextView.setText(""+((msTimeLeft + 500)/1000));					
				}
	
				public void onFinish() {
					enableBumpSensing(false);
					mActivity.finish();
				}
			}.start();
			enableBumpSensing(true);
		} else {
			enableBumpSensing(false);
			// This branch assumes a timer was already created by an earlier start.
			mCountDownTimer.cancel();
			mCountdownTextView.setText("");
		}
	}

	/**
	 * Rounds to whole seconds and pads them to two digits. For example, 75,400 ms gives 75 s,
	 * shown as "1:15", and 65,000 ms shows as "1:05".
	 */
	private static String formatMinutesSeconds(long msTimeLeft) {
		long seconds = (msTimeLeft + 500)/1000;
		return String.valueOf(seconds / 60) + ":" + (seconds % 60 > 9 ? "" : "0") + String.valueOf(seconds % 60);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	private static void playSound(int id) {
		if (mMediaPlayer != null) {
			// The previous player is released first, so only one MediaPlayer is held at a time.
			mMediaPlayer.release();
		}
		
		mMediaPlayer = MediaPlayer.create(mContext, id);
		
		mMediaPlayer.start();
	}

	public static void enableBumpSensing(boolean set) {
		if (set) {
			// Resetting this makes the first new reading a baseline, so the jump in values when
			// sensing restarts is not taken for a bump.
			mGotFirstReading = false;
			mStarted = true;
			Sensor accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			sensorManager.registerListener(mListener, accel, SensorManager.SENSOR_DELAY_GAME);
		
		} else {
			mStarted = false;
			sensorManager.unregisterListener(mListener);
		}	
	}
	@Override 
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mAddBuddyCanceled = true;
		mProgress.dismiss();
		runCountDownTimer(false);
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mActivity.finish();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
	    // Readings that arrive after sensing is switched off are ignored.
	    if (mStarted) {
			double x = event.values[0];
			double y = event.values[1];
			double z = event.values[2];
			boolean isBump = isBumpEvent(x, y, z, this.getApplicationContext());
			if (isBump) {
				onBumpEvent();
			}
	    }
	}

	private boolean isBumpEvent(double x, double y, double z, Context context) {
		
		boolean isBumpEvent;
		// don't trigger on first accelerometer reading
		if (!mGotFirstReading) {
			mGotFirstReading = true;
			isBumpEvent = false;
		} else {
			// Sums the absolute change on all three axes and scales it by 10,000. A bump is a rise
			// of over 30,000 from the previous change, that is, more than 3.0 units. For example,
			// a change of 4.0 after one of 0.5 gives 40000 - 5000 = 35000, which counts as a bump.
			delta = Math.round(((Math.abs(x - prevX) + Math.abs(y - prevY) + Math.abs(z - prevZ))*10000));
			isBumpEvent = (delta - prevDelta) > 30000;
		}

		prevX = x;
		prevY = y;
		prevZ = z;
		prevDelta = delta;
	    
	    return isBumpEvent;
	}

	private void onBumpEvent() {
		// The time is taken before the sound and location steps, so it stays close to the moment
		// the bump was sensed.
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

		mAddedUsersTextView 
			.setText("");
		
		// The flag is cleared for this request; the dialog's cancel action sets it again.
		mAddBuddyCanceled = false;
		mProgress.show(R.string.finding_buddies, false, cancelAddBuddy(), null);

		new Thread() {
			@Override
			public void run() {
				// The network call runs off the UI thread; the text views are then updated through
				// runOnUiThread, since views may only be changed on that thread.
				final String result = submitBumpEvent();

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// An empty result means no users were added, including when the request
						// was canceled.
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
		}.start();
	}

	public Runnable cancelAddBuddy() {
		return new Runnable() {
			public void run() {
				mAddBuddyCanceled = true;
			}
		};
	}

	private String submitBumpEvent() {
		
		// Try to fast-track it and not send while first request is still running.
		enableBumpSensing(false);

		Bump bump = new Bump(null, mMyProfile.getUserId(), mLat, mLon, mBumpTime);
		Log.i("Bump", bump.getId() + "  " + bump.getOwnerId() + "  " + bump.getLat() + "  " + bump.getLon() + "  " + bump.getTime());
		String response = WebService.submitBump(bump);

		Log.i("Response", String.valueOf(response));
		
		String retval = "";
		// After cancellation the response is ignored: no users are added, no sound plays and
		// sensing is not rescheduled.
		if (!mAddBuddyCanceled) {
			ArrayList<User> users = User.parseUsersFromJson(response);
			if (users.size() == 0) {
				 Utils.playSound(mContext, R.raw.descending_slidewhistle);
			} else {
			    Utils.playSound(mContext, R.raw.desk_bell);
			    String names = "";
			    for (User user : users) {
			    	LocalDataManager.addOrUpdateContactByPhoneMatch(mContext, user);
			    	// Joins the names with commas; two users named X and Y give "2 buddies added:
			    	// X, Y".
			    	if (!names.equals(""))
				    	names += ", ";
			    	names += user.getName();
			    }
			    retval = Integer.toString(users.size()) + " buddies added: " + names;
			}
			
			// Sensing resumes 700 ms later with a fresh baseline reading, unless the session has
			// ended by then; onPause marks it canceled.
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					if (!mAddBuddyCanceled)
						enableBumpSensing(true);
				}}, 700);
		}

		return retval;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) { }

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

		public PlaceholderFragment() { }

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) { 
			
			// Building the view stores the static text views and starts the session, so the
			// countdown and sensing start once this fragment's view exists.
			mBumpAddView = inflater.inflate(R.layout.fragment_bump_add, container,
					false);			
			mBumpToAddTextView = (TextView) mBumpAddView.findViewById(R.id.ready_to_bump);	
			mCountdownTextView = (TextView) mBumpAddView.findViewById(R.id.countdown_digit);
			mAddedUsersTextView = (TextView) mBumpAddView.findViewById(R.id.added_users);
			mStatusLine = (TextView) mBumpAddView.findViewById(R.id.status_line);
			mCancelButton = (Button) mBumpAddView.findViewById(R.id.button_cancel);
			
			enableBumpHandling(true);
			return mBumpAddView;
		}
	}

}
