/*
 * Lets the user type a URL, downloads the file it names into the shared temporary folder on a
 * background task, and returns the saved path to the host activity under the same result extra.
 * The Open button first calls SeeYouActivity.isNetAllowed. If that returns true the download
 * starts at once; otherwise it starts from onNetAllowedListener after the Cloud setting is saved.
 * DownloadFileFromUrl owns a progress dialog that onPostExecute or onDestroy dismisses. The
 * download field keeps the latest task so onDestroy can reach that dialog.
 */
package com.brividex.seeyou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.brividex.seeyou.nproxy.SeeYou;

import java.io.File;

public class FilesOpenUrlFragment extends Fragment {

	Button btnOpen;
	EditText etUrl;
	ImageView ivClear;
	DownloadFileFromUrl download;
	
	public static FilesOpenUrlFragment newInstance(int index) {
		FilesOpenUrlFragment f = new FilesOpenUrlFragment();

        Bundle args = new Bundle();
        args.putInt("index", index);
        f.setArguments(args);
        return f;
    }
	
	public int getShownIndex() {
        return getArguments().getInt("index", 0);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        if (container == null) {
	            return null;
	        }
	        getActivity().setTitle(getString(R.string.From) + " " + getString(R.string.URL));
	        return inflater.inflate(R.layout.open_url, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		btnOpen = (Button)getActivity().findViewById(R.id.btnOpenFromUrl);
		etUrl = (EditText)getActivity().findViewById(R.id.etUrl);
		ivClear = (ImageView)getActivity().findViewById(R.id.ivOpenUrlClear);


		btnOpen.setOnClickListener(onOpenListener);
		ivClear.setOnClickListener(onClearListener);
	}

	/**
	 * Dismissing here stops a showing dialog from outliving the fragment when it is destroyed
	 * mid-download.
	 */
	@Override
	public void onDestroy() {
		// The progress dialog belongs to the activity that goes with this fragment.
		if (download != null && download.pd.isShowing())
			download.pd.dismiss();
		super.onDestroy();
	}
	
	protected void selectFile(File selectedFile) {
	        // Add the file the user wants to add.
		
			Intent intent = new Intent();
			intent.putExtra("file.selected.for.add", selectedFile.getPath());
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
		}

	View.OnClickListener onOpenListener = new View.OnClickListener(){
		public void onClick(View v) {
			// When network use is not yet allowed, the download starts only from
			// onNetAllowedListener, which is passed here.
			if (SeeYouActivity.isNetAllowed(getActivity(), onNetAllowedListener))
				openFromUrl();
		}
	};

	View.OnClickListener onClearListener = new View.OnClickListener(){
		public void onClick(View v) {
			etUrl.setText("");
		}
	};

	DialogInterface.OnClickListener onNetAllowedListener = new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog, int which) {
				// Writes "3" under DownloadData in the Cloud settings and saves it before
				// downloading, so the choice persists past this tap.
				XmlSettings cloud = new XmlSettings(SeeYou.GetSettings("Cloud"));
				cloud.setValue("DownloadData", "3");
				cloud.saveSetting("Cloud");
				dialog.cancel();
				openFromUrl();
		}
	};

	private void openFromUrl() {
		String url = etUrl.getText().toString();
		// Input shorter than nine characters is ignored with no message, so "a.com/x" (7
		// characters) does nothing.
		if  (url.length() < 9)
			return;
		url = OpenUrlFragment.checkUrl(url);
		download = new DownloadFileFromUrl(getActivity());
		// The arguments are the URL, the target folder and an empty third value. Each tap makes a
		// new task and replaces the previous reference.
		download.execute(new String[] { url, FilesAddActivity.tmp_path, "" });
	}


	/**
	 * Runs the download off the main thread. A non-null result is the saved file's path; null
	 * means failure and is reported with a toast.
	 */
	public class DownloadFileFromUrl extends AsyncTask<String, Void, String> {
		Context context;
		ProgressDialog pd;
		public DownloadFileFromUrl(Context context) {
			this.context = context;
		}
		/**
		 * The dialog can't be cancelled, so the user waits until onPostExecute (or the fragment's
		 * onDestroy) dismisses it.
		 */
		@Override 
		protected void onPreExecute()
		{ 
			super.onPreExecute(); 
			pd = new ProgressDialog(context); 
			pd.setMessage(context.getString(R.string.DownloadingFile)); 
			pd.setIndeterminate(false); 
			pd.setCancelable(false); 
			pd.show(); }
		@Override 
		protected String doInBackground(String... params) {
			// Runs on a worker thread and returns the path string that onPostExecute opens.
			return SeeYouActivity.downloadFileFromUrl(params[0], params[1], params[2]);
		}
		@Override 
		protected void onPostExecute(String result) {
			if(pd.isShowing())
				pd.dismiss();
			// After a rotation this fragment is gone; the new one takes a new download.
			if(getActivity() == null)
				return;
			// On success selectFile finishes the activity.
			if(result != null)
				selectFile(new File(result));
			else
				Toast.makeText(context, context.getString(R.string.ErrorDownloadingFile), Toast.LENGTH_LONG).show();
			super.onPostExecute(result); 


		} 
	}
}
