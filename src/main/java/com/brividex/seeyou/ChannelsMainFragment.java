/*
 * Shows a cloud account's recent flights and featured channels as a collapsible tree, then fills
 * in each channel's labels in the background. LoadChannels fills the static channels list on a
 * worker thread: recent private and public flights first, then featured channels owned by the
 * account. Each entry's index in that list is also its tree node id, and updateView and
 * handleItemClick read entries back through that id. After the tree is shown, each channel node
 * goes into loadingQueue. LoadChannelLabels fetches labels for the queue head, attaches them
 * through publishProgress on the UI thread, then starts itself again for the next node. Tapping a
 * leaf channel or label opens its assets in a side pane or a new activity; tapping a flight
 * downloads it.
 */
package com.brividex.seeyou;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brividex.cloud.CJAccount;
import com.brividex.cloud.CJLabel;
import com.brividex.cloud.CJLink;
import com.brividex.cloud.CJMetaFlight;
import com.brividex.cloud.CJsonArray;
import com.brividex.cloud.eAssetFilter;
import com.brividex.cloud.eAssetScope;
import com.brividex.cloud.eChannelType;
import com.brividex.nuilibs.CloudHandler;
import com.brividex.seeyou.nproxy.SeeYou;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pl.polidea.treeview.AbstractTreeViewAdapter;
import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.NodeNotInTreeException;
import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeNodeInfo;
import pl.polidea.treeview.TreeStateManager;
import pl.polidea.treeview.TreeViewList;

public class ChannelsMainFragment extends Fragment {
	/**
	 * Holds tree structure and expansion state; node ids are indexes into channels, and a new
	 * manager replaces the old one in every onActivityCreated.
	 */
	private TreeStateManager<Long> manager = null;
	/**
	 * Passed to the adapter as its level count; label loading caps node depth at LEVEL_NUMBER - 1,
	 * which is 8.
	 */
	private static final int LEVEL_NUMBER = 9;
	RelativeLayout rlPb;

	/**
	 * Static, so it is shared by every instance; it decides whether showAsset embeds a fragment or
	 * starts an activity.
	 */
	public static boolean dualPane;
	/**
	 * Saved under "curChoice" in onSaveInstanceState and read back in onActivityCreated.
	 */
	public static int curCheckPosition = 0;

	private TreeViewAdapter adapter;
	private TreeViewList treeView;
	/**
	 * Account id compared with path segments of each label's account link to decide which channels
	 * belong to this user.
	 */
	private static String sspotId;
	TextView tvLoading;
	ProgressBar pbLoading;
	/**
	 * True from LoadChannels.onPreExecute until its onPostExecute.
	 */
	static boolean lock;
	/**
	 * Cleared in onDestroy; both tasks check it in onPostExecute before touching views or the
	 * adapter.
	 */
	boolean isActRunning;
	/**
	 * True while a chain of LoadChannelLabels tasks runs; addToQueue starts a new chain only while
	 * it is false.
	 */
	static boolean loading_labels;
	/** Set when onActivityCreated asks for the login, so the onResume that follows does not ask again. */
	boolean loginAsked;

	/** Filled on worker threads while the tree reads it on the UI thread. */
	static List<ChannelAsset> channels = new CopyOnWriteArrayList<ChannelAsset>();

	/**
	 * Nodes whose labels are waiting to load; the head is the node being loaded and is removed
	 * only when its task finishes.
	 */
	ArrayList<ChannelTreeNode> loadingQueue;

	static {
		// Loads the native library once, when the class is first initialized, before any instance
		// is created.
		System.loadLibrary("SeeYou");
	}

	public static ChannelsMainFragment newInstance() {
		return new ChannelsMainFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			// No container to hold the view, so none is created.
			return null;
		}

		getActivity().setTitle(R.string.SoaringSpot);
		return inflater.inflate(R.layout.channels_main, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are looked up through the activity, not this fragment's view, so they must exist
		// in the activity's hierarchy.
		treeView = (TreeViewList) getActivity().findViewById(R.id.channelsTreeView);
		rlPb = (RelativeLayout) getActivity().findViewById(R.id.rlChannelsMainPb);
		tvLoading = (TextView) getActivity().findViewById(R.id.tvChannelsLoading);
		pbLoading = (ProgressBar) getActivity().findViewById(R.id.pbChannelsMain);
		View detailsFrame = getActivity().findViewById(R.id.flChannelAssets);

		isActRunning = true;

		loading_labels = false;

		loadingQueue = new ArrayList<ChannelTreeNode>();
		loadingQueue.clear();

		sspotId = CloudHandler.getSSpotId();

		// Check to see if we have a frame in which to embed the details
		// fragment directly in the containing UI.
		dualPane = false;

		if (detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE)
			dualPane = true;

		// The screen-size test sets dualPane, whatever the frame visibility check before it
		// produced.
		dualPane = SeeYouActivity.isExtraLargeScreen(getActivity());

		// A new manager means tree state from an earlier creation is not kept; LoadChannels
		// rebuilds all nodes into it.
		manager = new InMemoryTreeStateManager<Long>();

		if (savedInstanceState == null) {
			if (dualPane) {
				treeView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				// On first creation in dual pane, the side frame starts with all public flights,
				// using an empty filter and id.
				showAsset("", "", getString(R.string.AllFlights), eAssetScope.atPublic.swigValue());
			}
		} else {
			// Restore last state for checked position.
			curCheckPosition = savedInstanceState.getInt("curChoice", 0);
		}

		// Without a login, the account screen is opened with request code 21; onActivityResult
		// starts LoadChannels once it returns RESULT_OK and the user is logged in.
		if (!CloudHandler.loggedIn) {
			Intent intent = new Intent(getActivity(), SettingsCloudAccountActivity.class);
			intent.putExtra("starting.for.result", true);
			startActivityForResult(intent, 21);
			// Stops the onResume that follows this call from opening the login screen a second
			// time.
			loginAsked = true;
		} else {
			new LoadChannels().execute();
		}
	}

	@Override
	public void onDestroy() {
		isActRunning = false;
		super.onDestroy();
	}

	class LoadChannels extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			// Shows the progress overlay before the worker thread starts.
			rlPb.setVisibility(View.VISIBLE);
			pbLoading.setVisibility(View.VISIBLE);
			tvLoading.setText(R.string.Loading);
			lock = true;
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// channels is static, so this drops entries from any earlier load as well.
			channels.clear();
			CJAccount a = new CJAccount();
			CloudHandler.getAccount(a);
			// Order matters: flights take indexes from 0, and channel node ids continue from
			// channels.size(), so ids keep matching list positions.
			addLast20Assets(a);
			getChannels(a);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isActRunning) {
				// The adapter wraps the same channels list, so later appends by LoadChannelLabels
				// become visible after notifyDataSetChanged.
				adapter = new TreeViewAdapter(getActivity(), manager, LEVEL_NUMBER, channels);
				treeView.setAdapter(adapter);
				treeView.setCollapsible(true);
				treeView.setSelector(R.xml.subsettings_item_background);
				rlPb.setVisibility(View.GONE);
				// Queues every channel node for label loading as soon as the tree is shown.
				loadFeaturedChannels();
				// An empty list means no flights and no owned channels came back; the overlay is
				// reused to show that message.
				if (channels.size() <= 0) {
					rlPb.setVisibility(View.VISIBLE);
					pbLoading.setVisibility(View.INVISIBLE);
					tvLoading.setText(R.string.NoFlightsFound);
				}
			}
			lock = false;
			super.onPostExecute(result);
		}
	}

	public static boolean accountIdFromLabelMatchesMyID(CJLabel label, String acc_id) {
		// Splits the account link on '/' and matches any segment equal to the id or the id plus
		// '?'. Example: a link ending in "/42?" matches id "42". A label without this link never
		// matches.
		CJLink link = label.getLinks().GetRel("http://cloudapi.soaringspot.com/rel/account");
		if (link != null) {
			String[] split = link.getLink().split("[/]");
			for (int i = 0; i < split.length; i++) {
				if (split[i].equals(acc_id) || split[i].equals(acc_id + "?"))
					return true;
			}
		}
		return false;
	}

	/**
	 * Fetches channels of one type, sorts them by label, and keeps only those owned by sspotId.
	 * Each '/'-separated segment becomes a node one level deeper than the one before. In a
	 * multi-segment label the first segment is skipped when mergeSame is false. When mergeSame is
	 * true, it is skipped only if it repeats the previous channel's first segment, and the level
	 * is still raised, so the rest lands under the earlier group node. A single-segment label
	 * becomes one VIRTUAL_CHANNEL node.
	 */
	private void addChannels(TreeBuilder<Long> tb, int startLevel, int channelType, CJAccount a, boolean mergeSame) {
		CJLabel[] aChannelsArray = CloudHandler.getChannels(a,
				eChannelType.swigToEnum(channelType));
		ArrayList<CJLabel> aChannels = new ArrayList<CJLabel>(Arrays.asList(aChannelsArray));
		Collections.sort(aChannels, new Comparator<CJLabel>() {
			@Override
			public int compare(CJLabel first, CJLabel second) {
				return first.getLabel().compareTo(second.getLabel());
			}
		});
		// Starting at the list size and rising once per add keeps each node id equal to the index
		// of its ChannelAsset.
		int id = channels.size();
		String prev = "";
		String cur = "";

		for (int j = 0; j < aChannels.size(); j++) {
			CJLabel channel = aChannels.get(j);
			if (accountIdFromLabelMatchesMyID(channel, sspotId)) {
				String[] split = channel.getLabel().split("[/]");
				int curLevel = startLevel;
				for (int k = 0; k < split.length; k++) {
					int action_click = ChannelAsset.CHANNEL;
					if (k == 0) {
						action_click = ChannelAsset.VIRTUAL_CHANNEL;
						cur = split[k];
						if (split.length > 1) {
							if (mergeSame) {
								// Example with mergeSame true: "Cup/Open" then "Cup/Club" gives
								// "Cup" at level 0, "Open" at 1, and "Club" at 1 under the same
								// "Cup" node.
								if (prev.equals(cur)) {
									curLevel++;
									continue;
								}
							} else {
								// Example with mergeSame false: "A/B/C" gives "B" at level
								// startLevel and "C" one level deeper, both as CHANNEL.
								continue;
							}
						}
					}
					ChannelTreeNode node = new ChannelTreeNode();
					node.id = id;
					node.level = curLevel++;
					node.isChannel = true;
					node.name = split[k].trim();
					node.label = channel;
					channels.add(new ChannelAsset(node, action_click));
					// The builder links each node by its level relative to the nodes added before
					// it, so nodes must be added in display order.
					tb.sequentiallyAddNextNode(node.id, node.level);
					id++;
				}
				prev = cur;
			}
		}
	}

	private void getChannels(CJAccount a) {
		TreeBuilder<Long> tb = new TreeBuilder<Long>(manager);
		// Only featured channels are listed, starting at level 0, without merging shared first
		// segments.
		addChannels(tb, 0, eChannelType.ctFeatured.swigValue(), a, false);
	}

	private void loadFeaturedChannels() {
		// n is fixed before the loop, so entries appended during the loop are not visited; flight
		// entries have no label and are skipped.
		for (int i = 0, n = channels.size(); i < n; i++) {
			ChannelAsset ch = channels.get(i);
			if (ch.label != null && !ch.loaded && !ch.loading)
				addToQueue(ch.label);
		}
	}

	private void addLast20Assets(CJAccount a) {
		// One-slot array that receives an error message from either call.
		String[] error = new String[1];
		// 20 last private and 7 public flights.
		CJsonArray a_priv = CloudHandler.getAssets(a, eAssetScope.atPrivate,
				eAssetFilter.afFlights.swigValue(), "", "", 0, 20, "", error);
		// Each call returns at most the requested count: 20 private flights, then 7 public ones
		// with "id" passed as the last string argument.
		addAssets(a_priv);
		CJsonArray a_pub = CloudHandler.getAssets(a, eAssetScope.atPublic,
				eAssetFilter.afFlights.swigValue(), "", "", 0, 7, "id", error);
		addAssets(a_pub);
	}

	private void addAssets(CJsonArray a) {
		// A null or empty result adds nothing to the list or the tree.
		if (a != null && a.GetSize() > 0) {
			TreeBuilder<Long> tb = new TreeBuilder<Long>(manager);
			for (int i = 0; i < a.GetSize(); i++) {
				channels.add(new ChannelAsset(new UiAsset(a.GetAsset(i)), ChannelAsset.ASSET));
				// Every flight is a top-level node whose id is the index it was just stored at.
				tb.sequentiallyAddNextNode((long) (channels.size() - 1), 0);
			}
		}
	}

	@Override
	public void onResume() {
		// Asks for login again when returning without one, except right after onActivityCreated
		// already asked.
		if (!CloudHandler.loggedIn && !loginAsked) {
			Intent intent = new Intent(getActivity(), SettingsCloudAccountActivity.class);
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

	/**
	 * Tree node data: id is the node's index in channels, level its depth, and label the cloud
	 * label it shows.
	 */
	class ChannelTreeNode {
		long id;
		boolean isChannel;
		String name;
		CJLabel label;
		int level;
	}

	/**
	 * One row in the tree: either a label node or a flight asset, never both. action_click chooses
	 * the row layout and the click behaviour.
	 */
	class ChannelAsset {
		public static final int LABEL = 0;
		public static final int ASSET = 1;
		public static final int CHANNEL = 2;
		public static final int VIRTUAL_CHANNEL = 3;
		public static final int SEARCH = 4;
		private UiAsset asset;
		private ChannelTreeNode label;
		/**
		 * loading and loaded stop a node from being queued again; loading also shows the row's
		 * progress bar.
		 */
		private boolean loading = false;
		private boolean loaded = false;
		private int action_click;

		public ChannelAsset(ChannelTreeNode label, int action_click) {
			this.label = label;
			this.asset = null;
			this.action_click = action_click;
		}

		public ChannelAsset(UiAsset a, int action_click) {
			this.asset = a;
			this.label = null;
			this.action_click = action_click;
		}
	}

	void showAsset(String filter, String id, String label, int visibility) {
		// If the network is not allowed yet, the dialog listener below may call showAsset again
		// after changing the setting.
		boolean allowed = callIsNetAllowed(getActivity(), filter, id, label, visibility);

		if (dualPane) {
			if (allowed) {
				LabelsAssetsFragment details = LabelsAssetsFragment.newInstance(filter, id, label, visibility);
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.flChannelAssets, details);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commit();
			}
		} else {
			// Otherwise launch a new activity to display the assets.
			if (allowed) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), ChannelsActivity.ChannelAssetsActivity.class);
				intent.putExtra("label.id", id);
				intent.putExtra("label.filter", filter);
				intent.putExtra("label.label", label);
				intent.putExtra("asset.visibility", visibility);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// Request code 1: a RESULT_OK from this activity finishes the host activity with
				// the same data in onActivityResult.
				startActivityForResult(intent, 1);
			}
		}
	}

	public boolean callIsNetAllowed(Context c, final String filter, final String id, final String label,
			final int visibility) {
		return SeeYouActivity.isNetAllowed(c, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Writes the value "3" to DownloadData in the Cloud settings and saves it, then
				// retries showAsset with the same arguments.
				XmlSettings cloudSettings = new XmlSettings(SeeYou.GetSettings("Cloud"));
				cloudSettings.setValue("DownloadData", "3");

				cloudSettings.saveSetting("Cloud");

				dialog.cancel();

				showAsset(filter, id, label, visibility);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			// Passes the result on to the host activity so it can close with the same data.
			getActivity().setResult(Activity.RESULT_OK, data);
			getActivity().finish();
		}
		if (requestCode == 21 && resultCode == Activity.RESULT_OK && CloudHandler.loggedIn) {
			new LoadChannels().execute();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	void parsePracticeDays(ArrayList<CJLabel> labels, String day, String practiceDay, String canceled) {
		for (int i = 0; i < labels.size(); i++) {
			// Replacements are case-insensitive and run in order: "day -" and "day 0" must come
			// before the plain "day " rule, or it would eat them. Example with practiceDay "P":
			// "Day -1" becomes "P 1". Replacement strings are regex replacements, so '$' or '\' in
			// them have special meaning.
			String name = labels.get(i).getLabel().replaceAll("(?i)day -", practiceDay + " ");
			name = name.replaceAll("(?i)day 0", canceled + " ");
			name = name.replaceAll("(?i)practice day ", practiceDay + " ");
			name = name.replaceAll("(?i)canceled ", canceled + " ");
			name = name.replaceAll("(?i)day ", day + " ");
			labels.get(i).setLabel(name);
		}
	}

	/**
	 * List adapter for our tree nodes.
	 */
	class TreeViewAdapter extends AbstractTreeViewAdapter<Long> {

		/**
		 * The same list object as channels; a node id is used directly as an index into it.
		 */
		List<ChannelAsset> data;
		Activity activity;

		public TreeViewAdapter(Activity activity, final TreeStateManager<Long> treeStateManager,
				final int numberOfLevels, List<ChannelAsset> data) {
			super(activity, treeStateManager, numberOfLevels);
			this.data = data;
			this.activity = activity;
		}

		private String getDescription(final long id) {
			final Integer[] hierarchy = getManager().getHierarchyDescription(id);
			return "Item: " + id + Arrays.asList(hierarchy);
		}

		@Override
		public View getNewChildView(final TreeNodeInfo<Long> treeNodeInfo) {
			RelativeLayout rl = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.channels_main_item,
					null);
			return updateView(rl, treeNodeInfo);
		}

		public ChannelAsset getItemElement(int position) {
			return data.get(position);
		}

		@Override
		public RelativeLayout updateView(final View view, final TreeNodeInfo<Long> treeNodeInfo) {
			RelativeLayout rl = (RelativeLayout) view;
			TextView tv, tvValue;
			ProgressBar pb;
			ImageView iv;
			// Converts the node id to a list index; this relies on ids equal to indexes in
			// channels.
			int position = (int) (long) treeNodeInfo.getId();

			ChannelAsset c = data.get(position);

			LinearLayout ll = (LinearLayout) rl.findViewById(R.id.llChannelLabel);
			LinearLayout ll_as = (LinearLayout) rl.findViewById(R.id.llChannelAsset);
			TextView tv_search = (TextView) rl.findViewById(R.id.tvChannelSearch);

			// LABEL, CHANNEL and VIRTUAL_CHANNEL rows use the label section and differ only in
			// showing the channel icon for CHANNEL. ASSET rows show name and flight metadata, and
			// SEARCH rows show only the search text.
			switch (c.action_click) {
			case ChannelAsset.LABEL:
				tv = (TextView) rl.findViewById(R.id.tvChannelTreeItemDescription);
				iv = (ImageView) rl.findViewById(R.id.ivChannel);
				pb = (ProgressBar) rl.findViewById(R.id.pbLoadingChannelLabels);

				ll.setVisibility(View.VISIBLE);
				ll_as.setVisibility(View.GONE);
				tv_search.setVisibility(View.GONE);

				tv.setText(c.label.name);
				iv.setVisibility(View.GONE);

				if (c.loading)
					pb.setVisibility(View.VISIBLE);
				else
					pb.setVisibility(View.GONE);
				break;

			case ChannelAsset.ASSET:
				tv = (TextView) rl.findViewById(R.id.tvChannelAssetName);
				tvValue = (TextView) rl.findViewById(R.id.tvChannelAssetValue);

				ll.setVisibility(View.GONE);
				ll_as.setVisibility(View.VISIBLE);
				tv_search.setVisibility(View.GONE);

				UiAsset ui = c.asset;
				tv.setText(ui.asset.getName());
				CJMetaFlight m = ui.asset.GetMetaFlight();
				tvValue.setText(LabelsAssetsFragment.getMetadataString(getActivity(), m));
				break;

			case ChannelAsset.CHANNEL:
				tv = (TextView) rl.findViewById(R.id.tvChannelTreeItemDescription);
				iv = (ImageView) rl.findViewById(R.id.ivChannel);
				pb = (ProgressBar) rl.findViewById(R.id.pbLoadingChannelLabels);

				ll.setVisibility(View.VISIBLE);
				ll_as.setVisibility(View.GONE);
				tv_search.setVisibility(View.GONE);

				tv.setText(c.label.name);
				iv.setVisibility(View.VISIBLE);
				if (c.loading)
					pb.setVisibility(View.VISIBLE);
				else
					pb.setVisibility(View.GONE);
				break;

			case ChannelAsset.VIRTUAL_CHANNEL:
				tv = (TextView) rl.findViewById(R.id.tvChannelTreeItemDescription);
				iv = (ImageView) rl.findViewById(R.id.ivChannel);
				pb = (ProgressBar) rl.findViewById(R.id.pbLoadingChannelLabels);

				ll.setVisibility(View.VISIBLE);
				ll_as.setVisibility(View.GONE);
				tv_search.setVisibility(View.GONE);

				tv.setText(c.label.name);
				iv.setVisibility(View.GONE);
				if (c.loading)
					pb.setVisibility(View.VISIBLE);
				else
					pb.setVisibility(View.GONE);
				break;

			case ChannelAsset.SEARCH:
				ll.setVisibility(View.GONE);
				ll_as.setVisibility(View.GONE);
				tv_search.setVisibility(View.VISIBLE);
				break;
			}
			return rl;
		}

		@Override
		public void handleItemClick(final View view, final Object id) {
			Long lId = (Long) id;
			final TreeNodeInfo<Long> info = getManager().getNodeInfo(lId);

			// Tapping the expand image queues the children's labels before toggling, so they start
			// loading as the node opens.
			if (view.getId() == R.id.treeview_list_item_image && info.isWithChildren()) {

				loadChildrenIfChannels(lId);
				super.handleItemClick(view, id);
			} else {
				final int index = (int) (long) info.getId();
				final ChannelAsset c = data.get(index);

				switch (c.action_click) {
				// A channel with children only expands or collapses; a leaf channel opens its
				// assets.
				case ChannelAsset.CHANNEL:
					if (info.isWithChildren())
						super.handleItemClick(view, id);
					else
						openAssets(c);
					break;

				// A virtual channel never opens assets; it queues its real channel children and
				// toggles.
				case ChannelAsset.VIRTUAL_CHANNEL:
					loadChildrenIfChannels(lId);
					super.handleItemClick(view, id);
					break;

				case ChannelAsset.LABEL:
					if (info.isWithChildren())
						super.handleItemClick(view, id);
					else
						openAssets(c);
					break;

				case ChannelAsset.ASSET:
					// Flights are downloaded directly instead of opening a list.
					new LabelsActivity.DownloadFlight(getActivity()).execute(c.asset.asset);
					break;

				case ChannelAsset.SEARCH:
					Toast.makeText(activity, "SEARCH!", Toast.LENGTH_SHORT).show();
					break;
				}

			}
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

	}

	private void openAssets(ChannelAsset c) {
		// Uses the node's cloud label id and text with the "label" filter and public scope; c must
		// be a node-backed entry.
		showAsset("label", String.valueOf(c.label.label.getId()), c.label.label.getLabel(),
				eAssetScope.atPublic.swigValue());
	}

	/**
	 * Loads labels for the node at the head of loadingQueue. params are the localized day,
	 * practice day and canceled words, which are passed on to the next task in the chain.
	 */
	class LoadChannelLabels extends AsyncTask<String, Long, Void> {
		TreeBuilder<Long> treeBuilder;
		String day, practiceDay, canceledDay;
		ChannelTreeNode channel;

		@Override
		protected void onPreExecute() {
			// Reads the head without removing it; onPostExecute removes it once its labels are
			// attached.
			loading_labels = true;

			if (loadingQueue.size() > 0)
				channel = loadingQueue.get(0);
			else
				channel = null;

			treeBuilder = new TreeBuilder<Long>(manager);
			// Marks the node loading and refreshes the list so its row shows the progress bar
			// during the fetch.
			channels.get((int) channel.id).loading = true;
			adapter.notifyDataSetChanged();
			treeView.invalidateViews();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {

			if (channel == null)
				return null;

			// Network fetch on the worker thread; results are attached to the tree only through
			// publishProgress.
			ArrayList<CJLabel> labels = new ArrayList<CJLabel>(Arrays.asList(CloudHandler.getChannelLabels(channel.label)));

			day = params[0];
			practiceDay = params[1];
			canceledDay = params[2];

			// Day renaming applies only to channels owned by this account.
			if (accountIdFromLabelMatchesMyID(channel.label, sspotId)) {
				parsePracticeDays(labels, day, practiceDay, canceledDay);
			}

			// The parent and sibling tests below compare each label with the entry appended just
			// before it, so they depend on this sorted order.
			LabelsMainFragment.sortList(labels);
			labels = LabelsMainFragment.checkParents(labels);
			LabelsMainFragment.sortList(labels);
			// id starts at the last entry, the parent for the first label if it lands in the
			// sibling branch below. After each label added without an existing parent, it moves to
			// that label's parent, which its next sibling shares.
			int id = channels.size() - 1;
			for (int i = 0; i < labels.size(); i++) {
				CJLabel label = labels.get(i);
				String split[] = label.getLabel().split("[/]");

				int cur_lev;
				// By default a label sits one level below its channel node.
				cur_lev = channel.level + 1;

				String name;
				name = split[split.length - 1].trim();
				// At the depth cap the node stays at level 8 and its name joins segments from
				// index 8 on, each prefixed with '/'. Example: channel level 8 gives level 9,
				// which is capped, so "a/b/c/d/e/f/g/h/i/j" gets name "/i/j".
				if (cur_lev > LEVEL_NUMBER - 1) {
					name = "";
					cur_lev = LEVEL_NUMBER - 1;
					for (int j = LEVEL_NUMBER - 1; j < split.length; j++) {
						name = name + "/" + split[j];
					}
				}
				ChannelTreeNode curNode = new ChannelTreeNode();
				// The index this node will get when it is appended, which makes it the node id.
				curNode.id = channels.size();
				curNode.level = cur_lev;
				curNode.isChannel = false;
				curNode.name = name;
				curNode.label = label;

				// Determine if add as new top level parent or add to existing parent.
				boolean addedExisting = false;
				// Tries to place the label relative to the entry appended just before it, with a
				// direct tree relation.
				if (channels.size() > 1) {
					ChannelAsset ch = channels.get(channels.size() - 1);
					String formerSplit[] = ch.label.label.getLabel().split("[/]");
					String formerName = formerSplit[formerSplit.length - 1].trim();

					if (split.length >= 2) {
						// Child case: the previous label has one segment fewer and ends with this
						// label's parent segment. Example: previous "A/B", current "A/B/C" is
						// attached under the previous node one level deeper, and id moves to that
						// node.
						if (formerSplit.length == split.length - 1
								&& formerName.equals(split[split.length - 2])) {
							channels.add(new ChannelAsset(curNode, ChannelAsset.LABEL));
							int cur_level = ch.label.level + 1;
							String new_name;
							// Past the cap, the node keeps the current id as parent, and its name
							// joins segments from index 8 - channel.level - 1 with '/'.
							if (cur_level > LEVEL_NUMBER - 1) {
								cur_level = LEVEL_NUMBER - 1;
								int ii = LEVEL_NUMBER - 1 - channel.level - 1;
								new_name = "";
								for (; ii < split.length; ii++) {
									if (!new_name.equals(""))
										new_name = new_name + "/";
									new_name = new_name + split[ii];
								}
								curNode.level = cur_level;
								curNode.name = new_name;
								publishProgress((long) id, curNode.id);
							} else {
								curNode.level = cur_level;
								id = (int) ch.label.id;
								publishProgress((long) id, curNode.id);
							}
							addedExisting = true;
						} else if (formerSplit.length == split.length && formerSplit.length >= 2
								&& formerSplit[formerSplit.length - 2].equals(split[split.length - 2])) {
							// Sibling case: same segment count and same parent segment, e.g.
							// previous "A/B/C" and current "A/B/D". The node takes the previous
							// level and the same parent id.
							int cur_level = ch.label.level;
							String new_name = name;
							if (cur_level >= LEVEL_NUMBER - 1) {
								cur_level = LEVEL_NUMBER - 1;
								int ii = LEVEL_NUMBER - 1 - channel.level - 1;
								new_name = "";
								for (; ii < split.length; ii++) {
									if (!new_name.equals(""))
										new_name = new_name + "/";
									new_name = new_name + split[ii];
								}
							}
							curNode.level = cur_level;
							curNode.name = new_name;
							channels.add(new ChannelAsset(curNode, ChannelAsset.LABEL));
							publishProgress((long) id, curNode.id);
							addedExisting = true;
						}
					}
				}

				// Otherwise the parent is the last entry whose full label equals this label's path
				// without its last segment, or the channel node if there is none.
				if (!addedExisting) {
					channels.add(new ChannelAsset(curNode, ChannelAsset.LABEL));

					long existingParent = checkForExistingParent(label.getLabel());
					long parent = channel.id;

					if (existingParent != -1) {
						curNode.level = channels.get((int) existingParent).label.level + 1;
						if (curNode.level > LEVEL_NUMBER - 1) {
							curNode.level = LEVEL_NUMBER - 1;
							name = "";
							// Past the cap, the name is rebuilt from segment curNode.level -
							// channel.level - 1 onward, joined with '/'.
							for (int j = curNode.level - channel.level - 1; j < split.length; j++) {
								if (!name.equals(""))
									name = name + "/";
								name = name + split[j];
							}
							curNode.name = name;
						}
						parent = existingParent;
					}
					publishProgress(parent, curNode.id);
					// id moves to the chosen parent, which the next label reuses if it turns out
					// to be a sibling.
					id = (int) parent;
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Long... values) {
			// Runs on the UI thread, so the tree manager is changed only there; values are parent
			// id then child id.
			treeBuilder.addRelation(values[0], values[1]);
			try {
				// keep the channel's children collapsed while labels are added
				manager.collapseChildren(channel.id);
			} catch (NodeNotInTreeException e) {
				Log.e("While collapsing node in treeview, node doesn't exist: ", e.toString());
			}
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			// The id check protects against a list cleared and refilled by a newer LoadChannels
			// while this task ran.
			if (isActRunning && (channels.size() > channel.id)) {
				channels.get((int) channel.id).loading = false;
				channels.get((int) channel.id).loaded = true;
				try {
					// Only the first level under the channel opens; deeper labels stay collapsed.
					manager.expandDirectChildren(channel.id);
				} catch (NodeNotInTreeException e) {
					Log.e("While expanding node in treeview, node doesn't exist: ", e.toString());
				}
				adapter.notifyDataSetChanged();
				treeView.invalidateViews();
				if (loadingQueue.size() > 0) {
					loadingQueue.remove(0);
					if (loadingQueue.size() > 0) {
						// The next task starts from here, so only one label fetch runs at a time;
						// the return keeps loading_labels true for it.
						new LoadChannelLabels().execute(day, practiceDay, canceledDay);
						return;
					} else
						loading_labels = false;
				} else
					loading_labels = false;
			} else {
				// The queued nodes belong to a gone fragment or to a list since reloaded.
				loadingQueue.clear();
				loading_labels = false;
			}
			super.onPostExecute(result);
		}
	}

	public long checkForExistingParent(String fullLabel) {
		long result = -1;
		String prefix;
		// With no '/', pos is -1 and substring throws, so a single-segment label has no parent.
		int pos = fullLabel.lastIndexOf("/");
		try {
			prefix = fullLabel.substring(0, pos);
		} catch (IndexOutOfBoundsException e) {
			return -1;
		}
		if (prefix == null)
			return -1;
		// Flight entries have no node and are skipped through the caught NullPointerException. The
		// id of the last matching entry wins. Example: "A/B/C" looks for an entry labelled "A/B".
		for (int i = 0; i < channels.size(); i++) {
			String cur;
			try {
				cur = channels.get(i).label.label.getLabel();
			} catch (NullPointerException e) {
				continue;
			}
			if (cur.equals(prefix)) {
				result = channels.get(i).label.id;
			}
		}
		return result;
	}

	/**
	 * Queues only direct children that are real channels and are neither loaded, loading nor queued.
	 */
	private void loadChildrenIfChannels(Long lId) {
		// Only direct children are checked; grandchildren are queued when their own parent is
		// expanded.
		List<Long> children = manager.getChildren(lId);
		for (int i = 0; i < children.size(); i++) {
			ChannelAsset ch = channels.get((int) (long) children.get(i));
			// ChannelTreeNode does not override equals, so contains compares node identity.
			if (ch.label != null && ch.action_click == ChannelAsset.CHANNEL && !ch.loaded && !ch.loading
					&& !loadingQueue.contains(ch.label))
				addToQueue(ch.label);
		}
	}

	private void addToQueue(ChannelTreeNode ch) {
		loadingQueue.add(ch);
		// A task starts only when this add made the queue non-empty and no chain is running;
		// otherwise the running chain reaches this node later.
		if ((loadingQueue.size() == 1) && !loading_labels)
			new LoadChannelLabels().execute(getString(R.string.Day), getString(R.string.PracticeDay), getString(R.string.Canceled));
	}
}
