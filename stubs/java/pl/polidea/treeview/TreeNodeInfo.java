// Stand-in for the tree-view list library (pl.polidea.treeview), which is not served: a snapshot
// of one node's state as the adapter shows it.
package pl.polidea.treeview;

public class TreeNodeInfo<T> {

	private final T id;
	private final int level;
	private final boolean withChildren;
	private final boolean expanded;

	public TreeNodeInfo(final T id, final int level, final boolean withChildren,
			final boolean expanded) {
		this.id = id;
		this.level = level;
		this.withChildren = withChildren;
		this.expanded = expanded;
	}

	public T getId() {
		return id;
	}

	/** Depth in the tree, 0 for the top level. */
	public int getLevel() {
		return level;
	}

	public boolean isWithChildren() {
		return withChildren;
	}

	/** Whether the node's children are shown. */
	public boolean isExpanded() {
		return expanded;
	}
}
