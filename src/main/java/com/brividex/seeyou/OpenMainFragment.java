/*
 * Builds the Open screen's list of sources (cloud search, cloud browse, SoaringSpot, URL and, when
 * external storage is mounted, cloud cache plus local storage), greys out rows whose network,
 * login or license conditions fail, and routes taps by list position to activities or, on
 * extra-large screens, to detail fragments in flAssets. onActivityCreated fills the list and may
 * start the cloud login for request 21; onResume sets the title and calls showDemo, whose empty
 * AsyncTask redraws the rows on the UI thread so their enabled state is recomputed. Results from
 * request 1 are passed on to the host activity, which then finishes. The views and selection live
 * in static fields, so the static ReloadList reaches whichever instance set them last.
 */
package com.brividex.seeyou;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brividex.nuilibs.CloudHandler;
import com.brividex.nuilibs.Functions;
import com.brividex.seeyou.nproxy.SeeYou;

import java.util.ArrayList;

public class OpenMainFragment extends Fragment {
	public static boolean dualPane;
	/**
	 * Selected list position, written by showDetails before any prompt so onNetAllowedListener and
	 * onSaveInstanceState see the tapped row.
	 */
	public static int curCheckPosition=0;
	/**
	 * Fresh-start position; in the list built by loadMain, 4 is the cloud cache row, which exists
	 * only when external storage is mounted.
	 */
	public static final int DEFAULT_SELECTED = 4;
	/**
	 * True only between onStart and onStop.
	 */
	static boolean isActRunning=false;
	/**
	 * Static so the static ReloadList can reach the list and demo text without a fragment
	 * reference.
	 */
	static ListView lvOpen;
	static TextView tvDemo;

	static {
		// Loads the native library once, when the class is first initialized.
		System.loadLibrary("SeeYou");
	}

	public static OpenMainFragment newInstance() {
		return new OpenMainFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no parent container there is nowhere to show the layout, so no view is created.
		if (container == null) {
			return null;
		}

		// Set title
		this.getActivity().setTitle(R.string.Open);

		return inflater.inflate(R.layout.open_main, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Looked up through the activity because by this point the inflated layout is part of its
		// view tree.
		lvOpen = (ListView)getActivity().findViewById(R.id.lvOpenMain);
		tvDemo = (TextView)getActivity().findViewById(R.id.tvOpenDemoMessage);
		tvDemo.setMovementMethod(LinkMovementMethod.getInstance());

		// A transparent cache hint keeps the list from filling its background with a solid color
		// while scrolling.
		lvOpen.setCacheColorHint(Color.argb(0, 0, 0, 0));

		// Check to see if we have a frame in which to embed the details
		// fragment directly in the containing UI.
		View detailsFrame = getActivity().findViewById(R.id.flAssets);
		dualPane = false;
		if (detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE) {
			dualPane = true;
		}

		// The final value comes from the screen-size check alone; it decides whether showDetails
		// fills flAssets or starts activities.
		dualPane = SeeYouActivity.isExtraLargeScreen(getActivity());

		if (savedInstanceState != null) {
			// Restore last state for checked position.
			curCheckPosition = savedInstanceState.getInt("curChoice", DEFAULT_SELECTED);
		} else {
			curCheckPosition = DEFAULT_SELECTED;
		}

		// Only a fresh dual-pane start fills the details pane right away, with position 4 unless a
		// saved choice exists; a restored instance skips this.
		if (dualPane && savedInstanceState == null) {
			lvOpen.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			showDetails(curCheckPosition);
		}

		// Parsed from HTML so its links respond to the LinkMovementMethod set above.
		tvDemo.setText(Html.fromHtml(getString(R.string.UltimateDemoText)));

		loadMain();

		// Offers the login screen when not logged in and the network check is nonzero; a
		// successful result on code 21 triggers showDemo.
		if (!CloudHandler.loggedIn && Functions.checkNet(getActivity())!=0) {
			Intent intent = new Intent(getActivity(), SettingsCloudAccountActivity.class);
			intent.putExtra("starting.for.result", true);
			startActivityForResult(intent, 21);
		}
	}


	@Override
	public void onResume() {
		boolean bNet=Functions.checkNet(getActivity())>0;
		// No network is checked first, so offline and logged out shows only the no-connection
		// suffix.
		if (!bNet)
			getActivity().setTitle(getString(R.string.Open)+" ("+getString(R.string.NoInternetConnection)+")");
		else if (!CloudHandler.loggedIn)
			getActivity().setTitle(getString(R.string.Open)+" ("+getString(R.string.YoureNotLoggedIn)+")");
		else
			getActivity().setTitle(getString(R.string.Open));

		showDemo();

		super.onResume();
	}

	@Override
	public void onStart() {
		isActRunning = true;
		super.onStart();
	}

	@Override
	public void onStop() {
		isActRunning = false;
		super.onStop();
	}

	public static void showDemo(){
		// The task does nothing in the background; its onPostExecute runs on the UI thread, so
		// this is callable from any thread.
		new ReloadList().execute();
	}

	public void loadMain() {
		// Positions here are what showDetails switches on: 0 search, 1 browse, 2 SoaringSpot, 3
		// URL, 4 cloud cache, 5 phone or tablet.
		ArrayList<OpenMainData> rows = new ArrayList<OpenMainData>();
		rows.add(new OpenMainData(getString(R.string.FindMyFlight), OpenMainData.TYPE_CLOUD_SEARCH));
		rows.add(new OpenMainData(getString(R.string.BrowseMyCloud), OpenMainData.TYPE_CLOUD_BROWSE));
		rows.add(new OpenMainData(getString(R.string.SoaringSpot), OpenMainData.TYPE_CLOUD_SOARINGSPOT));
		rows.add(new OpenMainData(getString(R.string.URL), OpenMainData.TYPE_URL));

		boolean bExternalStorage = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
		if (bExternalStorage) {
			String sLocal=getString(R.string.Phone);
			int type=OpenMainData.TYPE_LOCAL_PHONE;
			if (SeeYouActivity.isTablet(getActivity())){
				type=OpenMainData.TYPE_LOCAL_TABLET;
				sLocal=getString(R.string.Tablet);
			}

			// The cache row reuses the local type, so it gets the same phone or tablet icon and is
			// always enabled.
			rows.add(new OpenMainData(getString(R.string.CloudCache), type));
			rows.add(new OpenMainData(sLocal, type));
		}

		OpenMainAdapter adapter = new OpenMainAdapter(getActivity(), R.layout.open_main_list_item,rows);
		lvOpen.setAdapter(adapter);
		// Called after setAdapter because the height is taken from the rows the adapter supplies.
		Functions.setListViewHeightBasedOnChildren(lvOpen);
	}

	private boolean urlEnabled(){
		return Functions.checkNet(getActivity())>0&&CloudHandler.license;
	}

	class OpenMainData{
		public static final int TYPE_CLOUD_SEARCH=5;
		public static final int TYPE_CLOUD_BROWSE=2;
		public static final int TYPE_CLOUD_SOARINGSPOT=3;
		public static final int TYPE_URL=4;
		public static final int TYPE_LOCAL_PHONE=1;
		public static final int TYPE_LOCAL_TABLET=0;
		String name;
		int type;
		/**
		 * Set by getView on each bind and read by the row's click listener, so it reflects the
		 * conditions at the last redraw.
		 */
		boolean enabled; // Runtime

		public OpenMainData(String name, int type) {
			this.name=name;
			this.type=type;
		}
	}

	class OpenMainDataHolder{
		TextView tvName;
		LinearLayout llClick;
		ImageView ivIcon;
	}

	public class OpenMainAdapter extends ArrayAdapter<OpenMainData> {
		Context context;
		int layoutResourceId;
		ArrayList<OpenMainData> data = null;

		public OpenMainAdapter(Context context, int layoutResourceId, ArrayList<OpenMainData> data){
			super(context, layoutResourceId, data);
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			this.data = data;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent){
			final OpenMainData rowData = data.get(position);
			OpenMainDataHolder holder;
			// New rows inflate the layout and cache their views in a holder tag; recycled rows
			// reuse that holder.
			if (convertView == null){
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.open_main_list_item, null);
				holder = new OpenMainDataHolder();

				holder.tvName = (TextView)convertView.findViewById(R.id.tvOpenMainName);
				holder.llClick = (LinearLayout)convertView.findViewById(R.id.llOpenMainElement);
				holder.ivIcon = (ImageView)convertView.findViewById(R.id.ivOpenIcon);

				convertView.setTag(holder);
			}
			else{
				holder = (OpenMainDataHolder)convertView.getTag();
			}

			// Local rows and unknown types stay enabled; cloud rows need network and login, search
			// also a license, URL network and license.
			boolean enabled=true;
			switch (rowData.type){
				case OpenMainData.TYPE_LOCAL_TABLET:
					holder.ivIcon.setImageResource(R.drawable.ic_menu_tablet);
					break;
				case OpenMainData.TYPE_LOCAL_PHONE:
					holder.ivIcon.setImageResource(R.drawable.ic_menu_phone);
					break;
				case OpenMainData.TYPE_CLOUD_BROWSE:
					holder.ivIcon.setImageResource(R.drawable.ic_menu_seeyou);
					enabled=Functions.checkNet(getActivity())>0&&CloudHandler.loggedIn;
					break;
				case OpenMainData.TYPE_CLOUD_SOARINGSPOT:
					holder.ivIcon.setImageResource(R.drawable.ic_menu_seeyou);
					enabled=Functions.checkNet(getActivity())>0&&CloudHandler.loggedIn;
					break;
				case OpenMainData.TYPE_CLOUD_SEARCH:
					holder.ivIcon.setImageResource(R.drawable.ic_menu_seeyou);
					enabled=Functions.checkNet(getActivity())>0&&CloudHandler.loggedIn&&CloudHandler.license;
					break;
				case OpenMainData.TYPE_URL:
					holder.ivIcon.setImageResource(R.drawable.ic_menu_world);
					enabled=urlEnabled();
					break;
				default:
					break;
			}

			rowData.enabled=enabled;

			holder.tvName.setText(rowData.name);
			if (rowData.enabled)
				holder.tvName.setTextColor(getResources().getColor(R.color.White));
			else
				holder.tvName.setTextColor(getResources().getColor(R.color.DkGray));

			// A fresh listener on every bind keeps a recycled row's click tied to its current
			// position; clicks on disabled rows do nothing.
			holder.llClick.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					if (rowData.enabled)
						showDetails(position);
				}
			});

			return convertView;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under the key that onActivityCreated reads back.
		outState.putInt("curChoice", curCheckPosition);
	}

	/**
	 * Runs when the net-use prompt is accepted. It stores DownloadData 3 in the Cloud settings,
	 * then opens the row that was tapped.
	 */
	DialogInterface.OnClickListener onNetAllowedListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			XmlSettings xml=new XmlSettings(SeeYou.GetSettings("Cloud"));
			xml.setValue("DownloadData", "3");
			xml.saveSetting("Cloud");

			dialog.cancel();
			// showDetails stored the row in curCheckPosition before asking, so this reopens it.
			showDetails(curCheckPosition);
		}
	};

	/**
	 * index is a list position as built by loadMain. Rows 1 and 2 first ask isNetAllowed; when it
	 * returns false nothing opens here.
	 */
	void showDetails(int index) {
		curCheckPosition=index;

		boolean allowed=true;
		// Only browse and SoaringSpot ask isNetAllowed; other rows keep allowed true.
		if (index==1||index==2)
			allowed=SeeYouActivity.isNetAllowed(getActivity(), onNetAllowedListener);

		if (dualPane) {
			// We can display everything in-place with fragments, so update the
			// list to highlight the selected item and show the data.
			lvOpen.setItemChecked(index, true);

			// Local positions replace the details fragment.
			if (index==5||index==4) {
				// Positions 4 and 5 pass their index on, so the fragment knows which local source
				// was chosen.
				OpenLocalFragment details = OpenLocalFragment.newInstance(index);
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.flAssets, details);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commit();
			}
			else if (index==1) {
				if (allowed) {
					// Even when allowed, the network is checked again and a toast is shown instead
					// of starting the activity.
					if (Functions.checkNet(getActivity())>0)
						startActivityForResult(new Intent(getActivity(), LabelsActivity.class), 1);
					else
						SeeYouActivity.noInternetToast(getActivity());
				}
			}
			else if (index==2) {
				if (allowed) {
					if (Functions.checkNet(getActivity())>0)
						startActivityForResult(new Intent(getActivity(), ChannelsActivity.class), 1);
					else
						SeeYouActivity.noInternetToast(getActivity());
				}
			}
			else if (index==3) {
				OpenUrlFragment details = OpenUrlFragment.newInstance(index);
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.flAssets, details);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commit();
			}
			else if (index==0) {
				if (allowed) {
					if (Functions.checkNet(getActivity())>0)
						startActivityForResult(new Intent(getActivity(), SearchActivity.class), 1);
					else
						SeeYouActivity.noInternetToast(getActivity());
				}
			}
		} else {
			if (index == 1) {
				if (allowed) {
					if (Functions.checkNet(getActivity())>0)
						startActivityForResult(new Intent(getActivity(), LabelsActivity.class), 1);
					else
						SeeYouActivity.noInternetToast(getActivity());
				}
			}
			else if (index == 2) {
				if (allowed) {
					if (Functions.checkNet(getActivity())>0)
						startActivityForResult(new Intent(getActivity(), ChannelsActivity.class), 1);
					else
						SeeYouActivity.noInternetToast(getActivity());
				}
			}
			else if (index == 0) {
				if (allowed) {
					if (Functions.checkNet(getActivity())>0)
						startActivityForResult(new Intent(getActivity(), SearchActivity.class), 1);
					else
						SeeYouActivity.noInternetToast(getActivity());
				}
			}
			else {
				// In single pane, positions 3, 4, 5 and any other index go to the assets activity
				// with the position as the "index" extra.
				Intent intent = new Intent();
				intent.setClass(getActivity(), OpenActivity.AssetsActivity.class);
				intent.putExtra("index", index);
				startActivityForResult(intent, 1);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
		// RESULT_OK and result code 1 are passed on to the host activity with the same intent,
		// which then finishes; any other code leaves the screen open.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				getActivity().setResult(Activity.RESULT_OK, intent);
				getActivity().finish();
			}
			else if (resultCode == 1) {
				getActivity().setResult(1, intent);
				getActivity().finish();
			}
		}

		if (requestCode==21)
			if (resultCode == Activity.RESULT_OK) //If loged in successfully
				if (CloudHandler.loggedIn)
					showDemo();

		super.onActivityResult(requestCode, resultCode, intent);
	}

	static class ReloadList extends AsyncTask<Void,Void,Void>{
		@Override
		protected void onPostExecute(Void result) {
			// Licensed users get no demo text; the adapter refresh re-runs getView so row colors
			// and enabled flags follow the current login, license and network state.
			if (CloudHandler.license)
				tvDemo.setVisibility(View.GONE);
			else
				tvDemo.setVisibility(View.VISIBLE);
			((OpenMainAdapter)lvOpen.getAdapter()).notifyDataSetChanged();

			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
	}
}
