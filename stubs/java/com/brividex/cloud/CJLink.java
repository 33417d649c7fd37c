// Stand-in for the cloud client library, which is not served: a link of a label, keyed by the last segment of its relation.
package com.brividex.cloud;

public class CJLink {
	final String rel, link;

	CJLink(String rel, String link) { this.rel = rel; this.link = link; }

	public String getLink() { return link; }
}
