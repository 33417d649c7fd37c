// Stand-in for the tree-view list library (pl.polidea.treeview), which is not served: thrown when
// a node id is added to a tree that already holds it.
package pl.polidea.treeview;

public class NodeAlreadyInTreeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NodeAlreadyInTreeException(final String id) {
		super("The node is already in the tree: " + id);
	}
}
