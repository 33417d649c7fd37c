/*
 * A plain holder of environment values with public fields and no methods; unset fields stay null
 * or zero.
 */
package com.brividex.seeyou.nproxy;

public class EnvParams
{
	public String docFolder;
	public String tmpFolder;
	public String cacheFolder;

	public String deviceID;
	public String osVersion;
	public long dpi;
	public long connectionType;
	public String locale;

	public long diagLen;

	public long cloudCPtr;

	public String appVersion;

} // class EnvParams
