/*
 * Binds demo tree rows to a list item layout, finding each row's TreeNode by using its tree id as
 * an index into the shared data list. Clicking the label only shows a toast. Expand and collapse
 * reach the base class only from the row's image, and only when the node has children.
 */
package pl.polidea.treeview.demo;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

import pl.polidea.treeview.AbstractTreeViewAdapter;
import pl.polidea.treeview.R;
import pl.polidea.treeview.TreeNodeInfo;
import pl.polidea.treeview.TreeStateManager;

/**
 * The simplest possible adapter that just maps tree node items onto a text
 * view.
 * 
 */
class SimpleTreeViewAdapter extends AbstractTreeViewAdapter<Long> {

	ArrayList<TreeNode> data;
	Activity activity;
	
	public SimpleTreeViewAdapter(final Activity treeViewListDemo,
			final TreeStateManager<Long> treeStateManager,
			final int numberOfLevels, 	ArrayList<TreeNode> data) 
	{
		
		super(treeViewListDemo, treeStateManager, numberOfLevels);
		this.data = data;
		this.activity = treeViewListDemo; 
	}

	private String getDescription(final long id) {
		final Object[] path = getManager().getHierarchyDescription(id);
		return "LAbel " + id + Arrays.asList(path);
	}

	@Override
	public View getNewChildView(final TreeNodeInfo<Long> treeNodeInfo) {
		final LinearLayout viewLayout = (LinearLayout) getActivity()
				.getLayoutInflater()
				.inflate(R.layout.demo_list_item, null);
		return updateView(viewLayout, treeNodeInfo);
	}

	@Override
	public LinearLayout updateView(final View view,
			final TreeNodeInfo<Long> treeNodeInfo) {
		final LinearLayout viewLayout = (LinearLayout) view;
		final TextView descriptionView = (TextView) viewLayout
				.findViewById(R.id.demo_list_item_description);
		final ImageView ivIsChannel = (ImageView) viewLayout.findViewById(R.id.ivLabelItemIsChannel);
		// Every tree id must equal the node's position in data, as TreeViewListDemo assigns them;
		// otherwise get returns the wrong node or throws IndexOutOfBoundsException.
		final TreeNode item = data.get(treeNodeInfo.getId().intValue());
		descriptionView.setText(item.name);
	
		if (item.isChannel ) {
			ivIsChannel.setVisibility(View.VISIBLE);
		} else {
			ivIsChannel.setVisibility(View.GONE);
		} 
		
		// A new listener is set on each bind and replaces the one from the view's previous node,
		// so the toast names the node currently shown.
		descriptionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(activity, "Open assets id: " + item.name, Toast.LENGTH_SHORT).show();
			}
		});
		
		return viewLayout;
	}
	
	@Override
	public void handleItemClick(final View view, final Object id) {
		
		final Long longId = (Long) id;
		final TreeNodeInfo<Long> info = getManager().getNodeInfo(longId);
		// Clicks on any other view, or on nodes without children, stop here and never reach the
		// base handler.
		if (view.getId() == R.id.treeview_list_item_image && info.isWithChildren()) {
			super.handleItemClick(view, id);

		}
	}

	@Override
	public long getItemId(final int position) {
		return getTreeId(position);
	}

}
