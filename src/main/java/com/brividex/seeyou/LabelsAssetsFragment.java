/*
 * Each page is loaded by CloudHandler.getAssets on a background thread, in the private or public
 * scope chosen by the "asset.visibility" argument, and appended to assets, the list the adapter
 * wraps. The flags loading and allLoaded gate the scroll listener, so only one page is requested
 * at a time and none after the last. running keeps a finished load from touching views while the
 * fragment is stopped. Deleting goes through a confirmation dialog and a DeleteAssetTask, whose
 * success removes the row from the same list.
 */
package com.brividex.seeyou;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brividex.cloud.CJAccount;
import com.brividex.cloud.CJMetaFlight;
import com.brividex.cloud.CJsonArray;
import com.brividex.cloud.eAssetFilter;
import com.brividex.cloud.eAssetScope;
import com.brividex.nuilibs.CloudHandler;
import com.brividex.nuilibs.Functions;

import java.util.ArrayList;

/**
 * The flights of one label (filter "label" and its id), or of the whole scope (empty filter and
 * id), in pages of PAGE_SIZE; the next page loads when the list nears its end. A tap downloads
 * and opens the flight, the delete icon removes a private flight from the cloud.
 */
public class LabelsAssetsFragment extends Fragment {
	/**
	 * Both the count requested and the end test: a page of 20 may have more after it, a page of 13
	 * is the last; with exactly 40 flights a third request returns 0 rows and ends paging.
	 */
	public static final int PAGE_SIZE = 20;
	/**
	 * Set while a page loads; the hosting activities ignore Back meanwhile.
	 */
	public static boolean lock = false;

	ListView lvAssets;
	TextView tvEmpty;
	View footerView;
	ArrayList<UiAsset> assets = new ArrayList<UiAsset>();
	AssetsAdapter adapter;
	/**
	 * loading belongs to this fragment while lock is static and shared; running is true between
	 * onStart and onStop.
	 */
	boolean loading, allLoaded, running;

	public static LabelsAssetsFragment newInstance(String filter, String id, String label, int visibility) {
		LabelsAssetsFragment f = new LabelsAssetsFragment();

		// The same keys as the intent extras of LabelAssetsActivity and ChannelAssetsActivity.
		Bundle args = new Bundle();
		args.putString("label.filter", filter);
		args.putString("label.id", id);
		args.putString("label.label", label);
		args.putInt("asset.visibility", visibility);
		f.setArguments(args);

		return f;
	}

	/**
	 * One line for a flight row, e.g. "2016-05-14, Jane Doe, LS8". Null metadata gives "".
	 */
	public static String getMetadataString(Context context, CJMetaFlight meta) {
		if (meta == null)
			return "";
		String line = "";
		String[] parts = { meta.getDate(), meta.getPilot(), meta.getGlider() };
		// Null or empty parts are skipped without leaving stray commas: date "", pilot "A", glider
		// "B" gives "A, B".
		for (String p : parts) {
			if (p != null && p.length() > 0)
				line += (line.length() > 0 ? ", " : "") + p;
		}
		return line;
	}

	boolean isPrivate() {
		// Any visibility other than the public scope counts as private, both for the scope loaded
		// and for showing the delete icon.
		return getArguments().getInt("asset.visibility") != eAssetScope.atPublic.swigValue();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null)
			return null;

		return inflater.inflate(R.layout.labels_assets, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getActivity().setTitle(getArguments().getString("label.label"));

		lvAssets = (ListView) getView().findViewById(R.id.lvLabelAssets);
		tvEmpty = (TextView) getView().findViewById(R.id.tvLabelAssetsEmpty);
		footerView = LayoutInflater.from(getActivity()).inflate(R.layout.labels_assets_list_footer, null, false);
		// The footer is added before setAdapter, which older platform versions require; it stays
		// hidden until a page loads.
		lvAssets.addFooterView(footerView);
		footerView.setVisibility(View.GONE);

		adapter = new AssetsAdapter(getActivity(), assets);
		lvAssets.setAdapter(adapter);
		lvAssets.setOnItemClickListener(onItemClick);
		lvAssets.setOnScrollListener(onScroll);

		// The first page starts at 0; later pages use assets.size() as their offset, so each
		// request continues where the rows already appended end.
		new LoadAssets().execute(0);
	}

	@Override
	public void onStart() {
		running = true;
		super.onStart();
	}

	@Override
	public void onStop() {
		running = false;
		super.onStop();
	}

	AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The loading footer is not a flight.
			if (position >= assets.size())
				return;
			new LabelsActivity.DownloadFlight(getActivity()).execute(SeeYouActivity.fixExtension(assets.get(position).asset));
		}
	};

	AbsListView.OnScrollListener onScroll = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		// With 20 rows plus the footer totalItemCount is 21; first visible 12 with 7 visible gives
		// 19 <= 19, so offset 20 loads. assets.size() > 0 stops an empty list from requesting
		// pages.
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// The next page starts when the last visible row is within two of the end.
			if (!loading && !allLoaded && assets.size() > 0 && totalItemCount - 2 <= firstVisibleItem + visibleItemCount)
				new LoadAssets().execute(assets.size());
		}
	};

	/**
	 * Loads one page from the offset given; a page shorter than PAGE_SIZE is the last.
	 */
	class LoadAssets extends AsyncTask<Integer, Void, CJsonArray> {
		String[] error = new String[1];

		@Override
		protected void onPreExecute() {
			loading = true;
			lock = true;
			footerView.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected CJsonArray doInBackground(Integer... offset) {
			CJAccount acc = new CJAccount();
			CloudHandler.getAccount(acc);
			Bundle args = getArguments();
			return CloudHandler.getAssets(acc, isPrivate() ? eAssetScope.atPrivate : eAssetScope.atPublic,
					eAssetFilter.afFlights.swigValue(), args.getString("label.filter"), args.getString("label.id"),
					offset[0], PAGE_SIZE, "", error);
		}

		@Override
		protected void onPostExecute(CJsonArray result) {
			// A load that ends while stopped drops its rows but still clears loading and lock
			// below, so Back is never left blocked and allLoaded is left as it was.
			if (running) {
				// Nothing is shown when error[0] is null or empty, which is the case for a
				// successful page.
				Functions.showErrorDialog(getActivity(), error[0]);
				// A null result also ends paging, so a failing request is not repeated on every
				// scroll.
				if (result == null || result.GetSize() < PAGE_SIZE)
					allLoaded = true;
				if (result != null) {
					for (int i = 0; i < result.GetSize(); i++)
						assets.add(new UiAsset(result.GetAsset(i)));
				}
				adapter.notifyDataSetChanged();
				footerView.setVisibility(View.GONE);
				tvEmpty.setVisibility(assets.size() > 0 ? View.GONE : View.VISIBLE);
			}
			loading = false;
			lock = false;
		}
	}

	void deleteAsset(final UiAsset ua) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.AreYouSure)
				.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new DeleteAssetTask(getActivity(), ua) {
							@Override
							protected void onPostExecute(Boolean result) {
								super.onPostExecute(result);
								// The row is removed only when the delete task reports true; after
								// a failure the list keeps it.
								if (result) {
									assets.remove(ua);
									adapter.notifyDataSetChanged();
									tvEmpty.setVisibility(assets.size() > 0 ? View.GONE : View.VISIBLE);
								}
							}
						}.execute();
					}
				})
				.setNegativeButton(R.string.No, null);
		builder.create().show();
	}

	static class AssetHolder {
		TextView tvName;
		TextView tvMetadata;
		ImageView ivDelete;
	}

	class AssetsAdapter extends ArrayAdapter<UiAsset> {
		public AssetsAdapter(Context context, ArrayList<UiAsset> data) {
			super(context, R.layout.labels_assets_list_item, data);
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {
			AssetHolder holder;
			// Child views are looked up once per inflated row; a recycled row takes them from its
			// tag.
			if (row == null) {
				row = LayoutInflater.from(getContext()).inflate(R.layout.labels_assets_list_item, null);
				holder = new AssetHolder();
				holder.tvName = (TextView) row.findViewById(R.id.tvLabelAssetName);
				holder.tvMetadata = (TextView) row.findViewById(R.id.tvLabelAssetMetadata);
				holder.ivDelete = (ImageView) row.findViewById(R.id.ivLabelAssetDelete);
				row.setTag(holder);
			} else {
				holder = (AssetHolder) row.getTag();
			}

			final UiAsset ua = getItem(position);
			holder.tvName.setText(ua.asset.getName());
			holder.tvMetadata.setText(getMetadataString(getContext(), ua.asset.GetMetaFlight()));
			// Only the account's own flights can be deleted.
			holder.ivDelete.setVisibility(isPrivate() ? View.VISIBLE : View.GONE);
			// The listener is set again on each bind, because a recycled row would otherwise
			// delete the flight it showed before.
			holder.ivDelete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					deleteAsset(ua);
				}
			});
			return row;
		}
	}
}
