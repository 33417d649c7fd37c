/*
 * Lists the signed-in user's private waypoint and airspace assets from the cloud in pages of
 * DOWNLOAD_COUNT and downloads the one tapped. loadCloud either runs LoadCloudAssets for the first
 * page or first opens the account screen and loads when it returns logged in. Scrolling near the
 * end runs MoreFiles with the current item count as offset, appending to the static list_items
 * that CloudAdapter wraps. The loading and all_loaded flags stop scrolling from starting a page
 * while one is loading, and stop paging after a short page. A tapped asset goes through
 * DownloadAsset, which on success returns the downloaded file's path as the hosting activity's
 * result and finishes it.
 */
package com.brividex.seeyou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.Toast;

import com.brividex.cloud.CJAccount;
import com.brividex.cloud.CJAsset;
import com.brividex.cloud.CJsonArray;
import com.brividex.cloud.eAssetFilter;
import com.brividex.cloud.eAssetScope;
import com.brividex.nuilibs.CloudHandler;
import com.brividex.nuilibs.Functions;

import java.io.File;
import java.util.ArrayList;

public class FilesOpenCloudFragment extends Fragment {

	/**
	 * Page size for every request; a page shorter than this marks the end of the list.
	 */
	private static final int DOWNLOAD_COUNT = 20;
	TextView tvNoFiles;

	/**
	 * Static, so the adapter and list_items are shared by every instance; each first-page load
	 * clears list_items.
	 */
	static CloudAdapter adapter;
	static ArrayList<AssetData> list_items = new ArrayList<FilesOpenCloudFragment.AssetData>();
	View footerView;
	/**
	 * Set while a page is being fetched; onScroll starts no request while it is true.
	 */
	boolean loading;
	static int ind;
	static ListView lvCloud;
	/**
	 * Results arriving after onStop leave the views untouched; a first page arriving then is
	 * loaded again in onStart.
	 */
	public static boolean activity_running = true;
	/**
	 * all_loaded stops paging once a short page arrives; reload is set when the first page
	 * finishes while the screen is stopped.
	 */
	boolean all_loaded, reload;
	/**
	 * The first page's progress dialog; onDestroy dismisses it when the screen goes first.
	 */
	ProgressDialog pd;

	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (!loading && !all_loaded) {
				// Fires within two rows of the end, and totalItemCount includes the footer: with
				// 20 items plus the footer (21), first visible 12 and 7 visible, 19 <= 19 requests
				// items from offset 20.
				if (totalItemCount - 2 <= firstVisibleItem + visibleItemCount) {
					new MoreFiles().execute(list_items.size(), DOWNLOAD_COUNT);
				}
			}
		}
	};

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The loading footer is not an asset
			if (adapter == null || position >= adapter.getCount()) {
				return;
			}
			AssetData ad = adapter.getItem(position);
			openItem(ad.asset,position);
		}
	};

	public static FilesOpenCloudFragment newInstance(int index) {
		FilesOpenCloudFragment f = new FilesOpenCloudFragment();

		// Supply index input as an argument.
		Bundle args = new Bundle();
		args.putInt("index", index);
		f.setArguments(args);
		// Stored in a static field, so the latest call's index is shared by all instances.
		ind = index;
		return f;
	}

	public int getShownIndex() {
		return getArguments().getInt("index", 0);
	}

	private void setEmpty(boolean setEmpty){
		if(setEmpty){
			tvNoFiles.setVisibility(View.VISIBLE);
		}
		else{
			tvNoFiles.setVisibility(View.GONE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}

		return inflater.inflate(R.layout.files_open_cloud, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(
				getString(R.string.From) + " " + getString(R.string.Cloud));
		all_loaded = false;

		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerView = inflater.inflate(R.layout.labels_assets_list_footer,
				null, false);

		lvCloud = (ListView) getActivity().findViewById(R.id.lvFilesOpenCloud);
		tvNoFiles = (TextView) getActivity().findViewById(R.id.tvNoFilesFound);
		lvCloud.addFooterView(footerView);
		// The footer stays hidden except while MoreFiles fetches a page.
		footerView.setVisibility(View.GONE);
		// Stays true until the first page finishes, so paging cannot start before it.
		loading = true;
		loadCloud();

		lvCloud.setOnItemClickListener(itemClickListener);
		lvCloud.setOnScrollListener(scrollListener);
	}

	@Override
	public void onStart() {
		super.onStart();
		activity_running = true;
		// A first page that finished while the screen was stopped is fetched again here, once.
		if (reload) {
			reload = false;
			new LoadCloudAssets().execute();
		}
	}

	@Override
	public void onStop() {
		activity_running = false;
		super.onStop();
	}

	@Override
	public void onDestroy() {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 21 is the account screen started by loadCloud.
		if (requestCode == 21) {
			// Only a successful return while logged in loads assets; any other result code does
			// nothing.
			if (resultCode == Activity.RESULT_OK) {
				if (CloudHandler.loggedIn) {
					new LoadCloudAssets().execute();
				} else {
					Toast.makeText(getActivity(),
							getString(R.string.YoureNotLoggedIn),
							Toast.LENGTH_LONG).show();

				}
			}
		}
	}

	protected void openItem(CJAsset asset, int position) {

		// The asset returned by fixExtension is downloaded, not the listed one.
		CJAsset assetWithFixedAirspaces = SeeYouActivity.fixExtension(asset);
		DownloadAsset da = new DownloadAsset(getActivity());
		da.execute(assetWithFixedAirspaces);
	}

	public void loadCloud() {
		// When logged out, the account screen is started with "starting.for.result", and its
		// result comes back to onActivityResult under 21.
		if (CloudHandler.loggedIn) {
			new LoadCloudAssets().execute();
		} else {
			Intent cloud = new Intent(getActivity(),
					SettingsCloudAccountActivity.class);
			cloud.putExtra("starting.for.result", true);
			startActivityForResult(cloud, 21);
		}
	}

	class LoadCloudAssets extends AsyncTask<Void, Void, CJsonArray> {

		String[] errors = new String[1];
		String mail, pass;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Resets paging for a fresh first page; list_items is cleared below so offsets start
			// again at zero.
			loading = true;
			all_loaded = false;

			// The dialog cannot be cancelled, so the user waits for the first page; onPostExecute
			// dismisses it.
			pd = new ProgressDialog(getActivity());
			pd.setMessage(getString(R.string.Loading) + " . . .");
			pd.setCancelable(false);
			pd.show();
			SharedPreferences prefs = getActivity().getSharedPreferences(
					"SeeYou_Prefs", Context.MODE_PRIVATE);
			mail = prefs.getString("cloud_email", "");
			String pass_encrypted = prefs.getString("cloud_password", "");
			pass = OpenActivity.aes.decrypt(pass_encrypted, getActivity());

			list_items.clear();
		}

		@Override
		protected CJsonArray doInBackground(Void... params) {
			CJAccount acc = new CJAccount();
			CloudHandler.getAccount(acc);
			// Private scope, with the two filter values OR-ed to ask for waypoints and airspaces
			// in one call, from offset 0 for DOWNLOAD_COUNT items; errors[0] is later passed to
			// showErrorDialog.
			return CloudHandler.getAssets(acc,
					eAssetScope.atPrivate,
					eAssetFilter.afWaypoints.swigValue()|
					eAssetFilter.afAirspaces.swigValue(), "", "", 0,
					DOWNLOAD_COUNT, "", errors);
		}

		@Override
		protected void onPostExecute(CJsonArray result) {
			// After a rotation this fragment is gone; the new one loads its own page.
			if (getActivity() == null) {
				return;
			}
			if (activity_running) {
				Functions.showErrorDialog(getActivity(), errors[0]);
				if (result != null) {
					// A page of fewer than DOWNLOAD_COUNT items, e.g. 13, means there are no more,
					// so scrolling stops requesting.
					if (result.GetSize() < DOWNLOAD_COUNT) {
						all_loaded = true;
					}
					addListItems(result);
					// The adapter wraps list_items itself, so later pages appended to that list
					// appear after notifyDataSetChanged.
					adapter = new CloudAdapter(getActivity(),
							R.layout.files_cloud_list_item, list_items);
					lvCloud.setAdapter(adapter);
					if (adapter.getCount() > 0) {
						setEmpty(false);
					} else {
						setEmpty(true);
					}
					if (pd.isShowing()) {
						pd.dismiss();
					}
				} else {
					// A null result leaves the list with no adapter.
					lvCloud.setAdapter(null);

					if (pd.isShowing()) {
						pd.dismiss();
					}
					return;
				}
			} else {
				// Stopped: the page is dropped, and reload makes onStart fetch it again.
				pd.dismiss();
				reload = true;
			}
			loading = false;
		}
	}

	/**
	 * Appends in result order, so the offset MoreFiles sends equals the number of items already
	 * listed.
	 */
	private void addListItems(CJsonArray result) {
		for (int i = 0; i < result.GetSize(); i++) {
			CJAsset a = result.GetAsset(i);
			list_items.add(new AssetData(a));
		}
	}

	/**
	 * Row view cache kept as each row's tag.
	 */
	class CloudDataHolder {
		TextView tvName;
		ImageView ivIcon;
	}

	/**
	 * Binds each asset's name and a fixed icon, reading the same list_items instance it was given.
	 */
	public class CloudAdapter extends ArrayAdapter<AssetData> {

		Context context;
		int layoutResourceId;
		ArrayList<AssetData> data = null;

		public CloudAdapter(Context context, int layoutResourceId,
				ArrayList<AssetData> data) {
			super(context, layoutResourceId, data);
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			this.data = data;
		}

		@Override
		public View getView(final int position, View row, ViewGroup parent) {
			CloudDataHolder holder = null;

			// position is always below the data size, because the ListView draws the footer row
			// itself.
			AssetData ad = this.data.get(position);

			if (row == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				row = inflater.inflate(R.layout.files_cloud_list_item, null);

				holder = new CloudDataHolder();
				holder.tvName = (TextView) row
						.findViewById(R.id.tvFilesCloudAssetName);
				holder.ivIcon = (ImageView) row
						.findViewById(R.id.ivFilesCloudIcon);

				row.setTag(holder);
			} else {
				holder = (CloudDataHolder) row.getTag();
			}
			holder.tvName.setText(ad.asset.getName());
			holder.ivIcon.setImageResource(R.drawable.ic_menu_seeyou);

			return row;
		}
	}

	/**
	 * Wraps one listed asset for the adapter.
	 */
	public class AssetData {
		String name;
		CJAsset asset;

		public AssetData(CJAsset a) {
			asset = a;
		}
	}

	class MoreFiles extends AsyncTask<Integer, Void, CJsonArray> {

		String[] errors = new String[1];

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loading = true;
			// The footer shows a loading row until the page arrives.
			footerView.setVisibility(View.VISIBLE);
		}

		@Override
		protected CJsonArray doInBackground(Integer... args) {
			CJAccount acc = new CJAccount();
			CloudHandler.getAccount(acc);
			// Same query as the first page, but from offset args[0] for args[1] items, as passed
			// by onScroll.
			return CloudHandler.getAssets(acc,
					eAssetScope.atPrivate,
					eAssetFilter.afWaypoints.swigValue()|
					eAssetFilter.afAirspaces.swigValue(), "", "", args[0],
					args[1], "", errors);
		}

		@Override
		protected void onPostExecute(CJsonArray result) {
			// After a rotation this fragment is gone; the new one loads its own pages.
			if (getActivity() == null) {
				return;
			}
			if (activity_running) {
				Functions.showErrorDialog(getActivity(), errors[0]);
				if (result != null) {
					if (result.GetSize() < DOWNLOAD_COUNT) {
						all_loaded = true;
					}
					// Items are appended only when an adapter exists to show them.
					if (adapter != null) {
						addListItems(result);
						adapter.notifyDataSetChanged();
					}
				}
				// The footer is hidden whether or not a page came back.
				footerView.setVisibility(View.GONE);
			}
			loading = false;
		}
	}

	class DownloadAsset extends DownloadFlightFromCloud {

		public DownloadAsset(Activity activity) {
			super(activity);
		}

		@Override
		protected void onPostExecute(com.brividex.nuilibs.Result result) {
			// After a rotation this fragment is gone: only the progress dialog is dismissed.
			if (getActivity() == null) {
				super.onPostExecute(result);
				return;
			}
			// result.Result is the download's success flag.
			if (result.Result) {
				// The file is looked for under FilesAddActivity.tmp_path with the asset's name;
				// its path goes back under the same extra key that FilesFragment reads.
				File file = new File(FilesAddActivity.tmp_path + "/"
						+ asset.getName());
				Intent i = new Intent();
				Bundle extras = new Bundle();
				extras.putString("file.selected.for.add", file.getPath());
				i.putExtras(extras);
				// Returns RESULT_OK with the path to the activity that started this screen.
				getActivity().setResult(Activity.RESULT_OK, i);
				getActivity().finish();
			}
			else{
				Toast.makeText(getActivity(), getString(R.string.ErrorDownloadingFile), Toast.LENGTH_LONG).show();
			}
			// super.onPostExecute runs on both outcomes, after the result is set.
			super.onPostExecute(result);
		}
	}
}
