// Stand-in for the tree-view list library (pl.polidea.treeview), which is not served: the tree's
// nodes and which of them are expanded. Serializable, so an activity can keep it across restarts.
package pl.polidea.treeview;

import java.io.Serializable;
import java.util.List;

public interface TreeStateManager<T> extends Serializable {

	/** Appends child as the last child of parent (null: the top level). */
	void addChild(T parent, T child);

	TreeNodeInfo<T> getNodeInfo(T id);

	/** Direct children of id (null: the top-level nodes). */
	List<T> getChildren(T id);

	/** Index among its siblings of each node on the path from the top level down to id. */
	Integer[] getHierarchyDescription(T id);

	/** Collapses id and every node below it (null: the whole tree, leaving the top level shown). */
	void collapseChildren(T id);

	/** Shows the direct children of id; their own state is kept. */
	void expandDirectChildren(T id);

	/** The shown nodes in list order. */
	List<T> getVisibleList();
}
