package com.brividex.seeyou;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

/**
 * Find my flight: SearchMainFragment with the text field and facets; on an extra-large screen
 * the results list sits beside it in R.id.flSearchResults, elsewhere in SearchResultsActivity.
 */
public class SearchActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.Search);

		setContentView(R.layout.search);

		// After re-creation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.flSearchLeft, SearchMainFragment.newInstance()).commit();
		}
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

	/**
	 * Hosts SearchResultsFragment; a downloaded flight finishes it with RESULT_OK, which
	 * SearchMainFragment passes up.
	 */
	public static class SearchResultsActivity extends ActionBarActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setTitle(R.string.SearchResults);
			if (savedInstanceState == null) {
				getSupportFragmentManager().beginTransaction()
						.replace(android.R.id.content, SearchResultsFragment.newInstance()).commit();
			}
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
	}
}
