package com.selrevex.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.selrevex.util.AccountUtils;
import com.selrevex.util.User;

/**
 * Lists the phone's contacts that have a number, each with its name, number and photo, narrowed
 * by the search query if one is set. A tap hands that contact, as a User, to the hosting activity.
 */
public class ContactsListFragment extends ListFragment {

	/** Implemented by the activity that hosts this fragment. */
	public interface OnContactsInteractionListener {
		void onContactSelected(User user);

		void onSelectionCleared();
	}

	private static final String[] PROJECTION = {
			Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_URI };
	private static final int NAME = 1;
	private static final int NUMBER = 2;
	private static final int PHOTO_URI = 3;

	/** The fragment whose list is on screen, or null when none is. */
	private static ContactsListFragment mShownFragment;
	/** First visible row, kept for the next time a list is shown. */
	private static int mScrollPosition;

	private OnContactsInteractionListener mListener;
	private String mSearchQuery;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mListener = (OnContactsInteractionListener) context;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mShownFragment = this;
		loadContacts();
		getListView().setSelection(mScrollPosition);
	}

	@Override
	public void onDestroyView() {
		if (mShownFragment == this) {
			mShownFragment = null;
		}
		if (getListAdapter() != null) {
			((SimpleCursorAdapter) getListAdapter()).changeCursor(null);
		}
		super.onDestroyView();
	}

	public void setSearchQuery(String query) {
		mSearchQuery = query;
	}

	private void loadContacts() {
		String selection = null;
		String[] selectionArgs = null;
		if (!TextUtils.isEmpty(mSearchQuery)) {
			selection = Phone.DISPLAY_NAME + " LIKE ?";
			selectionArgs = new String[] { "%" + mSearchQuery + "%" };
		}
		Cursor cursor = getActivity().getContentResolver().query(Phone.CONTENT_URI, PROJECTION,
				selection, selectionArgs, Phone.DISPLAY_NAME);

		SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListAdapter();
		if (adapter != null) {
			adapter.changeCursor(cursor);
			return;
		}
		adapter = new SimpleCursorAdapter(getActivity(), R.layout.contact_list_item, cursor,
				new String[] { Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_URI },
				new int[] { R.id.name, R.id.phone, R.id.photo }, 0);
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				// A contact without a photo shows the default picture.
				if (view.getId() != R.id.photo || !cursor.isNull(columnIndex)) {
					return false;
				}
				((ImageView) view).setImageResource(R.drawable.ic_contact_picture_holo_light);
				return true;
			}
		});
		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		Cursor cursor = (Cursor) getListAdapter().getItem(position);
		String photoUri = cursor.getString(PHOTO_URI);
		Bitmap photo = photoUri == null ? null : AccountUtils.getPhoto(getActivity(), Uri.parse(photoUri));
		int photoType = User.looksLikeAPhoto(photo) ? User.REAL_IMAGE_PHOTO_TYPE : User.NULL_PHOTO_TYPE;
		mListener.onContactSelected(
				new User(null, cursor.getString(NAME), cursor.getString(NUMBER), photoType, photo));
	}

	/** Reloads the list shown, if any. */
	public static void refreshListView() {
		if (mShownFragment != null) {
			mShownFragment.loadContacts();
		}
	}

	/** Keeps the list's position for the next time it is shown; does nothing when none is. */
	public static void saveScrollPosition() {
		if (mShownFragment != null) {
			mScrollPosition = mShownFragment.getListView().getFirstVisiblePosition();
		}
	}
}
