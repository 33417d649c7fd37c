// Stand-in for the cloud client library, which is not served: an asset (a file kept in the cloud
// folder), with flight metadata for flights; Save/Load keep it in a properties file.
package com.brividex.cloud;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

public class CJAsset {
	String name = "", type = "", path = "";
	long id, account;
	CJMetaFlight meta;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getAssetType() { return type; }
	/** The flight metadata; null for waypoints and airspaces. */
	public CJMetaFlight GetMetaFlight() { return meta; }

	public boolean Save(File f) {
		Properties p = new Properties();
		if (meta != null) p.putAll(meta.p);
		p.setProperty("name", name);
		p.setProperty("type", type);
		p.setProperty("path", path);
		p.setProperty("id", String.valueOf(id));
		p.setProperty("account", String.valueOf(account));
		try (OutputStream o = new FileOutputStream(f)) {
			p.store(o, null);
			return true;
		} catch (IOException e) {
			CTrace.Log("Can't write " + f + ": " + e);
			return false;
		}
	}

	public boolean Load(File f) {
		Properties p = CCloud.load(f);
		if (p.isEmpty()) return false;
		name = p.getProperty("name", "");
		type = p.getProperty("type", "");
		path = p.getProperty("path", "");
		id = Long.parseLong(p.getProperty("id", "0"));
		account = Long.parseLong(p.getProperty("account", "0"));
		meta = type.equals("flight") ? new CJMetaFlight(p) : null;
		return true;
	}
}
