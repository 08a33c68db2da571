package com.selrevex.ui;

import java.util.ArrayList;

/**
 * The Contact holders of the call grid. Nothing reads them: the grid is built from
 * LocalDataManager's selected buddies.
 */
class Contacts extends ArrayList<Contact> {
	public void populate() {
	}
}
