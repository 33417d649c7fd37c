package com.brividex.seeyou;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Adds a custom file (waypoints, airspaces): FilesAddMainFragment lists the sources; on an
 * extra-large screen a source opens beside it in R.id.flOpenAs, elsewhere in FilesOpenActivity.
 * The picked path comes back as "file.selected.for.add".
 */
public class FilesAddActivity extends UpActivity {
	/**
	 * The folder downloads land in: SeeYouActivity.tmp_path, which DownloadFlightFromCloud writes
	 * to, so that FilesOpenCloudFragment finds the file it downloaded.
	 */
	public static String tmp_path;

	static void setTmpPath(Context context) {
		if (SeeYouActivity.tmp_path == null)
			SeeYouActivity.tmp_path = SeeYouActivity.getTmpPath(context);
		tmp_path = SeeYouActivity.tmp_path;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTmpPath(this);

		setContentView(R.layout.files_add);

		// After re-creation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.flFilesAddLeft, FilesAddMainFragment.newInstance()).commit();
		}
	}

	/**
	 * Hosts the source of the "index" extra: 0 the device, 1 the cloud, 2 the cloud cache, 3 a
	 * URL. The fragment finishes this activity with RESULT_OK and the path, which
	 * FilesAddMainFragment passes up.
	 */
	public static class FilesOpenActivity extends UpActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setTmpPath(this);
			if (savedInstanceState == null) {
				int index = getIntent().getIntExtra("index", 0);
				Fragment f;
				if (index == 1)
					f = FilesOpenCloudFragment.newInstance(index);
				else if (index == 3)
					f = FilesOpenUrlFragment.newInstance(index);
				else
					f = FilesOpenLocalFragment.newInstance(index);
				getSupportFragmentManager().beginTransaction().replace(android.R.id.content, f).commit();
			}
		}
	}
}
