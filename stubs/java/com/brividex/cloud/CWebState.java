// Stand-in for the cloud client library, which is not served: the connection type the client was last told of.
package com.brividex.cloud;

public class CWebState {
	static int connection;

	public static void SetCurrentConnection(int type) { connection = type; }
}
