/*
 * Static helpers for an Android app: StrictMode setup and SDK version checks, a family of custom
 * dialogs built from layout resources, styled toasts with an optional sound and notification, and
 * bitmap and phone-number helpers. Most dialog overloads fill in defaults and pass them to the
 * thirteen-argument showPopupDialog. That method inflates the layout, hides any view whose content
 * is empty and wires the buttons so that each one dismisses the dialog before running its
 * Runnable. The only mutable static state is the single MediaPlayer reused by playSound and the
 * rotating index that genLetterIcon uses to pick a coloured background.
 */
package com.selrevex.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrevex.ui.AddFromContactsActivity;
import com.selrevex.ui.ContactDetailActivity;
import com.selrevex.ui.MyProfileActivity;
import com.selrevex.ui.R;

import java.util.Random;

/**
 * Holds only static members, and the private constructor stops instantiation.
 */
public class Utils {
	private Utils() {
	}

	/**
	 * Turns on StrictMode detection of every thread and VM check, with violations written to the
	 * log; nothing happens below Gingerbread. On Honeycomb and later the screen also flashes on
	 * thread violations, and more than one live instance of any of the three listed activities is
	 * reported. Both builders are fully configured before they are built and installed.
	 */
	public static void enableStrictMode() {
		if (Utils.hasGingerbread()) {
			StrictMode.ThreadPolicy.Builder threadPolicyBuilder =
					new StrictMode.ThreadPolicy.Builder()
							.detectAll()
							.penaltyLog();
			StrictMode.VmPolicy.Builder vmPolicyBuilder =
					new StrictMode.VmPolicy.Builder()
							.detectAll()
							.penaltyLog();

			if (Utils.hasHoneycomb()) {
				threadPolicyBuilder.penaltyFlashScreen();
				vmPolicyBuilder
						.setClassInstanceLimit(MyProfileActivity.class, 1)
						.setClassInstanceLimit(AddFromContactsActivity.class, 1)
						.setClassInstanceLimit(ContactDetailActivity.class, 1);
			}
			StrictMode.setThreadPolicy(threadPolicyBuilder.build());
			StrictMode.setVmPolicy(vmPolicyBuilder.build());
		}
	}

	/**
	 * Each has* check compares the running SDK level against a platform release code, so it is
	 * true on that release and every later one.
	 */
	public static boolean hasGingerbread() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean hasHoneycombMR1() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}

	public static boolean hasICS() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public static void confirmExit(Activity activity) {
		Utils.confirmExit(activity, 0, 0);
	}

	/**
	 * A textId of 0 hides the message and a titleId of 0 keeps the layout's default title. The
	 * default OK action goes to the home screen through goToActivity, and no cancel callback is
	 * run.
	 */
	public static void confirmExit(Activity activity, int titleId, int textId) {
		Utils.confirmExit(activity, titleId, textId, Utils.goToActivity(activity), null);
	}

	/**
	 * Uses the alert icon and shows the cancel button with its default label. A tap outside
	 * dismisses the dialog without running either Runnable.
	 */
	public static void confirmExit(final Activity activity, int titleId, int textId, Runnable okMethod, Runnable cancelMethod) {
		Utils.showPopupDialog(activity, titleId, textId, true, true, 0, true, 0, okMethod, cancelMethod);
	}


	/**
	 * Builds a Runnable that, when run, sends an ACTION_MAIN intent with CATEGORY_HOME, which
	 * brings up the home screen; the activity itself is not finished here.
	 */
	public static Runnable goToActivity(final Activity activity) {
		return new Runnable() {
			public void run() {
				Intent it = new Intent(Intent.ACTION_MAIN);
				it.addCategory(Intent.CATEGORY_HOME);
				activity.startActivity(it);
			}
		};
	}

	/**
	 * Info icon, left-aligned HTML text and a cancel button with its default label, and a tap
	 * outside dismisses. yesNoButtonId relabels the OK button, and no cancel callback runs.
	 */
	public static void confirmAction(final Activity activity, int titleId, String text, int yesNoButtonId, Runnable okMethod) {
		Utils.showPopupDialog(activity, titleId, text, false, false, true, 0, true, yesNoButtonId, okMethod, null, 0, "");
	}

	/**
	 * Same as the String variant, but textId is resolved first and okTextId labels the OK button.
	 */
	public static void confirmAction(final Activity activity, int titleId, int textId, int okTextId, Runnable okMethod) {
		Utils.showPopupDialog(activity, titleId, textId, false, true, 0, true, okTextId, okMethod, null);
	}

	/**
	 * Shows a message with only the OK button, which does nothing beyond dismissing. A tap outside
	 * does not dismiss, and the dialog is returned so the caller can close it.
	 */
	public static Dialog showIntroDialog(final Activity activity, int titleId, String text) {
		return Utils.showPopupDialog(activity, titleId, text, false, false, false, 0, false, 0, null, null, 0, "");
	}

	/**
	 * The resource text goes into the second, plain-text slot rather than the HTML one, so any
	 * markup in it shows literally. The first text view is hidden, and a tap outside does not
	 * dismiss.
	 */
	public static void showPopupDialog(final Activity activity, int titleId, int textId) {
		Utils.showPopupDialog(activity, titleId, "", false, false, false, 0, false, 0, null, null, 0, textId > 0 ? activity.getString(textId) : "");
	}

	/**
	 * Shows HTML text, an optional image and a second plain line, with only an OK button. An id of
	 * 0 hides its view, and a tap outside dismisses.
	 */
	public static void showPopupDialog(final Activity activity, int titleId, int textId, int drawableId, int textId2) {
		Utils.showPopupDialog(activity, titleId, textId > 0 ? activity.getString(textId) : "", false, false, false, 0, true, 0, null, null, drawableId, textId2 > 0 ? activity.getString(textId2) : "");
	}

	public static void showPopupDialog(final Activity activity, int titleId, int textId, boolean isAlert) {
		Utils.showPopupDialog(activity, titleId, textId, isAlert, false, 0, true, 0, null, null);
	}

	/**
	 * Passes null for text2, which hides the second text view just as an empty string would.
	 */
	public static void showPopupDialog(final Activity activity, int titleId, String text, boolean isAlert) {
		Utils.showPopupDialog(activity, titleId, text, false, isAlert, false, 0, true, 0, null, null, 0, null);
	}

	/**
	 * Resolves textId to a string, or to "" when it is 0 or negative so that the message view is
	 * hidden, and passes the other options on unchanged.
	 */
	public static void showPopupDialog(final Activity activity, int titleId, int textId, boolean isAlert, boolean showCancel, int noTextId, boolean cancelOutside, int yesTextId, Runnable okMethod, Runnable cancelMethod) {
		Utils.showPopupDialog(activity, titleId, textId > 0 ? activity.getString(textId) : "", false, isAlert, showCancel, noTextId, cancelOutside, yesTextId, okMethod, cancelMethod, 0, "");
	}

	/**
	 * Builds every popup. requestWindowFeature must come before setContentView, and the
	 * transparent window background lets the layout's own shape show. Views with no content are
	 * set GONE, the main text is parsed as HTML, and the dialog is shown before it is returned.
	 * When tapping outside is allowed, it dismisses without running cancelMethod.
	 */
	public static Dialog showPopupDialog(final Activity activity, int titleId, String text, boolean center, boolean isAlert, boolean showCancel, int noTextId, boolean cancelOutside, int yesTextId, Runnable okMethod, Runnable cancelMethod, int drawableId, String text2) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.popup_dialog);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCanceledOnTouchOutside(cancelOutside);

		// center centres both text views horizontally; otherwise they are left-aligned.
		int gravity = center ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT;

		TextView title = (TextView) dialog.findViewById(R.id.title);
		// An id of 0 or less keeps whatever title the layout defines.
		if (titleId > 0) {
			title.setText(titleId);
		}

		ImageView icon = (ImageView) dialog.findViewById(R.id.image);
		icon.setImageResource(isAlert ? android.R.drawable.ic_dialog_alert : android.R.drawable.ic_dialog_info);

		// In this layout the main text lives in the view with id button1, used here as a TextView.
		TextView textContent1 = (TextView) dialog.findViewById(R.id.button1);
		if (text != null && !text.isEmpty()) {
			// LinkMovementMethod makes anchors in the HTML respond to taps; without it, links
			// would render but not open.
			textContent1.setMovementMethod(LinkMovementMethod.getInstance());
			textContent1.setText(Html.fromHtml(text));
			textContent1.setGravity(gravity);
		} else {
			textContent1.setVisibility(View.GONE);
		}

		ImageView icon2 = (ImageView) dialog.findViewById(R.id.image2);
		if (drawableId > 0) {
			icon2.setImageResource(drawableId);
		} else {
			icon2.setVisibility(View.GONE);
		}

		TextView textContent2 = (TextView) dialog.findViewById(R.id.button2);
		if (text2 != null && !text2.isEmpty()) {
			textContent2.setText(text2);
			textContent2.setGravity(gravity);
		} else {
			textContent2.setVisibility(View.GONE);
		}

		Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
		if (yesTextId > 0) {
			dialogButton.setText(yesTextId);
		}
		// Dismissal happens first, so okMethod runs with the dialog already closed. A null
		// okMethod turns OK into a plain close button.
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (okMethod != null) {
					okMethod.run();
				}
			}
		});

		Button dialogButton2 = (Button) dialog.findViewById(R.id.dialogButtonCancel);
		// When the cancel button is hidden it gets no listener at all.
		if (showCancel) {
			if (noTextId > 0) {
				dialogButton2.setText(noTextId);
			}
			dialogButton2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					if (cancelMethod != null) {
						cancelMethod.run();
					}
				}
			});
		} else {
			dialogButton2.setVisibility(View.GONE);
			// With the cancel button hidden, the OK button is re-anchored to the centre.
			RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams) dialogButton.getLayoutParams();
			parms.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			dialogButton.setLayoutParams(parms);
		}

		dialog.show();
		return dialog;
	}

	/**
	 * Same structure as showPopupDialog but with an EditText; inout is both the initial value and
	 * the result buffer, and text and text3 are shown as plain text rather than HTML. On OK, inout
	 * is overwritten with the edited text only when okMethod is non-null, and then okMethod runs.
	 * Cancel, a tap outside and a null okMethod all leave inout unchanged.
	 */
	public static Dialog showTextEntryDialog(final Activity activity, int titleId, String text, final StringBuilder inout, final String text3, boolean center, boolean isAlert, boolean showCancel, int noTextId, boolean cancelOutside, int yesTextId, final Runnable okMethod, Runnable cancelMethod, int drawableId) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.popup_dialog_edittext);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCanceledOnTouchOutside(cancelOutside);

		int gravity = center ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT;

		TextView title = (TextView) dialog.findViewById(R.id.title);
		if (titleId > 0) {
			title.setText(titleId);
		}

		ImageView icon = (ImageView) dialog.findViewById(R.id.image);
		icon.setImageResource(isAlert ? android.R.drawable.ic_dialog_alert : android.R.drawable.ic_dialog_info);

		TextView textContent1 = (TextView) dialog.findViewById(R.id.text1);
		if (text != null && !text.isEmpty()) {
			textContent1.setText(text);
			textContent1.setGravity(gravity);
		} else {
			textContent1.setVisibility(View.GONE);
		}

		// requestFocus makes the field the focused view when the dialog opens.
		final EditText editText = (EditText) dialog.findViewById(R.id.edittext);
		if (inout != null && !inout.toString().isEmpty()) {
			editText.setText(inout);
		} else {
			editText.setText(inout);
		}
		editText.setGravity(gravity);
		editText.requestFocus();

		TextView textContent2 = (TextView) dialog.findViewById(R.id.text2);
		if (text3 != null && !text3.isEmpty()) {
			textContent2.setText(text3);
			textContent2.setGravity(gravity);
		} else {
			textContent2.setVisibility(View.GONE);
		}

		Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
		if (yesTextId > 0) {
			dialogButton.setText(yesTextId);
		}
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (okMethod != null) {
					// The buffer is cleared and refilled in place because the caller holds this
					// same StringBuilder; assigning a new one would never reach it.
					inout.setLength(0);
					inout.append(editText.getText().toString());
					okMethod.run();
				}
			}
		});

		Button dialogButton2 = (Button) dialog.findViewById(R.id.dialogButtonCancel);
		if (showCancel) {
			if (noTextId > 0) {
				dialogButton2.setText(noTextId);
			}
			dialogButton2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					if (cancelMethod != null) {
						cancelMethod.run();
					}
				}
			});
		} else {
			// As in showPopupDialog, the lone OK button is centred once cancel is hidden.
			dialogButton2.setVisibility(View.GONE);
			RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams) dialogButton.getLayoutParams();
			parms.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			dialogButton.setLayoutParams(parms);
		}

		dialog.show();
		return dialog;
	}

	/**
	 * Shows up to two menu entries as buttons, and an entry whose text is null or empty is hidden.
	 * A null or empty titleText keeps the layout's title. The buttons use touch listeners instead
	 * of click listeners, so each one plays the click sound itself.
	 */
	public static Dialog showPopupMenuDialog(final Activity activity, String titleText, String text1, String text2, boolean center, boolean cancelOutside, final Runnable button1Method, final Runnable button2Method) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.popup_menu_dialog);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCanceledOnTouchOutside(cancelOutside);

		int gravity = center ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT;

		TextView title = (TextView) dialog.findViewById(R.id.title);
		if (titleText != null && !titleText.isEmpty()) {
			title.setText(titleText);
		}

		final Button button1 = (Button) dialog.findViewById(R.id.button1);
		if (text1 != null && !text1.isEmpty()) {
			button1.setText(text1);
			button1.setGravity(gravity);
		} else {
			button1.setVisibility(View.GONE);
		}

		final Button button2 = (Button) dialog.findViewById(R.id.button2);
		if (text2 != null && !text2.isEmpty()) {
			button2.setText(text2);
			button2.setGravity(gravity);
		} else {
			button2.setVisibility(View.GONE);
		}

		// ACTION_DOWN tints the button with the pressed colour. ACTION_UP plays the click,
		// dismisses and runs button1Method wherever the finger is lifted. Other actions,
		// ACTION_CANCEL included, are ignored, so the tint stays. Returning true consumes every
		// event.
		button1.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						button1.setBackgroundColor(activity.getResources().getColor(R.color.list_item_button_pressed_color));
						break;
					}
					case MotionEvent.ACTION_UP: {
						v.playSoundEffect(SoundEffectConstants.CLICK);
						dialog.dismiss();
						if (button1Method != null) {
							button1Method.run();
						}
						break;
					}
					default:
						break;
				}
				return true;
			}
		});

		// Mirrors button1's listener for the second entry and button2Method.
		button2.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						button2.setBackgroundColor(activity.getResources().getColor(R.color.list_item_button_pressed_color));
						break;
					}
					case MotionEvent.ACTION_UP: {
						v.playSoundEffect(SoundEffectConstants.CLICK);
						dialog.dismiss();
						if (button2Method != null) {
							button2Method.run();
						}
						break;
					}
					default:
						break;
				}
				return true;
			}
		});

		dialog.show();
		return dialog;
	}

	/**
	 * Gives a button press feedback: a fixed ARGB colour while pressed, then white and a click
	 * sound on release. Returning true consumes the events, so the button's own click handling
	 * never receives them.
	 */
	private static void setTouchListenerForButton(final Button button) {
		button.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						button.setBackgroundColor(0xA000A0FF);
						break;
					}
					case MotionEvent.ACTION_UP: {
						button.setBackgroundColor(Color.WHITE);
						v.playSoundEffect(SoundEffectConstants.CLICK);
						break;
					}
					default:
						break;
				}
				return true;
			}
		});
	}

	public static void showAboutDialog(final Context context, int titleId, int logoId, int bodyId, String pkgName, int copyrightId) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.about_dialog);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCanceledOnTouchOutside(true);

		ImageView icon = (ImageView) dialog.findViewById(R.id.icon);
		icon.setImageResource(android.R.drawable.ic_dialog_info);

		TextView title = (TextView) dialog.findViewById(R.id.title);
		if (titleId > 0) {
			title.setText(titleId);
		}

		ImageView logo = (ImageView) dialog.findViewById(R.id.logo_image);
		logo.setImageResource(logoId);

		TextView body = (TextView) dialog.findViewById(R.id.text1);
		body.setText(bodyId);

		TextView pkg = (TextView) dialog.findViewById(R.id.button2);
		pkg.setText(pkgName);

		TextView copyright = (TextView) dialog.findViewById(R.id.text3);
		copyright.setText(copyrightId);

		Button okButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * textId is resolved with no zero check, so it must be a valid string resource.
	 */
	public static void showPopupDialogNoTitle(final Activity activity, int textId, boolean cancelOutside) {
		Utils.showPopupDialogNoTitle(activity, activity.getString(textId), cancelOutside);
	}

	/**
	 * Shows a plain-text message with a single OK that only dismisses, in a layout without title
	 * or icon. An empty or null text hides the message view.
	 */
	public static void showPopupDialogNoTitle(final Activity activity, String text, boolean cancelOutside) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.popup_dialog_notitle);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCanceledOnTouchOutside(cancelOutside);

		TextView textContent1 = (TextView) dialog.findViewById(R.id.button1);
		if (text != null && !text.isEmpty()) {
			textContent1.setText(text);
		} else {
			textContent1.setVisibility(View.GONE);
		}

		Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Returns the dialog without showing it, so the caller must call show(). It is indeterminate,
	 * and setCancelable(false) blocks the back key while the subclass also blocks outside taps.
	 * Because the message passed in is non-empty, it replaces the default text.
	 */
	public static ProgressDialog createProgressDialog(final Context context) {
		BumpProgressDialog dialog = new BumpProgressDialog(context, "hi there");
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		return dialog;
	}

	/**
	 * A ProgressDialog whose content is replaced in onCreate by the progress_dialog layout, which
	 * shows mMsg or a fallback text.
	 */
	public static class BumpProgressDialog extends ProgressDialog {

		/**
		 * The message is captured at construction and applied only in onCreate; there is no
		 * setter.
		 */
		private String mMsg;

		/**
		 * Creates a progress dialog with a custom layout that shows the given
		 * message, or a default one when the message is empty.
		 *
		 * @param context The parent's Context.
		 * @param msg     The message to show.
		 */
		public BumpProgressDialog(Context context, String msg) {
			super(context);
			mMsg = msg;
		}

		/**
		 * Runs when the dialog is first shown. Calling setContentView after super.onCreate
		 * overrides the layout that ProgressDialog installs. A null or empty mMsg falls back to
		 * the default text.
		 */
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.progress_dialog);
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			setCanceledOnTouchOutside(false);

			TextView textContent1 = (TextView) findViewById(R.id.button1);
			if (mMsg != null && !mMsg.isEmpty()) {
				textContent1.setText(mMsg);
			} else {
				textContent1.setText("Please wait...");
			}
		}
	}


	/** player used by playSound(); the previous one is released before a new one starts **/
	private static MediaPlayer mediaPlayer;

	/**
	 * Shows the toast and starts the sound together. The sound goes through playSound, so it cuts
	 * off any sound already playing.
	 */
	public static void toastSorry(Context context, String text, boolean longTime) {
		toast(context, text, longTime);
		playSound(context, R.raw.descending_slidewhistle);
	}

	/**
	 * The toast shows the title and ticker on two lines, while the notification carries the title
	 * and text; ticker does not reach the notification.
	 */
	public static void notifySorry(Context context, String title, String ticker, String text, boolean longTime) {
		toastSorry(context, title + "\n" + ticker, longTime);
		Notify(context, title, text);
	}

	/**
	 * Keeps one player at a time: the previous one is released before a new player is created for
	 * the raw resource and started. The new player stays held until the next call.
	 */
	public static void playSound(Context context, int sound) {
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		mediaPlayer = MediaPlayer.create(context, sound);
		mediaPlayer.start();
	}

	/**
	 * Queues n long toasts of the same text one after another, so the message stays up longer; an
	 * n of 0 or less shows nothing.
	 */
	public static void toast(Context context, String text, int n) {
		for (int i = 0; i < n; i++) {
			toast(context, text, true);
		}
	}

	/**
	 * Default style: text size 27, placed 400 pixels above the vertical centre.
	 */
	public static void toast(Context context, String text, boolean longTime) {
		toast(context, text, longTime, 27, -400);
	}

	public static void toast(Context context, int stringid, boolean longTime) {
		toast(context, context.getString(stringid), longTime, 27, -400);
	}

	/**
	 * Like toast, but sits 200 pixels above the centre instead of 400, so it appears lower on
	 * screen.
	 */
	public static void toastLow(Context context, String text, boolean longTime) {
		toast(context, text, longTime, 27, -200);
	}

	/**
	 * Inflates custom_toast with no parent and shows it at 90% opacity. The layout's background
	 * must be a GradientDrawable because it is cast to one; it is given a white fill and a 6-pixel
	 * border in the app colour. textSize is in scaled pixels, and yOffset is measured from the
	 * vertical centre, with negative values moving the toast up.
	 */
	public static void toast(Context context, String text, boolean longTime, int textSize, int yOffset) {
		// Inflate the custom toast layout
		LayoutInflater inflater = LayoutInflater.from(context);
		View toastRoot = inflater.inflate(R.layout.custom_toast, null);

/* white toast with a blue border */
		toastRoot.setAlpha((float) .90);
		GradientDrawable blueBorder = (GradientDrawable) toastRoot.getBackground();
		blueBorder.setColor(Color.WHITE);
		blueBorder.setStroke(6, ContextCompat.getColor(context, R.color.buddy_blue));

/*************************/

		TextView et = (TextView) toastRoot.findViewById(R.id.button1);
		et.setText(text);
		et.setTextSize(textSize);
		et.setTextColor((Color.BLACK));

		Toast toast = new Toast(context);
		toast.setGravity(android.view.Gravity.CENTER_VERTICAL, 0, yOffset);
		toast.setDuration(longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		toast.setView(toastRoot);
		toast.show();
	}

	/**
	 * Posts a high-priority, auto-cancelling notification in big-text style: the collapsed view
	 * shows the title and a fixed content text, and notificationMessage appears when it is
	 * expanded. The id is always 0, so each call replaces the previous notification.
	 */
	public static void Notify(Context context, String notificationTitle, String notificationMessage) {
		NotificationManager notificationManager = (NotificationManager)
				context.getSystemService(Context.NOTIFICATION_SERVICE);

		//Creating new style big text notification
		Notification.Builder builder = new Notification.Builder(context);
		builder.setContentTitle(notificationTitle)
				.setContentText("Big text Notification")
				.setSmallIcon(R.drawable.ic_launcher)
				.setAutoCancel(true)
				.setPriority(Notification.PRIORITY_HIGH);

		Notification notification = new Notification.BigTextStyle(builder)
				.bigText(notificationMessage)
				.build();
		notificationManager.notify(0, notification);
	}

	/**
	 * Draws an icon on the next rotating colour background, using the first character of the
	 * trimmed text, or "@" when text is null or blank. The text size scales with the background
	 * height at 220/300 in integer arithmetic: a 300-pixel tile gives size 220 and a 150-pixel
	 * tile gives 110. The character is centred horizontally, and its baseline sits at the measured
	 * width of "yY" minus 20 pixels.
	 */
	public static Bitmap genLetterIcon(Context context, String text) {
		Bitmap defaultBitmap = BitmapFactory.decodeResource(context.getResources(), getNextColorBitmap());
		// create the letter icon bitmap
		Bitmap letterBitmap = Bitmap.createBitmap(defaultBitmap.getWidth(), defaultBitmap
				.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(letterBitmap);

		// create the text starting character/icon
		String initials;
		if (text != null && !text.trim().isEmpty()) {
			initials = text.trim().substring(0, 1);
		} else {
			initials = "@";
		}

		Paint paint = new Paint();
		paint.setTextSize(220 * defaultBitmap.getHeight() / 300);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		paint.setTypeface(Typeface.DEFAULT_BOLD);

		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		// The black shadow is offset up and to the left, beneath the white glyph.
		paint.setShadowLayer(10f, -5f, -5f, Color.BLACK);

		canvas.drawBitmap(defaultBitmap, 0, 0, null);

		float height = paint.measureText("yY");
		float width = paint.measureText(initials);
		canvas.drawText(initials, (letterBitmap.getWidth() - width) / 2f, height - 20f, paint);

		return letterBitmap;
	}


	/**
	 * Returns the first character without trimming, so a leading space comes back as " "; null or
	 * empty input yields "".
	 */
	public static String getFirstLetter(String text) {
		return text != null && !text.isEmpty() ? text.substring(0, 1) : "";
	}

	/**
	 * The backgrounds that genLetterIcon cycles through. mColorBitmapIndex starts at a random
	 * slot, so the first colour can differ each time the process starts.
	 */
	private static final int[] colorBitmaps = {
			R.drawable.color_blue,
			R.drawable.color_red,
			R.drawable.color_yellow,
			R.drawable.color_green,
			R.drawable.color_purple
	};
	private static int mColorBitmapIndex = new Random().nextInt(colorBitmaps.length);

	/**
	 * Advances the shared index by one and wraps it. With five entries, an index of 4 becomes 0,
	 * which gives color_blue, and the index always stays within 0..4.
	 */
	private static int getNextColorBitmap() {
		mColorBitmapIndex = ++mColorBitmapIndex % colorBitmaps.length;
		return colorBitmaps[mColorBitmapIndex];
	}

	/**
	 * Decodes the placeholder picture on each call, so every call returns a new Bitmap.
	 */
	public static Bitmap getDefaultPhoto(Context context) {
		return BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_contact_picture_holo_light);
	}

	/**
	 * Puts tel: in front of the stripped number: "(555) 123-4567" gives "tel:5551234567", and an
	 * empty number gives "tel:".
	 */
	public static String genPhoneUri(String pn) {
		return "tel:" + stripPhoneNumber(pn);
	}

	/**
	 * Keeps only what follows the last colon, which drops an existing tel: prefix. It then deletes
	 * every character other than digits, *, #, +, N, P, W, / and comma, so "tel:+1 (555) 123-4567"
	 * becomes "+15551234567". Null or empty input gives "".
	 */
	public static String stripPhoneNumber(String pn) {
		return TextUtils.isEmpty(pn) || pn.trim() == "" ? "" :
				pn.substring(pn.lastIndexOf(":") + 1).replaceAll("[^\\d\\*#\\+NPW/\\,]", "");
	}

	/**
	 * Compares the stripped forms, ignoring case, so numbers that differ only in spacing,
	 * punctuation or a tel: prefix count as equal.
	 */
	public static boolean areEqualPhoneNumbers(String pn1, String pn2) {
		return stripPhoneNumber(pn1).equalsIgnoreCase(stripPhoneNumber(pn2));
	}

	/**
	 * Returns a copy of bitmap with text centred near the top. The text is drawn twice, first as a
	 * black stroke and then as a white fill on top, which gives an outlined label. The text size
	 * is (options.height + options.width) / 16 in integer arithmetic, so 200 + 200 gives 25, and
	 * the stroke is an eighth of that.
	 */
	public static Bitmap addTextToImage(Bitmap bitmap, String text, String ttsCode, GridLayout.LayoutParams options) {
		Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		float text_size = (options.height + options.width) / 16;
		Paint paint = new Paint();
		paint.setTextSize(text_size);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);

		Paint linePaint = new Paint();
		linePaint.setTextSize(text_size);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(text_size / 8f);
		linePaint.setColor(Color.BLACK);

		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(bitmap, 0, 0, null);

		// The measured width of "yY" stands in for the line height, and the baseline sits 5 pixels
		// below it.
		float height = paint.measureText("yY");
		float width = paint.measureText(text);

		// With a space, the cut keeps the space and one character after it: "Good morning" has its
		// space at index 4, so the cut falls at 6 and leaves "Good m". Text without a space that
		// is shorter than 12 characters is kept whole. The width is measured again so that
		// centring uses the shortened text.
		if (width > bitmap.getWidth()) {
			// too wide: cut after the first space, or at 12 characters
			int spacePos = text.indexOf(" ");
			if (spacePos > 0) {
				spacePos += 2;
			} else if (12 <= text.length()) {
				spacePos = 12;
			} else {
				spacePos = text.length();
			}
			text = text.substring(0, spacePos);
			width = paint.measureText(text);
		}

		canvas.drawText(text, (bitmap.getWidth() - width) / 2f, height + 5f, linePaint);
		canvas.drawText(text, (bitmap.getWidth() - width) / 2f, height + 5f, paint);
		return result;
	}

	/**
	 * Rounds to the nearest whole second, then formats the result as minutes:seconds with the
	 * seconds zero-padded. 61,499 ms becomes 61 s and "1:01"; 59,500 ms rounds up to 60 s and
	 * "1:00".
	 */
	private static String formatMinutesSeconds(long totalMillis) {
		long totalSecs = (totalMillis + 500) / 1000;
		String mspad = String.valueOf(totalSecs / 60) + ":";
		return mspad + (totalSecs % 60 > 9 ? "" : "0") + String.valueOf(totalSecs % 60);
	}

}
