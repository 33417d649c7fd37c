/*
 * Plain holder pairing a drawable resource id with the title of one settings row.
 */
package com.brividex.seeyou;

class SettingsListData
{
	public int icon;
	public String title;
	 
	public SettingsListData(){
		super();
	}
	 
	public SettingsListData(int icon, String title) {
		super();
		
		this.icon = icon;
		this.title = title;
	}
}
