// Stand-in for the tree-view list library (pl.polidea.treeview), which is not served: the tree
// held in memory. A node is shown when every node above it is expanded; new nodes start expanded.
package pl.polidea.treeview;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InMemoryTreeStateManager<T> implements TreeStateManager<T> {

	private static final long serialVersionUID = 1L;

	private static class Node<T> implements Serializable {
		private static final long serialVersionUID = 1L;
		final T id;
		final Node<T> parent;
		final int level;
		final List<Node<T>> children = new ArrayList<Node<T>>();
		boolean expanded = true;

		Node(final T id, final Node<T> parent) {
			this.id = id;
			this.parent = parent;
			this.level = parent == null ? -1 : parent.level + 1;
		}
	}

	private final Node<T> root = new Node<T>(null, null);
	private final HashMap<T, Node<T>> nodes = new HashMap<T, Node<T>>();

	private Node<T> getNode(final T id) {
		if (id == null) {
			return root;
		}
		final Node<T> node = nodes.get(id);
		if (node == null) {
			throw new NodeNotInTreeException(String.valueOf(id));
		}
		return node;
	}

	@Override
	public synchronized void addChild(final T parent, final T child) {
		if (nodes.containsKey(child)) {
			throw new NodeAlreadyInTreeException(String.valueOf(child));
		}
		final Node<T> parentNode = getNode(parent);
		final Node<T> node = new Node<T>(child, parentNode);
		parentNode.children.add(node);
		nodes.put(child, node);
	}

	@Override
	public synchronized TreeNodeInfo<T> getNodeInfo(final T id) {
		final Node<T> node = getNode(id);
		return new TreeNodeInfo<T>(id, node.level, !node.children.isEmpty(), node.expanded);
	}

	@Override
	public synchronized List<T> getChildren(final T id) {
		final List<T> ret = new ArrayList<T>();
		for (final Node<T> child : getNode(id).children) {
			ret.add(child.id);
		}
		return ret;
	}

	@Override
	public synchronized Integer[] getHierarchyDescription(final T id) {
		Node<T> node = getNode(id);
		final Integer[] ret = new Integer[node.level + 1];
		for (int i = node.level; i >= 0; i--) {
			ret[i] = node.parent.children.indexOf(node);
			node = node.parent;
		}
		return ret;
	}

	@Override
	public synchronized void collapseChildren(final T id) {
		collapse(getNode(id));
	}

	private void collapse(final Node<T> node) {
		if (node != root) {
			node.expanded = false;
		}
		for (final Node<T> child : node.children) {
			collapse(child);
		}
	}

	@Override
	public synchronized void expandDirectChildren(final T id) {
		getNode(id).expanded = true;
	}

	@Override
	public synchronized List<T> getVisibleList() {
		final List<T> ret = new ArrayList<T>();
		addVisible(root, ret);
		return ret;
	}

	private void addVisible(final Node<T> node, final List<T> ret) {
		for (final Node<T> child : node.children) {
			ret.add(child.id);
			if (child.expanded) {
				addVisible(child, ret);
			}
		}
	}
}
