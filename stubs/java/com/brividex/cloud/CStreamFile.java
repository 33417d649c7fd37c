// Stand-in for the cloud client library, which is not served: a file opened for the cloud (here only its path).
package com.brividex.cloud;

public class CStreamFile {
	final String path;

	public CStreamFile(String path, int mode) { this.path = path; }

	/** Frees the stream; nothing is held open here. */
	public void delete() { }
}
