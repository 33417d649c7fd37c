/*
 * A plain record for one demo row; its id matches its index in labels.
 */
package pl.polidea.treeview.demo;

class TreeNode {

	long id;
	boolean isChannel;
	String name;
	int level;

}
