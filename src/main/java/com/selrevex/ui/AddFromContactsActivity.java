/*
 * Lets the user pick phone contacts to add as buddies. The hosted ContactsListFragment reports
 * each pick through onContactSelected, which stores the user with LocalDataManager, shows a toast
 * and refreshes the list. When started by a search intent, the query goes to the fragment and
 * further searches are refused. A one-time hint dialog appears on first use, and leaving by Back
 * or Home first saves the list's scroll position.
 */
package com.selrevex.ui;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import com.selrevex.util.LocalDataManager;
import com.selrevex.util.User;
import com.selrevex.util.Utils;

public class AddFromContactsActivity extends FragmentActivity implements
		ContactsListFragment.OnContactsInteractionListener {
	private static Context mContext;
	private boolean isSearchResultView = false;
	public static Activity mActivity;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getApplicationContext();
		mActivity = this;
		setContentView(R.layout.activity_add_from_contacts);

		// Determine if the intent is a search
		Intent intent = getIntent();
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			// get the search query
			String query = intent.getStringExtra(SearchManager.QUERY);

			// Get the fragment that displays search results and pass it the
			// query
			ContactsListFragment fragment = (ContactsListFragment) 
					getSupportFragmentManager().findFragmentById(R.id.contact_list);
			// Once set, onSearchRequested refuses any new search from this results screen.
			isSearchResultView = true;
			fragment.setSearchQuery(query);
			setTitle("SearchResultsTitle");
		} 
		
		handleHintDialog();
	}

	private void handleHintDialog() {
		// The stored flag is set right after the dialog is shown, so the hint appears on only one
		// visit.
		boolean showAddFromContactsHint = !LocalDataManager.getAddFromContactsHintShown(mContext);
		if (showAddFromContactsHint) {
			Utils.showPopupDialogNoTitle(mActivity, R.string.add_from_contacts_hint, false);
			LocalDataManager.setAddFromContactsHintShown(true, mContext);
		}
	}

	@Override
	public boolean onSearchRequested() {
		// don't allow re-searching 
		return !isSearchResultView && super.onSearchRequested();
	}

	@Override
	/** Implements OnContactsInteractionListener */
	public void onContactSelected(User user) {
		LocalDataManager.addOrUpdateContactByPhoneMatch(mContext, user);
		Utils.toast(mContext, R.string.added_to_buddy_list, false);
		ContactsListFragment.refreshListView();
	}

	@Override
	/** Implements OnContactsInteractionListener */
	public void onSelectionCleared() { }
	
	@Override
	public void onBackPressed() {
		// The fragment's scroll position is saved before super closes the activity.
		ContactsListFragment.saveScrollPosition();
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
			case android.R.id.home:
				ContactsListFragment.saveScrollPosition();
				break;
		}
		// Returns false for every item, so the event is not consumed here and other handlers still
		// get it.
		return false;
	}
	
}
