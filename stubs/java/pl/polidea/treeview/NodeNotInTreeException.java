// Stand-in for the tree-view list library (pl.polidea.treeview), which is not served: thrown when
// a node id the tree does not hold is asked for.
package pl.polidea.treeview;

public class NodeNotInTreeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NodeNotInTreeException(final String id) {
		super("The node is not in the tree: " + id);
	}
}
