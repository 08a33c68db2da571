package com.selrevex.ui;

import android.app.Activity;

/**
 * Named by Utils.enableStrictMode's instance limits; nothing starts it.
 */
public class ContactDetailActivity extends Activity {
}
