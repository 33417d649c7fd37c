package com.brividex.seeyou;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.brividex.cloud.CJFileDetail;
import com.brividex.nuilibs.Functions;
import com.brividex.nuilibs.Result;

import java.io.File;

/**
 * Browse my cloud: LabelsMainFragment with the label tree; a label's assets open in
 * R.id.flLabelAssets on an extra-large screen, elsewhere in LabelAssetsActivity.
 */
public class LabelsActivity extends UpActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.Labels);

		setContentView(R.layout.labels);

		// After re-creation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.flLabelsLeft, LabelsMainFragment.newInstance()).commit();
		}
	}

	@Override
	public void onBackPressed() {
		// Back, including the home button, does nothing while either fragment is loading.
		if (LabelsMainFragment.lock)
			return;
		if (LabelsAssetsFragment.lock)
			return;

		super.onBackPressed();
	}

	/**
	 * Shows the assets of one label; the intent's extras hold "label.filter", "label.id",
	 * "label.label" and "asset.visibility".
	 */
	public static class LabelAssetsActivity extends UpActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (savedInstanceState == null) {
				LabelsAssetsFragment fragment = LabelsAssetsFragment.newInstance(
						getIntent().getExtras().getString("label.filter"),
						getIntent().getExtras().getString("label.id"),
						getIntent().getExtras().getString("label.label"),
						getIntent().getExtras().getInt("asset.visibility"));
				getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
			}
		}

		@Override
		public void onBackPressed() {
			if (LabelsAssetsFragment.lock)
				return;

			super.onBackPressed();
		}
	}

	/**
	 * Downloads a cloud flight into the tmp folder and finishes the given activity with RESULT_OK,
	 * the file's URI and "asset.is.from.cloud", which the Open screens pass up to SeeYouActivity.
	 * A failed download shows the error and leaves the activity open.
	 */
	public static class DownloadFlight extends DownloadFlightFromCloud {

		public DownloadFlight(Activity act) {
			super(act);
		}

		@Override
		protected void onPostExecute(Result result) {
			super.onPostExecute(result);
			if (act == null)
				return;

			if (result.Result) {
				// The same name DownloadAsset wrote: the asset's name up to its last '.', with the
				// extension of the downloaded file detail.
				CJFileDetail detail = LastAssetDownloaded.detail;
				String path = SeeYouActivity.tmp_path + "/"
						+ asset.getName().substring(0, asset.getName().lastIndexOf('.'))
						+ detail.getUri().substring(detail.getUri().lastIndexOf('.'));
				LastAssetDownloaded.asset = asset;
				LastAssetDownloaded.path = path;

				Intent data = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path)));
				data.putExtra("asset.is.from.cloud", true);
				act.setResult(Activity.RESULT_OK, data);
				act.finish();
			} else {
				// An empty error text would show no dialog, so the plain download error is used.
				String error = act.getString(R.string.ErrorDownloadingFile);
				if (result.Errors.length() > 0)
					error = result.Errors;
				Functions.showErrorDialog(act, error);
			}
		}
	}
}
