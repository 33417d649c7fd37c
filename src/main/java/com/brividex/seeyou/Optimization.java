/*
 * Holds the text and state of one optimization entry, or a separator row; the constructors leave
 * speed, distance and triangle fields null.
 */
package com.brividex.seeyou;

class Optimization {
	String name;
	String caption;
	String speed;
	int state;
	String distance;
	boolean isSeparator;

	String triangle_caption;
	String triangle_distance;

	public Optimization(){
	}

	public Optimization(String name, String caption, int state, boolean isSeparator){
		this.name=name;
		this.caption=caption;
		this.state=state;
		this.isSeparator=isSeparator;
	}
}
