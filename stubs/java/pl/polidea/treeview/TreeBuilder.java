// Stand-in for the tree-view list library (pl.polidea.treeview), which is not served: fills a
// TreeStateManager from nodes given in order with their levels, or as parent/child pairs.
package pl.polidea.treeview;

import java.util.ArrayList;

public class TreeBuilder<T> {

	private final TreeStateManager<T> manager;
	/** The last node added at each level, from the top level down. */
	private final ArrayList<T> path = new ArrayList<T>();

	public TreeBuilder(final TreeStateManager<T> manager) {
		this.manager = manager;
	}

	/**
	 * Adds id at level under the last node added one level higher (at the top level for level 0
	 * or for the first node of this builder).
	 */
	public void sequentiallyAddNextNode(final T id, final int level) {
		while (path.size() > level) {
			path.remove(path.size() - 1);
		}
		manager.addChild(path.isEmpty() ? null : path.get(path.size() - 1), id);
		path.add(id);
	}

	/** Adds child as the last child of parent. */
	public void addRelation(final T parent, final T child) {
		manager.addChild(parent, child);
	}
}
