package com.brividex.nuilibs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brividex.seeyou.R;

/**
 * Lets the user choose where flight_path goes; here the only platform is the cloud, which returns
 * RESULT_OK with the path in "flight_path_to_upload_cloud". Back cancels.
 */
public class ShareChoosePlatformActivity extends Activity implements AdapterView.OnItemClickListener {
	public static String flight_path;
	public static int PROJECT;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_choose_platform);
		setTitle(getString(R.string.UploadTo) + "...");
		ListView lv = (ListView) findViewById(R.id.lvSharePlatforms);
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[] { getString(R.string.Cloud) }));
		lv.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		setResult(RESULT_OK, new Intent().putExtra("flight_path_to_upload_cloud", flight_path));
		finish();
	}
}
