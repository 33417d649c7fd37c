// Stand-in for the tree-view list library (pl.polidea.treeview), which is not served: the list
// adapter over the shown nodes of a TreeStateManager. Each row wraps the subclass's view with the
// expander image R.id.treeview_list_item_image and is indented by the node's level.
package pl.polidea.treeview;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.List;

public abstract class AbstractTreeViewAdapter<T> extends BaseAdapter {

	private static final int INDENT_DP = 20;

	private final Activity activity;
	private final TreeStateManager<T> treeStateManager;
	private final int numberOfLevels;
	private final int indentWidth;
	private boolean collapsible = true;
	/** The shown nodes, taken again on each notifyDataSetChanged. */
	private List<T> visible;

	public AbstractTreeViewAdapter(final Activity activity,
			final TreeStateManager<T> treeStateManager, final int numberOfLevels) {
		this.activity = activity;
		this.treeStateManager = treeStateManager;
		this.numberOfLevels = numberOfLevels;
		this.indentWidth = (int) (INDENT_DP * activity.getResources().getDisplayMetrics().density);
		this.visible = treeStateManager.getVisibleList();
	}

	/** The row's own view for a node, without indentation or expander. */
	public abstract View getNewChildView(TreeNodeInfo<T> treeNodeInfo);

	/** Binds a view made by getNewChildView to another node. */
	public abstract View updateView(View view, TreeNodeInfo<T> treeNodeInfo);

	public Activity getActivity() {
		return activity;
	}

	public TreeStateManager<T> getManager() {
		return treeStateManager;
	}

	void setCollapsible(final boolean collapsible) {
		this.collapsible = collapsible;
		notifyDataSetChanged();
	}

	public T getTreeId(final int position) {
		return visible.get(position);
	}

	/**
	 * Called with the expander image on its tap and with the row on a row tap: toggles a node
	 * with children when the list is collapsible.
	 */
	public void handleItemClick(final View view, final Object id) {
		@SuppressWarnings("unchecked")
		final T treeId = (T) id;
		final TreeNodeInfo<T> info = treeStateManager.getNodeInfo(treeId);
		if (!collapsible || !info.isWithChildren()) {
			return;
		}
		if (info.isExpanded()) {
			treeStateManager.collapseChildren(treeId);
		} else {
			treeStateManager.expandDirectChildren(treeId);
		}
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		visible = treeStateManager.getVisibleList();
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return visible.size();
	}

	@Override
	public Object getItem(final int position) {
		return getTreeId(position);
	}

	@Override
	public int getViewTypeCount() {
		return numberOfLevels;
	}

	@Override
	public int getItemViewType(final int position) {
		return Math.min(treeStateManager.getNodeInfo(getTreeId(position)).getLevel(), numberOfLevels - 1);
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		final T id = getTreeId(position);
		final TreeNodeInfo<T> info = treeStateManager.getNodeInfo(id);
		final View row;
		final FrameLayout frame;
		if (convertView == null) {
			row = activity.getLayoutInflater().inflate(R.layout.treeview_list_item_wrapper, parent, false);
			frame = (FrameLayout) row.findViewById(R.id.treeview_list_item_frame);
			frame.addView(getNewChildView(info), new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		} else {
			row = convertView;
			frame = (FrameLayout) row.findViewById(R.id.treeview_list_item_frame);
			updateView(frame.getChildAt(0), info);
		}
		row.setPadding(info.getLevel() * indentWidth, row.getPaddingTop(), row.getPaddingRight(),
				row.getPaddingBottom());

		final ImageView image = (ImageView) row.findViewById(R.id.treeview_list_item_image);
		if (collapsible && info.isWithChildren()) {
			image.setImageResource(info.isExpanded() ? R.drawable.treeview_expanded
					: R.drawable.treeview_collapsed);
			image.setVisibility(View.VISIBLE);
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					handleItemClick(v, id);
				}
			});
		} else {
			image.setVisibility(View.INVISIBLE);
			image.setOnClickListener(null);
		}
		return row;
	}
}
