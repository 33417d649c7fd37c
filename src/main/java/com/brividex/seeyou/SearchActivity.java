package com.brividex.seeyou;

import android.os.Bundle;

/**
 * Find my flight: SearchMainFragment with the text field and facets; on an extra-large screen
 * the results list sits beside it in R.id.flSearchResults, elsewhere in SearchResultsActivity.
 */
public class SearchActivity extends UpActivity {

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

	/**
	 * Hosts SearchResultsFragment; a downloaded flight finishes it with RESULT_OK, which
	 * SearchMainFragment passes up.
	 */
	public static class SearchResultsActivity extends UpActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setTitle(R.string.SearchResults);
			if (savedInstanceState == null) {
				getSupportFragmentManager().beginTransaction()
						.replace(android.R.id.content, SearchResultsFragment.newInstance()).commit();
			}
		}
	}
}
