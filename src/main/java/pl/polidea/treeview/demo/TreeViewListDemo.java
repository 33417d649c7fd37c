/*
 * Builds a demo tree of 33 nodes from a level table and keeps the node data in a static list. The
 * tree state lives in a serializable manager, which is restored from the saved bundle when the
 * activity is recreated.
 */
package pl.polidea.treeview.demo;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.R;
import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeStateManager;
import pl.polidea.treeview.TreeViewList;

/**
 * Demo activity.
 * 
 */
public class TreeViewListDemo extends Activity {
	
	/**
	 * The deepest level in DEMO_NODES is 9, so levels 0 through 9 fit within these ten.
	 */
	private static final int LEVEL_NUMBER = 10;
	
	/**
	 * Entry i is the level of node i. Nodes are added in this order, which gives them ids 0 to 32.
	 */
	private static final int[] DEMO_NODES = {
		0, 0, 1, 1, 1, 2, 2, 1, 1, 2, 1, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 2, 0, 0, 1, 2, 0, 1, 2, 0, 1
	};

	/** The tree view. */
	private TreeViewList treeView;
	
	/** State manager that maintains tree node state. */
	private TreeStateManager<Long> manager = null;

	private SimpleTreeViewAdapter simpleAdapter;
	
	/**
	 * This list is static so it outlives activity recreation within one process, which lets a
	 * restored manager still map ids to nodes.
	 */
	static ArrayList<TreeNode> labels = new ArrayList<TreeNode>();

	/** {@inheritDoc} */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test);
		// After the process was killed, labels is empty again: the tree is then built anew.
		if (savedInstanceState == null || labels.isEmpty()) {
			// create state manager
			manager = new InMemoryTreeStateManager<Long>();

			loadTree();
			manager.collapseChildren(null);
		} else {
			manager = (TreeStateManager<Long>) savedInstanceState.getSerializable("treeManager");
		}
		treeView = (TreeViewList) findViewById(R.id.testTreeView);
		simpleAdapter = new SimpleTreeViewAdapter(this, manager, LEVEL_NUMBER, labels);
		treeView.setAdapter(simpleAdapter);
		treeView.setCollapsible(true);
	}

	/** {@inheritDoc} */
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		outState.putSerializable("treeManager", manager);
		super.onSaveInstanceState(outState);
	}

	private void loadTree() {
		final TreeBuilder<Long> treeBuilder = new TreeBuilder<Long>(manager);
		// The list is cleared first so a rebuild does not append a second copy of every node and
		// shift ids away from their list positions.
		labels.clear();
		
		for(int i=0; i<DEMO_NODES.length; i++)
		{
			TreeNode item = new TreeNode();
			item.id = i;
			item.level = DEMO_NODES[i];
			item.name = "Label" + i;
			item.isChannel = false;
			
			labels.add(item);
			treeBuilder.sequentiallyAddNextNode(item.id, item.level);
		}
	}


}
