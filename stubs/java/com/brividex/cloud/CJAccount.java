// Stand-in for the cloud client library, which is not served: an account reference (its id).
package com.brividex.cloud;

public class CJAccount {
	long id;

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
}
