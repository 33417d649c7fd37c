/*
 * Builds a faceted search screen over the account's private cloud assets: an edit field in the
 * list header, rows for the chosen filters, grouped facet values with More/Less expanders, and, in
 * single pane, the matching assets with paging. The editor Done action, a header tap, a facet tap
 * and a delete icon each edit the static facet_input_array and start a Search task. Search runs
 * searchCloud on a worker thread, rebuilds the static items list, and then installs a new
 * SearchAdapter on the UI thread. AnimateAndUpdateUI swaps a group's shown facets with its entries
 * in hidden_facets, and LoadMore fetches the next page when getView draws the last row. All of
 * this state is static, so every instance and task shares it, and isLoading and isAnimating decide
 * when new tasks may start.
 */
package com.brividex.seeyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brividex.cloud.CJAccount;
import com.brividex.cloud.CJAsset;
import com.brividex.cloud.CJMetaFlight;
import com.brividex.cloud.CJsonArray;
import com.brividex.cloud.CJsonFacet;
import com.brividex.cloud.CJsonFacetArray;
import com.brividex.cloud.CJsonSearchResult;
import com.brividex.cloud.eAssetScope;
import com.brividex.cloud.eFacetType;
import com.brividex.nuilibs.CloudHandler;
import com.brividex.nuilibs.Result;

import java.util.ArrayList;

public class SearchMainFragment extends Fragment {

	/**
	 * Name of the facet that carries the free-text query; searchCloud takes it out of
	 * facet_input_array before querying and appends it again afterwards.
	 */
	final public static String SEARCH_STRING_ID = "selected_search_string";
	/**
	 * Assets asked for per query; a page shorter than this clears canLoadMore.
	 */
	public final static int PAGE_SIZE = 20;

	/**
	 * Filled lazily by getAccount and then reused by every later search, from any instance.
	 */
	public static CJAccount account;

	/**
	 * Selected filters sent with each query; addToFacetInputArray keeps one entry per facet name.
	 */
	static ArrayList<CJsonFacet> facet_input_array;
	/**
	 * Every facet from the result's flat facet list, with friendly names filled in; expanders
	 * compare against it and swap rows in and out of it.
	 */
	static ArrayList<CJsonFacet> hidden_facets;
	/**
	 * Rows of the list. Search replaces the whole list, the adapter wraps it directly, and the
	 * animation and LoadMore edit it in place.
	 */
	static ArrayList<Item> items;
	static boolean lock;
	/**
	 * Cleared in onDestroy so that tasks finishing later leave the list view and footer alone.
	 */
	static boolean isActRunning;
	static View footerView;
	/**
	 * Total hit count from the latest query, shown in the results header row.
	 */
	public static long totalCount;
	/**
	 * Reset to 0 before each new search and raised by every page, so LoadMore passes it as the
	 * number of assets to skip.
	 */
	public static int numberOfLoaded;
	static SearchAdapter adapter;
	public static boolean isScrolling = false;
	/**
	 * Written to the saved state and read back when the fragment is recreated.
	 */
	public static int curCheckPosition = 0;

	/**
	 * isLoading stops getView from starting a second page load; isAnimating makes expander taps
	 * wait for the running animation.
	 */
	public static boolean isLoading, canLoadMore, dualPane, isAnimating;
	/** Set when onActivityCreated asks for the login, so the onResume that follows does not ask again. */
	boolean loginAsked;
	/** Shown while a search runs; dismissed when it ends, or in onDestroy if the fragment goes first. */
	ProgressDialog pd;

	static {
		// Runs once, when the class is first used, before any instance exists.
		System.loadLibrary("SeeYou");
	}

	public static SearchMainFragment newInstance() {
		return new SearchMainFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Without a parent container there is nowhere to show the layout, so no view is inflated.
		if (container == null)
			return null;

		getActivity().setTitle(R.string.Search);
		return inflater.inflate(R.layout.search_main, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Inflated once for each activity creation; LoadMore shows it while a page is fetched.
		footerView = vi.inflate(R.layout.labels_assets_list_footer, null, false);

		lvSearch = (ListView) getActivity().findViewById(R.id.lvSearch);
		lvSearch.setOnItemClickListener(onItemClick);

		// Every new activity creation starts with no filters selected.
		facet_input_array = new ArrayList<CJsonFacet>();
		isLoading = false;
		canLoadMore = true;

		View flSearchResults = getActivity().findViewById(R.id.flSearchResults);

		isActRunning = true;
		dualPane = false;

		if (flSearchResults != null
				&& flSearchResults.getVisibility() == View.VISIBLE) {
			dualPane = true;
		}

		// This overrides the visibility test above, so dualPane depends only on the screen-size
		// check.
		dualPane = SeeYouActivity.isExtraLargeScreen(getActivity());

		// Only a first creation in dual pane puts a results fragment into its slot; a restore just
		// reads back the checked position.
		if (savedInstanceState == null) {
			if (dualPane) {
				showResults();
			}
		} else {
			curCheckPosition = savedInstanceState.getInt("curChoice", 0);
		}

		// Only single pane pages assets into this list, so only there does it need a loading
		// footer.
		if (!dualPane) {
			lvSearch.addFooterView(footerView);
			footerView.setVisibility(View.GONE);
		}

		ViewGroup header = (ViewGroup) getActivity().getLayoutInflater()
				.inflate(R.layout.search_main_header, lvSearch, false);
		header.setOnClickListener(onHeaderClick);
		// The header cannot be selected and takes list position 0. List position p therefore maps
		// to items index p - 1, and a row for items index i is child i - firstVisible + 1.
		lvSearch.addHeaderView(header, null, false);

		etSearchField = (EditText) header.findViewById(R.id.etSearchSearch);
		etSearchField.setOnEditorActionListener(onDoneClicked);

		// Request code 21 opens the account screen. onActivityResult runs the first search once
		// login succeeds, and loginAsked stops the onResume that follows from opening the screen a
		// second time.
		if (!CloudHandler.loggedIn) {
			Intent intent = new Intent(getActivity(),
					SettingsCloudAccountActivity.class);
			intent.putExtra("starting.for.result", true);
			startActivityForResult(intent, 21);
			loginAsked = true;
		} else {
			new Search(false).execute();
		}

	}

	/**
	 * Drops selected facets with the given name, by index; it clears the free-text facet before
	 * that facet is replaced or before a query is sent.
	 */
	private static void removeFacetFromSelected(String name) {
		for (int j = 0; j < facet_input_array.size(); j++) {
			if (facet_input_array.get(j).getName().equals(name)) {
				facet_input_array.remove(j);
			}
		}
	}

	ListView lvSearch;
	EditText etSearchField;

	TextView.OnEditorActionListener onDoneClicked = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				searchClicked();
			}
			// Returning false leaves the editor's own handling of the action in place.
			return false;
		}
	};

	View.OnClickListener onHeaderClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			searchClicked();
		}
	};

	/**
	 * Replaces the free-text facet with a new term facet whose friendly name and from value are
	 * the typed text; empty text only removes it. Search(true) then scrolls to the results header.
	 */
	public void searchClicked() {
		// hide keyboard
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etSearchField.getWindowToken(), 0);

		String text = etSearchField.getText().toString();

		if (text.length() > 0) {
			CJsonFacet facet = new CJsonFacet(SEARCH_STRING_ID,
					eFacetType.efTerm);
			facet.setFriendlyName(text);
			facet.setFrom(text);
			removeFacetFromSelected(SEARCH_STRING_ID);
			facet_input_array.add(0, facet);
		} else {
			removeFacetFromSelected(SEARCH_STRING_ID);
		}

		new Search(true).execute();
	}

	AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				final int position, long id) {

			if (items.size() > 0) {
				// Position 0 is the header and items.size() + 1 is the footer, so both are
				// ignored. With 10 items, tapping position 3 opens items.get(2).
				if (position <= 0 || position > items.size())
					return;

				Item item = items.get(position - 1);

				switch (item.type) {
				case 2: // facet
					// Replaces any selected facet of the same name, then queries again with the
					// new filter set.
					addToFacetInputArray(item.facet);
					new Search(true).execute();
					break;
				case 3: // asset
					CJAsset a = SeeYouActivity.fixExtension(item.asset);
					new LabelsActivity.DownloadFlight(getActivity())
							.execute(a);
					break;
				case 5: // "More" expander
					// position - 1 is the expander's items index; the animation reads the
					// expander's section from it.
					expandOrCollapse(position - 1, false);
					break;
				case 6: // "Less" expander
					expandOrCollapse(position - 1, true);
					break;
				default:
					break;
				}

			}
		}
	};

	/**
	 * index is an items index; the +1 in the child lookup skips the header. The item is removed
	 * only when the slide-out ends, and a new search starts afterwards if startNewSearch is set. A
	 * row that is off screen is removed at once without animation.
	 */
	public void removeItem(final int index, final boolean startNewSearch) {
		final Animation animation = AnimationUtils.loadAnimation(getActivity(),
				android.R.anim.slide_out_right);
		final View v = lvSearch.getChildAt(index
				- lvSearch.getFirstVisiblePosition() + 1);

		if (v != null) {
			v.startAnimation(animation);

			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					items.remove(index);
					adapter.notifyDataSetChanged();
					if (startNewSearch) {
						new Search(true).execute();
					}
				}
			});
		} else {
			items.remove(index);
			adapter.notifyDataSetChanged();
		}

	}

	private void expandOrCollapse(int section, boolean scrollToHeader) {
		// Taps are ignored while an animation runs, so two tasks never edit items at the same
		// time.
		if (!isAnimating) {
			new AnimateAndUpdateUI(scrollToHeader, section).execute();
		}
	}

	/**
	 * Posted so that it runs on the UI thread after the current layout pass. A target below the
	 * visible rows is overshot by the visible span minus 2, so it ends near the top. With rows 0
	 * to 9 visible, index 15 scrolls to 22.
	 */
	private void scrollTo(final int index) {
		lvSearch.post(new Runnable() {
			@Override
			public void run() {
				int firstItem = lvSearch.getFirstVisiblePosition();
				int lastItem = lvSearch.getLastVisiblePosition();
				if (index > lastItem) {
					lvSearch.smoothScrollToPosition(index
							+ (lastItem - firstItem - 2));
				} else {
					lvSearch.smoothScrollToPosition(index);
				}
			}
		});
	}

	/**
	 * Collects the same-name entries first and removes them after the loop, because removing
	 * during the for-each would throw. The new facet then goes to the end.
	 */
	private void addToFacetInputArray(CJsonFacet f) {
		ArrayList<CJsonFacet> sameName = new ArrayList<CJsonFacet>();
		for (CJsonFacet selected : facet_input_array) {
			if (selected.getName().equals(f.getName())) {
				sameName.add(selected);
			}
		}
		facet_input_array.removeAll(sameName);
		facet_input_array.add(f);
	}

	/**
	 * Dual pane swaps a new results fragment into its frame. Single pane starts the results
	 * activity with request code 1, and an OK result from it finishes this activity.
	 */
	public void showResults() {
		// search results
		if (dualPane) {
			SearchResultsFragment resultsFragment = SearchResultsFragment
					.newInstance();
			FragmentTransaction ft = getActivity().getSupportFragmentManager()
					.beginTransaction();
			ft.replace(R.id.flSearchResults, resultsFragment);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commit();
		} else {
			Intent intent = new Intent();
			intent.setClass(getActivity(),
					SearchActivity.SearchResultsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * Copies the facets in order; an empty list gives an empty CJsonFacetArray.
	 */
	private static CJsonFacetArray toFacetArray(ArrayList<CJsonFacet> facet_array) {
		if (facet_array.size() > 0) {
			CJsonFacetArray f = new CJsonFacetArray();
			for (int j = 0; j < facet_array.size(); j++) {
				f.AddFacet(facet_array.get(j));
			}
			return f;
		} else {
			return new CJsonFacetArray();
		}
	}

	/**
	 * Works only when the friendly name is missing or empty, and edits the facet it returns. For a
	 * range, from 10 and to 50 give "10 - 50", from 0 and to 50 give "< 50", and from 100 with an
	 * empty to gives "> 100". Other types take the from value. If no case matches, the name is
	 * left as it is.
	 */
	private CJsonFacet generateFacetFriendlyName(CJsonFacet f) {

		String friendlyName = "";

		if (f.getFriendlyName() == null || f.getFriendlyName().length() <= 0) {
			String from = f.getFrom();
			// generate facet friendly name
			if (f.getType() == eFacetType.efRange) {
				String to = f.getTo();

				if (to.length() > 0 && !from.equals("0")) {
					friendlyName = from + " - " + to;
				} else if (to.length() <= 0 && from.length() > 0) {
					friendlyName = "> " + from;
				} else if (to.length() > 0 && from.equals("0")) {
					friendlyName = "< " + to;
				}

			} else {
				friendlyName = from;
			}
		}
		if (friendlyName.length() > 0)
			f.setFriendlyName(friendlyName);

		return f;
	}

	/**
	 * Renames facets called "Unknown" to the localized text. It then finds any facet that follows
	 * its group's separator and is the last row or is followed by a non-facet row, meaning the
	 * group holds a single value. Every row of that section is removed, including its separator
	 * and expander.
	 */
	private void cleanGroups(String unknown) {
		// remove sections that hold only a single facet
		ArrayList<Integer> sections = new ArrayList<Integer>();
		for (int j = 0; j < items.size(); j++) {
			if (j > 0) {
				Item item = items.get(j);
				if (item.type == 2) {

					if (item.facet.getFriendlyName().equals("Unknown")) {
						items.get(j).facet
								.setFriendlyName(unknown);
					}

					Item previous = items.get(j - 1);
					if (previous.type == 4) {
						if (j < items.size() - 1) {
							Item next = items.get(j + 1);
							if (next.type != 2) {
								sections.add(item.section);
							}
						} else {
							sections.add(item.section);
						}
					}
				}
			}
		}
		ArrayList<Item> toRemove = new ArrayList<Item>();
		for (int i = 0; i < sections.size(); i++) {
			for (Item item : items) {
				if (item.section == sections.get(i)) {
					toRemove.add(item);
				}
			}
		}
		items.removeAll(toRemove);
	}

	/**
	 * Counts the facet rows with this name that the list shows now.
	 */
	private int expensiveCountItems(String facet_name) {
		int count = 0;
		for (int i = 0; i < items.size(); i++) {
			Item item = items.get(i);
			if (item.type == 2
					&& facet_name.equals(item.facet.getName()))
				count++;
		}
		return count;
	}

	/**
	 * Counts the entries in facets that have this name.
	 */
	private int expensiveCountArray(ArrayList<CJsonFacet> facets, String facet_name) {
		int count = 0;
		for (int i = 0; i < facets.size(); i++) {
			if (facet_name.equals(facets.get(i).getName()))
				count++;
		}
		return count;
	}

	/**
	 * Fewer shown rows than hidden_facets entries adds a More expander, more adds Less, and equal
	 * adds none. For example, 3 "year" rows against 8 "year" entries in hidden_facets gives More.
	 */
	private void addExpander(int section, String name) {
		int shown = expensiveCountItems(name);
		int hidden = expensiveCountArray(hidden_facets, name);
		if (shown < hidden)
			items.add(new Item(5, section));
		else if (shown > hidden)
			items.add(new Item(6, section));
	}

	/**
	 * Static, so every fragment instance shares the one account.
	 */
	private static CJAccount getAccount() {
		if (account == null) {
			account = new CJAccount();
			CloudHandler.getAccount(account);
		}

		return account;
	}

	/**
	 * Returns the first facet with the free-text name, or null.
	 */
	private static CJsonFacet getSearchStringFacet() {
		for (int i = 0; i < facet_input_array.size(); i++) {
			if (facet_input_array.get(i).getName().equals(SEARCH_STRING_ID)) {
				return facet_input_array.get(i);
			}
		}
		return null;
	}

	/**
	 * Rebuilds items from a fresh first page on a worker thread and installs a new adapter.
	 * scrollDown asks for a scroll to the results header once the list is built.
	 */
	class Search extends AsyncTask<Void, Void, Integer> {
		boolean scrollDown;
		private final String mStringSelected;
		// Taken here on the UI thread: the worker may run on after the fragment has left its activity.
		private final String mStringResults, mStringUnknown;

		public Search(boolean scrollDown) {
			super();
			this.scrollDown = scrollDown;
			mStringSelected = getActivity()
					.getString(R.string.Selected);
			mStringResults = getActivity().getString(R.string.SearchResults);
			mStringUnknown = getActivity().getString(R.string.Unknown);
		}

		@Override
		protected void onPreExecute() {
			// isLoading keeps getView from paging during the rebuild, and the reset makes
			// searchCloud count loaded assets from zero.
			isLoading = true;
			SearchMainFragment.numberOfLoaded = 0;
			// The last argument makes the dialog non-cancelable; it goes in onPostExecute, or in
			// onDestroy if the fragment is destroyed first.
			pd = ProgressDialog.show(
							getActivity(),
							"",
							getString(R.string.Loading) + " . . .",
							false, false);
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... nothing) {

			// New lists replace the static ones at once, while the current adapter keeps the old
			// list until onPostExecute installs a new one.
			items = new ArrayList<Item>();
			hidden_facets = new ArrayList<CJsonFacet>();
			CJsonSearchResult res = searchCloud(getActivity(), 0);
			int headerPosition = -1;

			if (res != null) {
				int section = 0;
				int curSection = 0;
				// add search string item
				if (facet_input_array.size() > 0) {
					items.add(new Item(mStringSelected, section));
					curSection++;
					for (int j = 0; j < facet_input_array.size(); j++) {
						Item selected = new Item(facet_input_array.get(j), section);
						selected.type = 1;
						items.add(selected);
					}
				}

				// add organized facets
				section = curSection;
				for (int j = 0; j < res.getFacets().GetSize(); j++) {
					CJsonFacet f = res.getFacets().GetFacet(j);
					f = generateFacetFriendlyName(f);
					hidden_facets.add(f);
				}

				CJsonFacet previous = null;
				// A new section starts whenever the name differs from the previous grouped facet,
				// so each run of equal names is one group. For names year, year, month: a year
				// header, two rows and a year expander, then a month header in the next section.
				for (int j = 0; j < res.getGroupedFacets().GetSize(); j++) {
					CJsonFacet f = res.getGroupedFacets().GetFacet(j);
					f = generateFacetFriendlyName(f);

					if (j > 0) { // 1 or more results
						previous = res.getGroupedFacets().GetFacet(j - 1);
						if (!f.getName().equals(previous.getName())) {
							// add expander button
							addExpander(section, previous.getName());
							section++;
							items.add(new Item(f.getName(), section));
						}
					} else {
						items.add(new Item(f.getName(), section));
					}

					// A facet with zero count adds no row but still counts for grouping.
					if (f.getCount() > 0)
						items.add(new Item(f, section));

					// end of cycle - add last expander button
					if (j == res.getGroupedFacets().GetSize() - 1) {
						previous = f;
						addExpander(section, previous.getName());
					}

				}

				// add assets
				if (dualPane) {

					CJsonArray found = res.getItems();
					CJAsset[] assets = new CJAsset[found.GetSize()];
					for (int k = 0; k < found.GetSize(); k++) {
						assets[k] = found.GetAsset(k);
					}

					SearchResultsFragment.addAssets(true, assets);

				} else {
					section++;
					items.add(new Item(
							mStringResults
									+ " (" + totalCount + ")", section));
					// The index of the results header row, kept for the scroll in onPostExecute.
					headerPosition = items.size() - 1;
					for (int i = 0; i < res.getItems().GetSize(); i++) {
						items.add(new Item(res.getItems().GetAsset(i), section));
					}
					
					if (res.getItems().GetSize()==0)
					{
						// A plain Item() row stands for an empty result.
						items.add(new Item());
					}
				}				

				cleanGroups(mStringUnknown);
			} else { // search error
				// On failure the results fragment gets null and the method returns -1.
				SearchResultsFragment.addAssets(true, null);
			}

			return headerPosition;
		}

		@Override
		protected void onPostExecute(Integer headerPosition) {

			// Skips touching the view and adapter once onDestroy has cleared isActRunning, or once
			// this task's fragment has left its activity (isActRunning is shared with a new one).
			if (isActRunning && isAdded()) {
				adapter = new SearchAdapter(getActivity(),
						R.layout.search_main_item, items);
				lvSearch.setAdapter(adapter);
				pd.dismiss();

				if (!dualPane && scrollDown && headerPosition!=-1) {
			    	scrollTo(headerPosition);    		
				}
			}

			// Cleared whether or not the UI was updated, so paging can start again.
			isLoading = false;
			super.onPostExecute(headerPosition);
		}

	}

	private static void showErrorDialog(final Context context,
			final Result result) {

		// The context is cast to Activity; the dialog is posted to the UI thread because this is
		// called from worker threads. A null context shows nothing.
		if (context != null) {
			((Activity) context).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					String error = "Can't get search results\nCode: "
							+ result.HttpCode;
					if (result.Errors.length() > 0) {
						error += "\n" + result.Errors;
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);
					builder.setTitle("Error");
					builder.setMessage(error)
							.setPositiveButton(R.string.OK,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									});
					builder.show();
				}
			});
		}
	}

	/**
	 * Runs on worker threads. It uses the free-text facet's friendly name as the query string and
	 * sends only the other selected facets as filters, skipping numberToSkip assets. It then
	 * updates totalCount, numberOfLoaded and canLoadMore.
	 */
	private static CJsonSearchResult searchCloud(Context context,
												 int numberToSkip) {

		String searchString = "";
		CJsonFacet f = getSearchStringFacet();
		if (f != null) {
			searchString = f.getFriendlyName();
		}

		// after creating search string, delete it from facet array
		removeFacetFromSelected(SEARCH_STRING_ID);

		CJsonSearchResult res;
		Result result = new Result();
		res = CloudHandler.searchAssets(getAccount(), eAssetScope.atPrivate, searchString,
				numberToSkip, PAGE_SIZE, toFacetArray(facet_input_array),
				"", result);

		if (result.Errors.length() > 0) {
			showErrorDialog(context, result);
		}

		if (res != null) {
			totalCount = res.getItems().getTotalCount();
			numberOfLoaded = numberOfLoaded + res.getItems().GetSize();

			// A full page of 20 keeps canLoadMore true, and a page of 7 clears it. A final page of
			// exactly 20 leads to one more request, whose empty reply then clears the flag.
			if (res.getItems().GetSize() < PAGE_SIZE) {
				canLoadMore = false;
			} else {
				canLoadMore = true;
			}
		} else {
			canLoadMore = false;
		}
		
		// A non-empty query string means f was found, so it goes back on the end of the list.
		if (searchString.length()>0)
			facet_input_array.add(f);

		return res;
	}

	@Override
	public void onDestroy() {
		// Pending Search and LoadMore tasks check this before touching views.
		isActRunning = false;
		if (pd != null)
			pd.dismiss();
		super.onDestroy();
	}

	@Override
	public void onResume() {

		// The reset below means a later resume, while the user is still logged out, opens the
		// account screen again.
		if (!CloudHandler.loggedIn && !loginAsked) {
			Intent intent = new Intent(getActivity(),
					SettingsCloudAccountActivity.class);
			intent.putExtra("starting.for.result", true);
			startActivityForResult(intent, 21);
		}
		loginAsked = false;

		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("curChoice", curCheckPosition);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Passes the results activity's OK data on to this activity's caller and closes it.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			getActivity().setResult(Activity.RESULT_OK, data);
			getActivity().finish();
		}

		// The first search runs only after a successful login.
		if (requestCode == 21 && resultCode == Activity.RESULT_OK
				&& CloudHandler.loggedIn) {
			new Search(false).execute();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Expands or collapses one facet group. It fades out the group's rows, swaps them with the
	 * matching hidden_facets entries, slides the rows below, and fades the new rows in. Sleeps in
	 * doInBackground set the pace between the progress events, and the list edits are posted to
	 * lvSearch so that they run on the UI thread.
	 */
	class AnimateAndUpdateUI extends AsyncTask<Void, Integer, Void> {

		Animation deleteAnim, refreshAnim;
		TranslateAnimation transAnim;
		boolean scrollToHeader;
		/**
		 * section holds the expander's items index; the group's real section is read from that
		 * item.
		 */
		int headerpos, section;

		public AnimateAndUpdateUI(boolean scrollToHeader, int section) {
			this.scrollToHeader = scrollToHeader;
			this.section = section;
		}

		final int DELETE_ANIM_ID = android.R.anim.fade_out;
		final int REFRESH_ANIM_ID = android.R.anim.fade_in;

		final long REFRESH_DURATION = 150;
		final long DELETE_DURATION = 150;
		final long MOVE_DURATION = 150;

		/**
		 * Codes sent as progress[0]; progress[1] is an items index, and for a move progress[2] is
		 * the row shift.
		 */
		final int EVENT_REFRESH = 0;
		final int EVENT_MOVE_DOWN = -2;
		final int EVENT_DELETE = -3;
		final int EVENT_UPDATE_ONLY = -5;

		@Override
		protected void onPreExecute() {
			// Set here and cleared in onPostExecute, so taps during the animation are ignored.
			isAnimating = true;
			refreshAnim = AnimationUtils.loadAnimation(getActivity(),
					REFRESH_ANIM_ID);
			refreshAnim.setDuration(REFRESH_DURATION);
			deleteAnim = AnimationUtils.loadAnimation(getActivity(),
					DELETE_ANIM_ID);
			deleteAnim.setDuration(DELETE_DURATION);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			Item item = items.get(section);
			Item movingItem;
			headerpos = 0;
			ArrayList<CJsonFacet> shownFacets = new ArrayList<CJsonFacet>();
			ArrayList<Integer> delete_pos = new ArrayList<Integer>();
			ArrayList<Integer> move_pos = new ArrayList<Integer>();
			int sectionMoving = 0;
			boolean scrolldown = false;
			String facet_name = null;

			// Within the group this records the facet rows to delete and the separator index, and
			// flips the expander. Less becoming More is a collapse, which also sets scrolldown.
			for (int j = 0; j < items.size(); j++) {
				Item i = items.get(j);

				if (i.section == item.section) {
					if (i.type == 2) {
						shownFacets.add(i.facet);
						delete_pos.add(j); // put animation

						facet_name = i.facet.getName();
						sectionMoving = i.section;
					} else if (i.type == 4) {
						headerpos = j;
					} else {
						// swap "Less" and "More" expanders
						if (i.type == 6) {
							i.type = 5;
							scrolldown = true;
						} else if (i.type == 5) {
							i.type = 6;
						}
					}
				}
			}

			// New rows go in right after the group's separator.
			int offs = 1;

			// On a collapse the separator is scrolled back into view first, with 600 ms for the
			// smooth scroll.
			if (scrollToHeader) {
				publishProgress(EVENT_UPDATE_ONLY);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (lvSearch.getFirstVisiblePosition() > headerpos
						|| headerpos > lvSearch.getFirstVisiblePosition()
								+ lvSearch.getChildCount()) {
					scrollTo(headerpos);
					try {
						Thread.sleep(600);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			}

			// delete
			for (int d = delete_pos.size() - 1; d >= 0; d--) {
				int i = delete_pos.get(d);
				items.get(i).type = 7;
				publishProgress(EVENT_DELETE, i);
			}

			try {
				Thread.sleep(MOVE_DURATION);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			publishProgress(EVENT_UPDATE_ONLY);

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Rows are removed and inserted on the UI thread, in turn with the progress updates,
			// and the list is told of each change at once.
			lvSearch.post(new Runnable() {
				@Override
				public void run() {
					// Removes from the highest index down so the lower indexes stay valid:
					// delete_pos [3,4,5] removes 5, then 4, then 3.
					for (int d = delete_pos.size() - 1; d >= 0; d--) {
						int i = delete_pos.get(d);
						try {
							items.remove(i);
						} catch (IndexOutOfBoundsException e) {
						}
					}
					adapter.notifyDataSetChanged();
				}
			});

			// Hidden entries with the group's name become invisible rows at the separator index +
			// 1, + 2 and so on. The rows shown before go into hidden_facets in their place, so the
			// next tap swaps them back. With 3 shown and 8 hidden, 8 rows go in and hidden then
			// holds 3.
			final ArrayList<Item> moving = new ArrayList<Item>();
			int start_pos = headerpos + offs;
			ArrayList<CJsonFacet> prevHidden = new ArrayList<CJsonFacet>();
			for (int j = 0; j < hidden_facets.size(); j++) {
				CJsonFacet f = hidden_facets.get(j);
				if (f.getName().equals(facet_name)) {
					movingItem = new Item(f, sectionMoving);
					movingItem.type = 7;
					move_pos.add(start_pos);
					moving.add(movingItem);
					prevHidden.add(f);
					start_pos++;
				}
			}

			hidden_facets.removeAll(prevHidden);
			hidden_facets.addAll(shownFacets);
			lvSearch.post(new Runnable() {
				@Override
				public void run() {
					items.addAll(headerpos + offs, moving);
					adapter.notifyDataSetChanged();
				}
			});

			// move down
			publishProgress(EVENT_MOVE_DOWN, section,
					move_pos.size() - delete_pos.size());

			try {
				Thread.sleep(MOVE_DURATION);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// invisible
			publishProgress(EVENT_UPDATE_ONLY);

			// refresh
			for (int d = 0; d < move_pos.size(); d++) {
				int i = move_pos.get(d);
				try {
					moving.get(d).type = 2;
					publishProgress(EVENT_REFRESH, i);
				} catch (IndexOutOfBoundsException e) {
				}
			}

			// After a collapse the rows from the last inserted one to the bottom of the screen
			// fade in too. With pos 12, first visible 5 and 15 children, childIndex is 8 and 7
			// rows refresh.
			if (scrolldown) {
				int pos = move_pos.get(move_pos.size() - 1);
				int childIndex = pos - lvSearch.getFirstVisiblePosition() + 1;
				int rowsAfter = lvSearch.getChildCount() - childIndex;
				for (int i = 0; i < rowsAfter; i++) {
					publishProgress(EVENT_REFRESH, pos + i);
				}

			}

			try {
				Thread.sleep(MOVE_DURATION);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// invisible
			publishProgress(EVENT_UPDATE_ONLY);

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

			if (progress[0] == EVENT_REFRESH) {
				int i = progress[1];
				// The +1 skips the header row.
				View v = lvSearch.getChildAt(i
						- lvSearch.getFirstVisiblePosition() + 1);
				refreshAnim.setDuration(REFRESH_DURATION);
				if (v != null)
					v.startAnimation(refreshAnim);
			} else if (progress[0] == EVENT_DELETE) {
				int i = progress[1];
				View v = lvSearch.getChildAt(i
						- lvSearch.getFirstVisiblePosition() + 1);
				refreshAnim.setDuration(REFRESH_DURATION);
				if (v != null)
					v.startAnimation(deleteAnim);
			} else if (progress[0] == EVENT_UPDATE_ONLY) {
				adapter.notifyDataSetChanged();
			} else if (progress[0] == EVENT_MOVE_DOWN) {
				// Translates progress[1] into a child index and measures one row's height from the
				// child before it. Every visible child at or after that index slides by height
				// times move_length. The index expression reduces to the loop counter a.
				int facet_group_pos = progress[1] - lvSearch.getFirstVisiblePosition()
						+ 1;

				int move_length = progress[2];
				View row = lvSearch.getChildAt(facet_group_pos - 1);
				if (row != null) {
					transAnim = new TranslateAnimation(0, 0, 0, row.getHeight()
							* move_length);
					transAnim.setInterpolator(getActivity(),
							android.R.anim.decelerate_interpolator);
					transAnim.setDuration(MOVE_DURATION);
					int visibleCount = lvSearch.getChildCount();
					for (int a = 0; a < visibleCount; a++) {
						int index = lvSearch.getFirstVisiblePosition() + a + 1
								- (lvSearch.getFirstVisiblePosition() + 1);
						if (facet_group_pos <= index) {
							View child = lvSearch.getChildAt(index);
							if (child != null) {
								child.startAnimation(transAnim);
							}
						}
					}
				}
			}

			super.onProgressUpdate(progress);

		}

		@Override
		protected void onPostExecute(Void nothing) {
			isAnimating = false;
			super.onPostExecute(nothing);
		}
	}

	/**
	 * Caches a row's child views in its tag, so recycled rows skip the findViewById calls.
	 */
	static class SearchDataHolder {
		LinearLayout llFacet, llAsset, llSep, llSelected, llLine;
		TextView a_tvName, f_tvName, a_tvMetadata, s_tvName;
		TextView sel_tvName, sel_tvSubTitle;
		ImageView sel_ivDelete;
		ImageView ex_ivIcon;
		TextView ex_tvName;
		LinearLayout llExpander;
		LinearLayout llNoRes;
	}

	public class SearchAdapter extends ArrayAdapter<Item> {
		Context context;
		int layoutResourceId;
		ArrayList<Item> data;

		public SearchAdapter(Context context, int layoutResourceId,
				ArrayList<Item> data) {
			super(context, layoutResourceId, data);
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			this.data = data;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			SearchDataHolder holder;

			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.search_main_item, null);
				holder = new SearchDataHolder();

				holder.llFacet = (LinearLayout) convertView
						.findViewById(R.id.llSearchFacet);
				holder.f_tvName = (TextView) convertView
						.findViewById(R.id.tvSearchFacetName);
				holder.llAsset = (LinearLayout) convertView
						.findViewById(R.id.llSearchAsset);
				holder.a_tvName = (TextView) convertView
						.findViewById(R.id.tvSearchAssetName);
				holder.a_tvMetadata = (TextView) convertView
						.findViewById(R.id.tvSearchAssetMetadata);
				holder.llSep = (LinearLayout) convertView
						.findViewById(R.id.llSearchSeparator);
				holder.s_tvName = (TextView) convertView
						.findViewById(R.id.tvSearchSeparator);
				holder.llSelected = (LinearLayout) convertView
						.findViewById(R.id.llSearchSelected);
				holder.sel_tvName = (TextView) convertView
						.findViewById(R.id.tvSearchSelectedName);
				holder.sel_tvSubTitle = (TextView) convertView
						.findViewById(R.id.tvSearchSelectedSubtitle);
				holder.sel_ivDelete = (ImageView) convertView
						.findViewById(R.id.ivSearchDeleteSelected);
				holder.llLine = (LinearLayout) convertView
						.findViewById(R.id.llSearchLine);
				holder.llExpander = (LinearLayout) convertView
						.findViewById(R.id.llSearchExpander);
				holder.ex_tvName = (TextView) convertView
						.findViewById(R.id.tvSearchExpanderName);
				holder.ex_ivIcon = (ImageView) convertView
						.findViewById(R.id.ivSearchExpander);
				holder.llNoRes = (LinearLayout) convertView
						.findViewById(R.id.llSearchNoResults);
				convertView.setTag(holder);
			} else {
				holder = (SearchDataHolder) convertView.getTag();
			}

			final Item item = data.get(position);

			// A recycled view may still show another row type, so every part is hidden first and
			// then the one for item.type is shown.
			holder.llAsset.setVisibility(View.GONE);
			holder.llFacet.setVisibility(View.GONE);
			holder.llSep.setVisibility(View.GONE);
			holder.llSelected.setVisibility(View.GONE);
			holder.llLine.setVisibility(View.VISIBLE);
			holder.llExpander.setVisibility(View.GONE);
			holder.llNoRes.setVisibility(View.GONE);

			switch (item.type) {
			case 2: // facet
				holder.llFacet.setVisibility(View.VISIBLE);
				holder.f_tvName
						.setText(item.facet.getFriendlyName() + " ("
								+ item.facet.getCount() + ")");
				break;
			case 3: // asset
				holder.llAsset.setVisibility(View.VISIBLE);
				holder.a_tvName.setText(item.asset.getName());
				CJMetaFlight mf = item.asset.GetMetaFlight();
				holder.a_tvMetadata
						.setText(LabelsAssetsFragment.getMetadataString(
								getActivity(), mf));
				break;
			case 4: // separator
				holder.llSep.setVisibility(View.VISIBLE);
				holder.llLine.setVisibility(View.GONE);
				holder.s_tvName.setText(translateFacetName(item.separator));
				break;
			case 1: // selected facet
				holder.llSelected.setVisibility(View.VISIBLE);
				holder.sel_tvName.setText(item.facet.getFriendlyName());
				holder.sel_tvSubTitle.setText(translateFacetName(item.facet
						.getName()));
				holder.sel_ivDelete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// position is the items index here, because the adapter excludes the
						// header; the row animates out and a new search follows.
						facet_input_array.remove(item.facet);
						removeItem(position, true);
					}
				});
				break;
			case 5: // "More" expander
				holder.llExpander.setVisibility(View.VISIBLE);
				holder.ex_ivIcon.setImageResource(R.drawable.ic_expander2_open);
				holder.ex_tvName.setText(getString(R.string.More) + "...");
				break;
			case 6: // "Less" expander
				holder.llExpander.setVisibility(View.VISIBLE);
				holder.ex_ivIcon
						.setImageResource(R.drawable.ic_expander2_closed);
				holder.ex_tvName.setText(getString(R.string.Less) + "...");
				break;
			case 7: // facet hidden while animating
				holder.llFacet.setVisibility(View.INVISIBLE);
				holder.llLine.setVisibility(View.GONE);
				break;
			case 8: // no results
				holder.llNoRes.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
			
			///// check last item and if isloading to add more items
			if (position==adapter.getCount()-1) {
				if (!isLoading && canLoadMore && !dualPane){ 
					loadMore(getActivity());
				}
			}

			return convertView;
		}

	}

	/**
	 * Maps known facet source names to localized labels; any other name, empty included, comes
	 * back unchanged.
	 */
	private String translateFacetName(String facetSourceName) {
		String replace = facetSourceName;
		if (!replace.equals("")) {
			if (replace.equals("duration")) {
				replace = getActivity().getString(R.string.Duration);
			} else if (replace.equals("year")) {
				replace = getActivity().getString(R.string.Facet_Name_Year);
			} else if (replace.equals("month")) {
				replace = getActivity().getString(R.string.Facet_Name_Moth);
			} else if (replace.equals("distance")) {
				replace = getActivity().getString(R.string.Distance);
			} else if (replace.equals("fai_triangle")) {
				replace = getActivity().getString(R.string.Facet_Name_FAItriangle);
			} else if (replace.equals("takeoff_continent")) {
				replace = getActivity().getString(R.string.Facet_Name_TakeoffContinent);
			} else if (replace.equals("takeoff_country")) {
				replace = getActivity().getString(R.string.Facet_Name_TakeoffCountry);
			} else if (replace.equals("takeoff_state")) {
				replace = getActivity().getString(R.string.Facet_Name_TakeoffState);
			} else if (replace.equals("takeoff_airport")) {
				replace = getActivity().getString(R.string.Facet_Name_TakeoffLocation);
			} else if (replace.equals("selected_search_string")) {
				replace = getActivity().getString(R.string.SearchString);
			}
		}
		return replace;
	}

	public static void loadMore(Context context) {
		new LoadMore().execute(context);
	}

	/**
	 * Fetches the next page, skipping numberOfLoaded assets. It shows the footer while the page
	 * loads and hands the assets to the results fragment or appends them to items.
	 */
	static class LoadMore extends AsyncTask<Context, CJAsset, CJAsset[]> {

		@Override
		protected void onPreExecute() {
			isLoading = true;
			if (!dualPane) {
				footerView.setVisibility(View.VISIBLE);
			}
			super.onPreExecute();
		}

		@Override
		protected CJAsset[] doInBackground(Context... params) {

			CJAsset [] asset_array;
			CJsonSearchResult res = searchCloud(params[0], numberOfLoaded);
			if (res == null) {
				// Dual pane always needs an array to hand to the results fragment. Single pane has
				// nothing to append and returns null.
				return dualPane ? new CJAsset[0] : null;
			}
			// Copies the page into an array so the UI thread can use it after the worker ends.
			asset_array = new CJAsset[res.getItems().GetSize()];

			for (int i = 0; i < res.getItems().GetSize(); i++) {
				asset_array[i] = res.getItems().GetAsset(i);
			}

			return asset_array;
		}

		@Override
		protected void onPostExecute(CJAsset[] assets) {

			if (dualPane) {
				// The assets go to the results fragment only while it is running.
				if (SearchResultsFragment.act_running) {
					SearchResultsFragment.addAssets(false, assets);
				}
			} else {
				// Assets loaded later are added to items here, on the UI thread that draws them.
				if (assets != null) {
					for (int i = 0; i < assets.length; i++) {
						// Appended rows get section 99, not the results header's section.
						items.add(new Item(assets[i], 99));
					}
				}
				// The new rows stay in items even when the fragment is gone; only the adapter and
				// footer are skipped.
				if (isActRunning) {
					adapter.notifyDataSetChanged();
					footerView.setVisibility(View.GONE);
				}
			}
			isLoading = false;
			super.onPostExecute(assets);
		}
	}
}
