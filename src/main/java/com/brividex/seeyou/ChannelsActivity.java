/*
 * Hosts ChannelsMainFragment in the flChannelsLeft container, while the nested
 * ChannelAssetsActivity hosts a LabelsAssetsFragment built from intent extras. Both block Back
 * while either fragment's static lock flag is set, and the action-bar Home button routes through
 * the same check. A result with request code 1 and RESULT_OK is handed on to this activity's own
 * caller before it finishes.
 */
package com.brividex.seeyou;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

public class ChannelsActivity extends ActionBarActivity {
	/**
	 * Created with each instance of this activity, so no fragment object is shared between them.
	 */
	public Fragment f_ChannelsLeft = ChannelsMainFragment.newInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.SoaringSpot);

		setContentView(R.layout.channels);

		// Only on first creation: after recreation the fragment manager restores the existing
		// fragment, so it is not replaced by a fresh instance.
		if (savedInstanceState == null) {
			FragmentManager fmManager = getSupportFragmentManager();
			FragmentTransaction ftTransaction = fmManager.beginTransaction();
			ftTransaction.replace(R.id.flChannelsLeft, f_ChannelsLeft);
			ftTransaction.commit();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards the data of a successful request-1 result to this activity's caller and closes,
		// so the result passes back through this screen.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK, data);
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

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

	@Override
	public void onBackPressed() {
		if (ChannelsMainFragment.lock)
			return;
		if (LabelsAssetsFragment.lock)
			return;

		super.onBackPressed();
	}

	public static class ChannelAssetsActivity extends ActionBarActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Requires the intent to carry extras. label.filter, label.id, label.label and
			// asset.visibility feed the fragment, and the full extras bundle is then set as its
			// arguments.
			LabelsAssetsFragment fragment = LabelsAssetsFragment.newInstance(
					getIntent().getExtras().getString("label.filter"),
					getIntent().getExtras().getString("label.id"),
					getIntent().getExtras().getString("label.label"),
					getIntent().getExtras().getInt("asset.visibility"));
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		}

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

		@Override
		public void onBackPressed() {
			if (ChannelsMainFragment.lock)
				return;
			if (LabelsAssetsFragment.lock)
				return;

			super.onBackPressed();
		}
	}
}
