/*
 * Binds the shared list of User buddies to rows showing a photo, name, phone, buddy id and a
 * selection checkbox. getView fills each row and attaches fresh listeners, so recycled rows always
 * act on the user now shown. Tapping the checkbox area toggles call-screen selection, tapping the
 * row opens AddNewBuddyActivity, and a long press offers delete or export, each behind a
 * confirmation dialog. Deletion removes the user from the backing list and from LocalDataManager,
 * then refreshes ManageBuddiesActivity's static controls. The activity is read from
 * ManageBuddiesActivity.mActivity, so that screen must be created before this adapter.
 */
package com.selrevex.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.selrevex.util.AccountUtils;
import com.selrevex.util.ContactsManager;
import com.selrevex.util.LocalDataManager;
import com.selrevex.util.User;
import com.selrevex.util.Utils;

import java.util.ArrayList;

public class BuddyListAdapter extends ArrayAdapter<User> {

	public static final String BUDDY_ID_EXTRA_KEY = "BUDDY_ID_EXTRA_KEY";
	/**
	 * Holds the most recently built adapter; deleteBuddyById notifies through it.
	 */
	public static ArrayAdapter mThisAdapter;
	public Class<AddNewBuddyActivity> mAddNewBuddyActivity;
	/**
	 * The same list handed to the ArrayAdapter superclass, so removals here show in the adapter's
	 * data.
	 */
	private ArrayList<User> mBuddies;
	private int mCurrentPosition;
	/**
	 * Set to true whenever a checkbox toggle actually changes a user's selection; nothing in this
	 * class resets it.
	 */
	public boolean dataIsChanged = false;
	private Context mContext;
	private Activity mActivity;
	private Bitmap mEmptyPhoto;
	
	
	public BuddyListAdapter(Context context, int textViewResourceId,
			ArrayList<User> buddies) {
		super(context, textViewResourceId, buddies);
		mBuddies = buddies;
		mAddNewBuddyActivity = AddNewBuddyActivity.class; 
		mContext = getContext();
		mActivity = ManageBuddiesActivity.mActivity;
		mThisAdapter = this;
		// Decoded once and reused for every user whose hasPhotoOrLetterImage() is false.
		mEmptyPhoto = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_contact_picture_holo_light);
	}

	public ArrayList<User> getBuddies() { return mBuddies; }

	@Override
	public View getView(int position, View itemView, final ViewGroup parent) {

		mCurrentPosition = position;

		if (itemView == null) {
			LayoutInflater vi = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			itemView = vi.inflate(R.layout.buddy_list_item, null);
		}

		final User user = mBuddies.get(position);

		// A null entry keeps the row's old contents and listeners.
		if (user == null) {
			return itemView;
		}

		View checkboxContainer = itemView.findViewById(R.id.checkbox_container);
		final CheckBox checkBox   = (CheckBox) itemView.findViewById(R.id.selected_checkbox);
		final QuickContactBadge imageView = (QuickContactBadge)itemView.findViewById(R.id.photo);
		
		final LinearLayout itemContainer = (LinearLayout) itemView.findViewById(R.id.list_item_container);
		final LinearLayout textViewsContainer = (LinearLayout) itemView.findViewById(R.id.text_views_container);
		final TextView nameView   = (TextView) itemView.findViewById(R.id.name);
		final TextView phoneView  = (TextView) itemView.findViewById(R.id.phone);
		final TextView idView  = (TextView) itemView.findViewById(R.id.buddy_id);
		
		imageView.setClickable(false);
		imageView.setFocusable(false);
		
		if (checkBox != null) {
			checkBox.setChecked(user.isSelected());
			// The tag carries the buddy id to the click handler below, which reads it back from
			// the checkbox.
			checkBox.setTag(user.getBuddyId());
		}
		if (imageView != null) {
			if (user.hasPhotoOrLetterImage()) 
				imageView.setImageBitmap(user.getPhoto());
			else
				imageView.setImageBitmap(mEmptyPhoto);
		}
		if (nameView != null) {
			nameView.setText(user.getName());
		}
		if (phoneView != null) {
			phoneView.setText(user.getPhone());
		}
		if (idView != null) {
			idView.setText(String.valueOf(user.getBuddyId()));
		}

		checkboxContainer.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View checkboxContainer) {
				CheckBox checkbox = (CheckBox)checkboxContainer.findViewById(R.id.selected_checkbox);
				// Passes the opposite of the current state, so each tap toggles the selection.
				updateSelectedProperty((Integer) checkbox.getTag(), !checkbox.isChecked());
			}
		});
		
		itemContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				editBuddy(user.getBuddyId());
			}
		});
		
		itemContainer.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(final View v) {
				// The name is read from the row's text view as bound now, and is used as the
				// dialog title.
				String buddyName      = nameView.getText().toString();
				String primaryAction  = mActivity.getString(R.string.action_delete_buddy);
				String secondaryAction  = mActivity.getString(R.string.action_export_buddy_to_contacts);
				boolean primaryActionFirst = false;
				boolean showPrimaryActionDialog = true;
				Runnable onPrimaryActionRun = confirmDeleteBuddy(buddyName);
				Runnable onSecondaryActionRun = confirmExportBuddyToContacts(buddyName);
				// Delete is the primary action and export the secondary one; each Runnable first
				// shows a confirmation and only runs the action when that is accepted.
				Utils.showPopupMenuDialog(mActivity, buddyName, primaryAction, secondaryAction, 
						primaryActionFirst, showPrimaryActionDialog, onPrimaryActionRun, onSecondaryActionRun);
				
				return true;
			}

			public Runnable confirmExportBuddyToContacts(final String buddyName) {
				return new Runnable() {
					@Override
					public void run() {
						Utils.confirmAction(
								mActivity,
								R.string.action_confirm_export_to_contacts, String
									.format(mContext.getString(R.string.action_export_s_to_contacts),
											buddyName),
								R.string.button_export,
								exportBuddyToContactsConfirmed());
					}
				};
			}

			public Runnable exportBuddyToContactsConfirmed() {
				return new Runnable() {

					@Override
					public void run() {
						// The id comes from the row's id text view, which getView filled with this
						// row's buddy id.
						int buddyId = Integer.parseInt(idView.getText()
								.toString());											
						exportBuddyToContacts(buddyId);
					}
				};
			}
			
			public Runnable confirmDeleteBuddy(final String buddyName) {
				return new Runnable() {
					@Override
					public void run() {
						Utils.confirmAction(
								mActivity,
								R.string.action_confirm_delete,
								mContext.getString(R.string.action_delete) + " " + buddyName,
								R.string.action_delete,
								deleteBuddy());
					}
				};
			}

		public Runnable deleteBuddy() {
			return new Runnable() {
					@Override
					public void run() {
						int id = Integer.parseInt(idView.getText().toString());
						// Deletion works on the backing list, then saves and refreshes through
						// deleteBuddyById.
						deleteBuddyById(mBuddies, id);
						Utils.toast(mContext, "Deleted", false);
				    }};
			}
		});
		
		itemContainer.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Passes the event to the view's normal handling first, so clicks and long presses
				// still fire while the pressed look is managed here.
				boolean b = v.onTouchEvent(event);
				
				switch (event.getAction()) {
				    case MotionEvent.ACTION_DOWN:
				        // Item pressed
				    	imageView.getDrawable().setAlpha(90);
				        // Pressing dims the photo to alpha 90 of 255 and tints the text area; UP
				        // and CANCEL both restore full alpha and the normal background.
				        textViewsContainer.setBackgroundColor(ContextCompat.getColor(mContext, R.color.list_item_button_pressed_color));  // Press
				        return true;
				        
				    case MotionEvent.ACTION_UP:
				        // Item released
				    	imageView.getDrawable().setAlpha(255);
				    	textViewsContainer.setBackgroundColor(ContextCompat.getColor(mContext, R.color.list_item_background_color)); // Release
				        return true;
				        
					case MotionEvent.ACTION_CANCEL:
						imageView.getDrawable().setAlpha(255);
						textViewsContainer.setBackgroundColor(ContextCompat.getColor(mContext, R.color.list_item_background_color)); // Release
						return true;
				}
				return b;
			}
		});
		
		return itemView;
	}

	private void exportBuddyToContacts(int buddyId) {
		User user = LocalDataManager.getContact(buddyId, mContext);
		// Stages the user in ContactsManager; the export below runs only if both contact
		// permissions are already held, and otherwise nothing is exported here.
		ContactsManager.setBuddyForAddToContacts(mContext, user);
		String[] permissions = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
		if (AccountUtils.havePermission(mActivity, permissions, AccountUtils.ACCESS_REQUEST_WRITE_CONTACTS_ADD_CONTACT)) {
			ContactsManager.exportToContacts();
		}
	}
	
	private void deleteBuddyById(ArrayList<User> buddies, int id) {
		for (User user : buddies) {
			if (user.getBuddyId() == id) {
				// The loop must stop right after the removal, because continuing a for-each over a
				// list just changed would throw ConcurrentModificationException.
				buddies.remove(user);
				LocalDataManager.deleteContact(mContext, id);
				break;
			}
		}
		
		// The buddy count changed, so the manage screen recomputes its navigation button, scroll
		// bar and hint visibility.
		ManageBuddiesActivity.setUpNavigationButtonVisibility();
		ManageBuddiesActivity.triggerUpdateScrollBarVisibility();
		ManageBuddiesActivity.handleHintMessages();
		
		mThisAdapter.notifyDataSetChanged();
	}

	private void editBuddy(int buddyId) {
		Intent intent = new Intent(mContext, AddNewBuddyActivity.class);
        // AddNewBuddyActivity receives the buddy id under BUDDY_ID_EXTRA_KEY.
        intent.putExtra(BUDDY_ID_EXTRA_KEY, buddyId);	
        mContext.startActivity(intent);
	}
	
	private void updateSelectedProperty(int buddyId, boolean value) {
		// An id of 0 is ignored and changes nothing.
		if (buddyId == 0)
			return;
	    String toastMsg = "";
		boolean isSelectionChanged = false;
		int numSelected = 0;
		
		// Updates the matching user, showing a toast only if its state really changes, and counts
		// all selected users in the same pass. For example, with two users selected and a third
		// being checked, numSelected ends at 3 and the call-screen button is enabled.
		for (User user : mBuddies) {
			if (user.getBuddyId() == buddyId) {
				if (user.isSelected() != value) {
					isSelectionChanged = true;
				    user.setSelected(value);
					toastMsg = user.isSelected() ? mContext.getString(R.string.added_to_call_screen) 
							                     : mContext.getString(R.string.removed_from_call_screen);
					Utils.toast(mContext, toastMsg, false, 24, -400);
				}
			}				
			if (user.isSelected())
				numSelected++;
		}
		// The list is redrawn and the call-screen button updated only on a real change; with none
		// left selected the button is disabled.
		if (isSelectionChanged) {
			notifyDataSetChanged();
			ManageBuddiesActivity.enableCallScreenButton(numSelected > 0);
			dataIsChanged = true;
		}
	}

}
