// Stand-in for the tree-view list library (pl.polidea.treeview), which is not served: a ListView
// showing an AbstractTreeViewAdapter; a row tap goes to the adapter's handleItemClick with the
// row's node id.
package pl.polidea.treeview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class TreeViewList extends ListView {

	private AbstractTreeViewAdapter<?> treeAdapter;
	private boolean collapsible = true;

	public TreeViewList(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view,
					final int position, final long id) {
				treeAdapter.handleItemClick(view, treeAdapter.getTreeId(position));
			}
		});
	}

	/** Takes an AbstractTreeViewAdapter. */
	@Override
	public void setAdapter(final ListAdapter adapter) {
		treeAdapter = (AbstractTreeViewAdapter<?>) adapter;
		treeAdapter.setCollapsible(collapsible);
		super.setAdapter(adapter);
	}

	/** Whether nodes can be opened and closed; the expander shows only then. */
	public void setCollapsible(final boolean collapsible) {
		this.collapsible = collapsible;
		if (treeAdapter != null) {
			treeAdapter.setCollapsible(collapsible);
		}
	}
}
