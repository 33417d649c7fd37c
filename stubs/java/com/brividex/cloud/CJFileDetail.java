// Stand-in for the cloud client library, which is not served: one downloadable file of an asset (format and file URI).
package com.brividex.cloud;

public class CJFileDetail {
	String format, uri;

	public String getFormat() { return format; }
	public String getUri() { return uri; }
}
