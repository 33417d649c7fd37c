package com.brividex.seeyou;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brividex.cloud.CJAsset;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The results of SearchMainFragment's search: the total count, then the flights found, the next
 * page loading when the last row shows. A tap downloads and opens the flight.
 */
public class SearchResultsFragment extends Fragment {
	/**
	 * True only between onStart and onStop.
	 */
	public static boolean act_running = false;
	/**
	 * Static, so results handed in before the fragment shows are kept.
	 */
	static ArrayList<CJAsset> assets = new ArrayList<CJAsset>();
	static ResultsAdapter adapter;
	static TextView tvCount, tvEmpty;

	public static SearchResultsFragment newInstance() {
		return new SearchResultsFragment();
	}

	/**
	 * Replaces the results, or appends a page when replace is false; null clears them. Callers run
	 * off the UI thread, so the list changes on the UI thread.
	 */
	public static void addAssets(final boolean replace, final CJAsset[] a) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (replace || a == null)
					assets.clear();
				if (a != null)
					assets.addAll(Arrays.asList(a));
				if (act_running && adapter != null)
					showAssets();
			}
		});
	}

	static void showAssets() {
		adapter.notifyDataSetChanged();
		tvCount.setText(tvCount.getContext().getString(R.string.SearchResults) + " (" + SearchMainFragment.totalCount + ")");
		tvEmpty.setVisibility(assets.size() > 0 ? View.GONE : View.VISIBLE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null)
			return null;

		return inflater.inflate(R.layout.search_results, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ListView lvResults = (ListView) getView().findViewById(R.id.lvSearchResults);
		tvCount = (TextView) getView().findViewById(R.id.tvSearchResultsCount);
		tvEmpty = (TextView) getView().findViewById(R.id.tvSearchResultsEmpty);
		adapter = new ResultsAdapter(getActivity(), assets);
		lvResults.setAdapter(adapter);
		lvResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				new LabelsActivity.DownloadFlight(getActivity()).execute(SeeYouActivity.fixExtension(assets.get(position)));
			}
		});
	}

	@Override
	public void onStart() {
		act_running = true;
		super.onStart();
		showAssets();
	}

	@Override
	public void onStop() {
		act_running = false;
		super.onStop();
	}

	class ResultsAdapter extends ArrayAdapter<CJAsset> {
		public ResultsAdapter(Context context, ArrayList<CJAsset> data) {
			super(context, R.layout.labels_assets_list_item, data);
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {
			if (row == null)
				row = LayoutInflater.from(getContext()).inflate(R.layout.labels_assets_list_item, null);
			CJAsset asset = getItem(position);
			((TextView) row.findViewById(R.id.tvLabelAssetName)).setText(asset.getName());
			((TextView) row.findViewById(R.id.tvLabelAssetMetadata)).setText(
					LabelsAssetsFragment.getMetadataString(getContext(), asset.GetMetaFlight()));
			row.findViewById(R.id.ivLabelAssetDelete).setVisibility(View.GONE);

			// The last row asks SearchMainFragment for the next page.
			if (position == getCount() - 1 && !SearchMainFragment.isLoading && SearchMainFragment.canLoadMore)
				SearchMainFragment.loadMore(getActivity());
			return row;
		}
	}
}
