package com.brividex.seeyou;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.brividex.nuilibs.Aes;

/**
 * Open screen: OpenMainFragment lists the sources. On an extra-large screen the local and URL
 * sources open beside it in R.id.flAssets, elsewhere in AssetsActivity. The chosen flight comes
 * back to SeeYouActivity as this activity's result.
 */
public class OpenActivity extends UpActivity {
	/**
	 * Shared by the screens that read the stored cloud password.
	 */
	public static Aes aes = new Aes();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.open);

		// After re-creation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.flOpenLeft, OpenMainFragment.newInstance()).commit();
		}
	}

	/**
	 * Hosts the source of OpenMainFragment's "index" extra: 3 the URL, 4 the cloud cache and 5 the
	 * phone. The fragment sets this activity's result (RESULT_OK with the file, or 1 with the URL)
	 * and finishes it, so OpenMainFragment receives it.
	 */
	public static class AssetsActivity extends UpActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (savedInstanceState == null) {
				int index = getIntent().getIntExtra("index", 5);
				Fragment f;
				if (index == 3)
					f = OpenUrlFragment.newInstance(index);
				else
					f = OpenLocalFragment.newInstance(index);
				getSupportFragmentManager().beginTransaction().replace(android.R.id.content, f).commit();
			}
		}
	}
}
