package com.brividex.seeyou;

import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

/**
 * A screen whose action bar home button goes back, as the existing screens handle it one by one.
 */
public class UpActivity extends ActionBarActivity {

	@Override
	protected void onStart() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		super.onStart();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (android.R.id.home == item.getItemId()) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}
}
