/*
 * Shows the user's cloud labels as a collapsible tree. Outside dual-pane mode it also adds a
 * separator and recent flights below the tree. LoadLabels clears the static labels list on a
 * background thread, adds missing parent paths and sorts the list. It then adds each entry to the
 * shared tree manager, using the entry's list position as its node id. The adapter reads rows back
 * by that id. Tapping a label calls showAsset to list its assets, and tapping an asset downloads
 * it.
 */
package com.brividex.seeyou;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brividex.cloud.CJAccount;
import com.brividex.cloud.CJLabel;
import com.brividex.cloud.CJMetaFlight;
import com.brividex.cloud.CJsonArray;
import com.brividex.cloud.eAssetFilter;
import com.brividex.cloud.eAssetScope;
import com.brividex.cloud.eChannelType;
import com.brividex.cloud.eLabelType;
import com.brividex.nuilibs.CloudHandler;
import com.brividex.seeyou.nproxy.SeeYou;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import pl.polidea.treeview.AbstractTreeViewAdapter;
import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.NodeAlreadyInTreeException;
import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeNodeInfo;
import pl.polidea.treeview.TreeStateManager;
import pl.polidea.treeview.TreeViewList;

public class LabelsMainFragment extends Fragment {
    /**
     * Static, so all instances share it. When true, assets open in the flLabelAssets pane beside
     * the tree. When false, they open in a separate activity, and recent flights are appended
     * under the tree.
     */
    public static boolean dualPane;    
    /**
     * Saved and restored under the "curChoice" key when the fragment is recreated.
     */
    public static int curCheckPosition = 0;
    /**
     * Backing list for the tree. Each entry's position is the node id given to the tree manager,
     * and the adapter looks rows up by that id. It is static, so every instance shares it, and
     * each load rebuilds it from empty.
     */
    static ArrayList<LabelAsset> labels = new ArrayList<LabelAsset>();
    /**
     * Static flag that is true while a LoadLabels run is in progress, from onPreExecute until
     * onPostExecute.
     */
    static boolean lock = false;
    boolean isActRunning = false;
    /**
     * Depth handed to the adapter. Paths nested deeper than this are put on level 8, with the rest
     * of the path joined into one name.
     */
    private final static int LEVEL_NUMBER = 9;
    
    RelativeLayout rlPb;
    TextView tvLoading;
    ProgressBar pbLoading;
    
    private TreeViewList treeView;
    private TreeViewAdapter adapter;
    /**
     * Created in onActivityCreated. The TreeBuilders in getLabels, addAssets and addSeparator all
     * add to it in turn, so node ids follow the list order.
     */
    private TreeStateManager<Long> manager = null;

    public static LabelsMainFragment newInstance() {
        return new LabelsMainFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        // Without a container the fragment has nothing to draw into, so no view is created.
        if (container == null) {
            return null;
        }
        
        getActivity().setTitle(R.string.Labels);
        
        return inflater.inflate(R.layout.labels_main, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Views are found through the activity, which already holds this fragment's inflated
        // layout by now.
        treeView = (TreeViewList) getActivity().findViewById(R.id.labelsTreeView);
        
        rlPb = (RelativeLayout) getActivity().findViewById(R.id.rlLabelsMainPb);
        tvLoading = (TextView) getActivity().findViewById(R.id.tvLabelsLoading);
        pbLoading = (ProgressBar) getActivity().findViewById(R.id.pbLabelsMain);

        View detailsFrame = getActivity().findViewById(R.id.flLabelAssets);
        dualPane = false;
        dualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;
        
        // The screen-size check sets the final value. That value controls single-choice mode, the
        // initial All Flights pane and whether recent flights are appended.
        dualPane = SeeYouActivity.isExtraLargeScreen(getActivity());
        
        manager = new InMemoryTreeStateManager<Long>();
        
        // On first creation in dual-pane mode, the side pane starts with all private flights,
        // using an empty filter and label id.
        if (savedInstanceState == null) {
            if (dualPane) {
                treeView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                showAsset("", "", getString(R.string.AllFlights), eAssetScope.atPrivate.swigValue());
            } 
        } else {
            curCheckPosition = savedInstanceState.getInt("curChoice", 0);
        }
        
        // Without a cloud login, the account settings screen opens with request code 21.
        // onActivityResult starts the load once the login has succeeded.
        if (!CloudHandler.loggedIn) {
            Intent intent = new Intent(getActivity(), SettingsCloudAccountActivity.class);
            intent.putExtra("starting.for.result", true);
            startActivityForResult(intent, 21);
        } else {
            // The All Flights text becomes the label of the root entry.
            new LoadLabels().execute(getString(R.string.AllFlights));
        }
    }
    
    @Override
    public void onStart() {
        // This fragment's flag, read by its LoadLabels.onPostExecute, so a finished load does not
        // touch the views once the fragment is destroyed.
        isActRunning = true;
        super.onStart();
    }
    
    @Override
    public void onDestroy() {
        isActRunning = false;
        super.onDestroy();
    }
    
    /**
     * Adds a placeholder with id -1 for each ancestor path not already present, and returns the
     * same list it was given. For "a/b/c" the inner loop runs twice, trimming to "a/b" and then
     * "a". Placeholders appended at the end are visited by the outer loop too, because
     * labels.size() is re-read on each pass.
     */
    public static ArrayList<CJLabel> checkParents(ArrayList<CJLabel> labels) {
        
        for (int i=0; i<labels.size(); i++) {
            
            CJLabel l = labels.get(i);
            String label = l.getLabel();
            
            String[] parts = label.split("[/]");
            
            for (int j=0; j<parts.length-1; j++) {
                
                label = label.substring(0, label.lastIndexOf("/"));
                boolean exists = false;

                CJLabel parent = new CJLabel();
                parent.setId(-1);
                parent.setLabel(label);
                
                // The scan includes placeholders already added, so each missing path is added only
                // once.
                for (int p = 0; p < labels.size(); p++) {
                    if (label.equals(labels.get(p).getLabel())) {
                        exists = true;
                        break;
                    }
                }
                
                if (!exists) {
                    labels.add(parent);
                }
            }
        }

        return labels;
    }

    /**
     * Sorts by path with "/" replaced by a space, which orders below '-' and letters, so children
     * follow their parent. Plain comparison orders "a", "a-c", "a/b", because '/' is above '-'.
     * With the space, "a b" sorts before "a-c", which puts "a/b" directly after "a".
     */
    public static void sortList(ArrayList<CJLabel> labels) {
        Collections.sort(labels, new Comparator<CJLabel>() {
            public int compare(CJLabel first, CJLabel second) {
                return first.getLabel().replaceAll("[/]", " ").compareTo(second.getLabel().replaceAll("[/]", " "));
            }
        });
    }

    /**
     * Builds tree nodes for the labels from CloudHandler.getLabels, led by a root entry named
     * first. If that call returns null, nothing is added. Because labels is cleared beforehand,
     * index i here matches the position of the entry appended to the static list.
     */
    private void getLabels(String first) {
        
        CJLabel[] array = CloudHandler.getLabels();
        if (array == null) {
            return;
        }
        
        ArrayList<CJLabel> labels = new ArrayList<CJLabel>(Arrays.asList(array));
        sortList(labels);
        labels = checkParents(labels);
        
        // The second sort moves the placeholders from the end of the list to just before their
        // descendants, for example "a/b" ahead of "a/b/c".
        sortList(labels);
        
        // The root sits at index 0 and at level 0, like the top-level labels. handleItemClick
        // recognises it by id 0 together with the All Flights text.
        CJLabel root = new CJLabel();
        root.setLabel(first);
        root.setId(0);
        labels.add(0, root);
        
        TreeBuilder<Long> treeBuilder = new TreeBuilder<Long>(manager);
        
        for (int i = 0; i < labels.size(); ++i) {
            LabelTreeNode node = new LabelTreeNode();
            CJLabel l = labels.get(i);
            
            // The level is the number of slashes: "a/b/c" gives level 2 and the name "c".
            String[] segments = l.getLabel().split("[/]");
            int lvl = 0;
            String name = segments[segments.length-1];

            if (segments.length - 1 < LEVEL_NUMBER - 1) {
                lvl = segments.length - 1;
            } else {
                // Deeper levels are flattened into the last level
                lvl = LEVEL_NUMBER - 1;
                // With LEVEL_NUMBER 9, a ten-segment path s0/.../s9 gets level 8 and the name
                // "/s8/s9", including the leading slash.
                name = "";
                for (int j=lvl; j<segments.length; j++) {
                    name += "/" + segments[j];
                }
            }
            
            node.id = i;
            node.level = lvl;
            
            // Channel and featured-channel labels get the channel icon in updateView.
            if (l.getLabelType() == eLabelType.eltChannel || l.getLabelType() == eLabelType.eltFeaturedChannel) {
                node.isChannel = true;
            } else {
                node.isChannel = false;
            }
            
            node.name = name;
            node.label = l;
            
            // Appended in the same order as the node ids, which keeps data.get(id) aligned with
            // the tree.
            LabelsMainFragment.labels.add(new LabelAsset(node, false));
                                    
            try {
                // The builder places each node relative to the level of the node added before it,
                // so the list must already be in parents-first order.
                treeBuilder.sequentiallyAddNextNode(node.id, node.level);
            } catch (NodeAlreadyInTreeException e) {
                // The entry just appended for the rejected node is removed again.
                e.printStackTrace();
                if (LabelsMainFragment.labels.size() > 0)
                    LabelsMainFragment.labels.remove(LabelsMainFragment.labels.size()-1);
            }
        }
    }
    
    /**
     * Appends up to 20 private flight assets of the current account, then the demo flights from
     * getDemos, capped at 7. Each becomes a level-0 row after the separator.
     */
    private void addLast20Assets() {
        CJAccount acc = new CJAccount();
        CloudHandler.getAccount(acc);
        
        String[] error = new String[1];
        CJsonArray arr = CloudHandler.getAssets(acc, eAssetScope.atPrivate, eAssetFilter.afFlights.swigValue(), "", "", 0, 20, "", error);
        
        addAssets(arr);
        
        arr = getDemos(acc, 7);
        addAssets(arr);
    }
    
    /**
     * Walks the featured channels and stops at the first one whose account id matches the demos
     * account. It returns up to limit public flight assets filtered by that channel's id, or null
     * when no channel matches.
     */
    public static CJsonArray getDemos(CJAccount acc, int limit) {
        
        CJLabel[] channels = CloudHandler.getChannels(acc, eChannelType.ctFeatured);
        
        for (CJLabel label : channels) {
            if (ChannelsMainFragment.accountIdFromLabelMatchesMyID(label, CloudHandler.getDemosId())) {
                String[] error = new String[1];
                return CloudHandler.getAssets(acc, eAssetScope.atPublic, eAssetFilter.afFlights.swigValue(), "label", String.valueOf(label.getId()), 0, limit, "", error);
            }
        }
        
        return null;
    }
    
    /**
     * Null or empty arrays add nothing. Each asset becomes a level-0 node whose id is its index in
     * labels, read right after it is appended.
     */
    private void addAssets(CJsonArray arr) {
        
        if (arr == null || arr.GetSize() <= 0) {
            return;
        }
        
        TreeBuilder<Long> treeBuilder = new TreeBuilder<Long>(manager);
        
        for (int i=0; i<arr.GetSize(); i++) {
            LabelAsset la = new LabelAsset(new UiAsset(arr.GetAsset(i)), false);
            labels.add(la);
            
            treeBuilder.sequentiallyAddNextNode(labels.size()-1L, 0);
        }
    }
    
    /**
     * A separator entry has neither label nor asset, so updateView shows the separator layout for
     * it and handleItemClick ignores it.
     */
    private void addSeparator() {
        TreeBuilder<Long> treeBuilder = new TreeBuilder<Long>(manager);
        LabelAsset la = new LabelAsset(true);
        labels.add(la);
        treeBuilder.sequentiallyAddNextNode(labels.size()-1L, 0);
    }
    
    class LoadLabels extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            rlPb.setVisibility(View.VISIBLE);
            tvLoading.setText(R.string.Loading);
            pbLoading.setVisibility(View.VISIBLE);
            lock = true;
            super.onPreExecute();
        }
        
        @Override
        protected Void doInBackground(String... args) {
            // Starting from an empty list keeps node ids equal to list positions.
            labels.clear();
            getLabels(args[0]);
            
            // Only outside dual-pane mode does the tree get the separator and the recent and demo
            // flights.
            if (!dualPane) {
                addSeparator();
                addLast20Assets();
            }
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Void v) {

            // Views are updated only until the fragment is destroyed, but lock is released in every
            // case.
            if (isActRunning) {
                // Collapsing from the root leaves only level-0 rows visible.
                manager.collapseChildren(null);
                // The adapter receives the static list itself, not a copy.
                adapter = new TreeViewAdapter(getActivity(), manager, LEVEL_NUMBER, labels);
                treeView.setAdapter(adapter);    
                treeView.setCollapsible(true);
                treeView.setSelector(R.xml.subsettings_item_background);
                
                rlPb.setVisibility(View.GONE);
                
                // One entry or fewer, such as the root alone or the separator alone, replaces the
                // spinner with the no-flights text.
                if (labels.size() <= 1) {
                    rlPb.setVisibility(View.VISIBLE);
                    tvLoading.setText(R.string.NoFlightsFound);
                    pbLoading.setVisibility(View.INVISIBLE);
                }
            }
            
            lock = false;
            
            super.onPostExecute(v);
        }
    }
    
    /**
     * Looks up the LabelAsset at each node id's index in data. It fills one shared row layout,
     * showing the label, asset or separator part.
     */
    class TreeViewAdapter extends AbstractTreeViewAdapter<Long> {
        
        ArrayList<LabelAsset> data;
        Activity activity;
        
        public TreeViewAdapter(Activity activity,
                TreeStateManager<Long> treeStateManager, int levelNumber, ArrayList<LabelAsset> data) {
            super(activity, treeStateManager, levelNumber);
            this.data = data;
            this.activity = activity;
        }

        @SuppressWarnings("unused")
        private String getDescription(final long id) {
            return "Label " + id
                 + Arrays.asList(getManager().getHierarchyDescription(id));
        }

        @Override
        public View getNewChildView(final TreeNodeInfo<Long> treeNode) {
            return updateView((RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.labels_main_item, null), treeNode);
        }

        @Override
        public RelativeLayout updateView(final View view, final TreeNodeInfo<Long> treeNode) {
            RelativeLayout ret = (RelativeLayout) view;
            // This lookup relies on the node id being the entry's position in the list.
            LabelAsset la = data.get(treeNode.getId().intValue());
            
            LinearLayout llIsLabel = (LinearLayout) ret.findViewById(R.id.llIsLabel);
            LinearLayout llIsAsset = (LinearLayout) ret.findViewById(R.id.llIsAsset);
            LinearLayout llIsSeparator = (LinearLayout) ret.findViewById(R.id.llIsSeparator);
            
            // The label branch is checked first, then the asset branch, then the separator branch.
            if (la.label != null) {
                
                TextView tvDescription = (TextView) ret.findViewById(R.id.tvTreeItemDescription);
                ImageView ivIsChannel = (ImageView) ret.findViewById(R.id.ivIsChannel);
                
                llIsLabel.setVisibility(View.VISIBLE);
                llIsAsset.setVisibility(View.GONE);
                llIsSeparator.setVisibility(View.GONE);
                
                LabelTreeNode node = la.label;
                
                tvDescription.setText(node.name);
                if (node.isChannel) {
                    ivIsChannel.setVisibility(View.VISIBLE);
                } else {
                    ivIsChannel.setVisibility(View.GONE);
                }
            } else if (la.asset != null) {
                
                TextView tvFilename = (TextView) ret.findViewById(R.id.tvLocalFileNameWithMD);
                TextView tvMetadata = (TextView) ret.findViewById(R.id.tvLocalFileMetadataWithMD);
                
                llIsLabel.setVisibility(View.GONE);
                llIsAsset.setVisibility(View.VISIBLE);
                llIsSeparator.setVisibility(View.GONE);
                
                UiAsset asset = la.asset;
                tvFilename.setText(asset.asset.getName());
                CJMetaFlight mf = asset.asset.GetMetaFlight();
                // The metadata line is formatted by LabelsAssetsFragment.getMetadataString.
                tvMetadata.setText(LabelsAssetsFragment.getMetadataString(getActivity(), mf));
                
            } else if (la.separator) {
                llIsLabel.setVisibility(View.GONE);
                llIsAsset.setVisibility(View.GONE);
                llIsSeparator.setVisibility(View.VISIBLE);
            }
            
            return ret;
        }
        
        @Override
        public void handleItemClick(View view, Object id) {
            TreeNodeInfo<Long> info = getManager().getNodeInfo((Long) id);
            
            if (view.getId() == R.id.treeview_list_item_image && info.isWithChildren()) {
                super.handleItemClick(view, id);
            } else {
                LabelAsset labelAsset = data.get(info.getId().intValue());
                
                if (labelAsset.separator) {
                    return;
                }
                
                if (labelAsset.label != null) {
                    // Placeholder parents have no cloud label to list, so tapping them only
                    // toggles expansion.
                    if (labelAsset.label.label.getId() == -1) {
                        super.handleItemClick(view, id);
                    } else {
                        // The root shows all private flights with an empty filter. Any other label
                        // is shown with the "label" filter and its own id.
                        if (labelAsset.label.label.getId() == 0 && labelAsset.label.label.getLabel().equals(getString(R.string.AllFlights))) {
                            showAsset("", "", labelAsset.label.label.getLabel(), eAssetScope.atPrivate.swigValue());
                        } else {
                            showAsset("label", String.valueOf(labelAsset.label.label.getId()), labelAsset.label.label.getLabel(), eAssetScope.atPrivate.swigValue());
                        }
                    }
                } else {
                    // The asset's extension is adjusted before the download task receives it.
                    labelAsset.asset.asset = SeeYouActivity.fixExtension(labelAsset.asset.asset);
                    new LabelsActivity.DownloadFlight(getActivity()).execute(labelAsset.asset.asset);
                }
            }
        }

        @Override
        public long getItemId(int position) {
            // The tree id is the row's index in labels.
            return getTreeId(position);
        }
    }
    
    /**
     * The id is the entry's index in labels and the level runs from 0 to 8. The name is the last
     * path segment, or the joined tail for deep paths. The label is the cloud label or a
     * placeholder.
     */
    class LabelTreeNode {
        String name; 
        long id;
        int level;
        boolean isChannel;
        CJLabel label;
    }
    
    /**
     * The network check runs first in both layouts, and nothing opens if it refuses. In dual-pane
     * mode, the fragment in flLabelAssets is replaced. Otherwise LabelAssetsActivity starts with
     * request code 1 and four extras.
     */
    void showAsset(String filter, String labelId, String label, int visibility) {
        boolean allowed = callIsNetAllowed(getActivity(), filter, labelId, label, visibility);

        if (dualPane) {
            if (allowed) {
                Fragment details = LabelsAssetsFragment.newInstance(filter, labelId, label, visibility);
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.flLabelAssets, details);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.commit();
            }
        } else {
            if (allowed) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), LabelsActivity.LabelAssetsActivity.class);
                intent.putExtra("label.id", labelId);
                intent.putExtra("label.filter", filter);
                intent.putExtra("label.label", label);
                intent.putExtra("asset.visibility", visibility);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, 1);
            }
        }
    }

    /**
     * The listener runs from the dialog shown by isNetAllowed. It stores DownloadData "3" in the
     * Cloud settings, then repeats the showAsset call with the same arguments.
     */
    public boolean callIsNetAllowed(Context context, final String filter, final String labelId, final String label, final int visibility) {
        return SeeYouActivity.isNetAllowed(context, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                
                // Allow data downloads and retry
                XmlSettings cloudSettings = new XmlSettings(SeeYou.GetSettings("Cloud"));
                cloudSettings.setValue("DownloadData", "3");
                cloudSettings.saveSetting("Cloud");

                dialog.cancel();
                
                showAsset(filter, labelId, label, visibility);
            }
        });
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The static position is written under the key that onActivityCreated reads back.
        outState.putInt("curChoice", curCheckPosition);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        // When the assets screen returns OK under code 1, its data becomes the host activity's
        // result and the host closes.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
        
        // Returning from the account screen under code 21 starts the load only if the login has
        // taken effect.
        if (requestCode == 21 && resultCode == Activity.RESULT_OK) {
            if (CloudHandler.loggedIn) {
                new LoadLabels().execute(getString(R.string.AllFlights));
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * One tree row, which is a label node, an asset or a separator, told apart by which field is
     * set.
     */
    class LabelAsset {
        UiAsset asset;
        LabelTreeNode label;
        boolean selected;
        boolean separator;

        public LabelAsset(LabelTreeNode label, boolean selected) {
            this.label = label;
            this.asset = null;
            this.selected = selected;
            this.separator = false;
        }

        public LabelAsset(UiAsset asset, boolean selected) {
            this.asset = asset;
            this.label = null;
            this.selected = selected;
            this.separator = false;
        }
        
        /**
         * Makes a separator entry. label and asset stay null, which updateView and handleItemClick
         * rely on.
         */
        public LabelAsset(boolean separator) {
            this.separator = true;
        }
        
    }
    
    static {
        // Loads the native SeeYou library when the class is first initialised, before any member
        // runs.
        System.loadLibrary("SeeYou"); 
    }
}
