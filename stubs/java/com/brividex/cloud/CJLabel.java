// Stand-in for the cloud client library, which is not served: a label ("a/b" path of a flights sub-folder) or a channel, with a link to its account.
package com.brividex.cloud;

public class CJLabel {
	long id, account;
	String label = "";
	eLabelType type = eLabelType.eltLabel;
	final CJsonArray links = new CJsonArray();

	public CJLabel() { }

	CJLabel(long account, long id, String label, eLabelType type) {
		this.account = account; this.id = id; this.label = label; this.type = type;
		links.items.add(new CJLink("account", "accounts/" + account));
	}

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public String getLabel() { return label; }
	public void setLabel(String label) { this.label = label; }
	public eLabelType getLabelType() { return type; }
	public CJsonArray getLinks() { return links; }
}
