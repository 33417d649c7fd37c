/*
 * Downloads one cloud asset into the temp folder on a background thread while a horizontal
 * ProgressDialog shows the percentage done. DownloadAsset fetches the asset's file list and picks
 * the first file whose format starts with the asset type up to its last '+'. It records that file
 * in LastAssetDownloaded and passes it to CloudHandler.downloadFile, with this task as the
 * progress callback. TransferProgress turns byte counts into 0–100 values for the dialog, and
 * onPostExecute dismisses it.
 */
package com.brividex.seeyou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.brividex.cloud.CJAsset;
import com.brividex.cloud.CJFileDetail;
import com.brividex.cloud.CJsonArray;
import com.brividex.nuilibs.CloudHandler;
import com.brividex.nuilibs.Result;

class DownloadFlightFromCloud extends AsyncTask<CJAsset, Integer, Result> implements CloudHandler.ProgressCallBackObject {

	public ProgressDialog pd;
	CJAsset asset;
	Activity act;

	public DownloadFlightFromCloud(Activity act){
		this.act=act;
	}
	protected void onPreExecute() { 

		super.onPreExecute();

		pd = new ProgressDialog(act);
		pd.setMessage(act.getString(R.string.DownloadingFlight)+" . . .");
		pd.setIndeterminate(false);
		pd.setMax(100);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setCancelable(false);

		pd.show(); 
	} 

	@Override
	protected Result doInBackground(CJAsset... assets) {

		asset = assets[0];

		return DownloadAsset(asset,SeeYouActivity.tmp_path,this);



	}

	/**
	 * Single-element arrays act as out-parameters filled by GetFileDetails. For example, asset
	 * type "a+b+c" gives the prefix "a+b+", while a type with no '+' gives an empty prefix that
	 * matches every format. An asset name without '.' makes substring throw.
	 */
	static public Result DownloadAsset(CJAsset asset,String tmppath,Object progressCallBack){
		
		// get flight details
		int []size = new int [1];
		String []errorMessage = new String [1];

		CJsonArray fileDetails = CloudHandler._cloud.GetFileDetails(asset, size, errorMessage);
		
		if (fileDetails!=null ){

			String formatPrefix = asset.getAssetType().substring(0, asset.getAssetType().lastIndexOf('+')+1);
			
			String folder = tmppath + "/";
			String baseName = asset.getName().substring(0, asset.getName().lastIndexOf('.'));

			for (int i = 0; i < fileDetails.GetSize(); ++i) {
				CJFileDetail detail = fileDetails.GetFileDetail(i);

				if (detail.getFormat().startsWith(formatPrefix)){
					String extension = detail.getUri().substring(detail.getUri().lastIndexOf('.'));

					String targetName = folder + baseName + extension;
					// The temp file is hidden by a leading dot and suffixed, so flight.igc
					// downloads as .flight.igc.seeyou next to flight.igc.
					String tmpName = folder + "." + baseName + extension + ".seeyou";
					LastAssetDownloaded.detail=detail;				
					return CloudHandler.downloadFile(detail,targetName,tmpName,progressCallBack); 

				}
			}

		}

		// Returned when no details came back, with the cloud's error text, or no format matched.
		return new Result(false,0,errorMessage[0]==null?"":errorMessage[0],0);

	}

	/**
	 * done * 100 is computed as a long, so large byte counts do not overflow int. For example, 512
	 * of 2048 bytes gives 25. Always returns true.
	 */
	public boolean TransferProgress(long done, long total) {

		int progress = 0;

		if (total > 0) {
			progress = (int) (done * 100 / total); 
		} else {
			progress = 0;
		}
		
		if (progress > 100)
			progress =100;

		publishProgress(progress);
		
		return true;

	}

	protected void onProgressUpdate(Integer... values) {
		pd.setProgress(values[0]);

		super.onProgressUpdate(values);
	}

	protected void onPostExecute(Result results) {

		if (act == null) {
			return;
		}

		// dismiss can throw IllegalArgumentException if the dialog's window is no longer attached,
		// so that case is caught and logged.
		if (pd!=null && pd.isShowing()){
			try{
				pd.dismiss();
			}
			catch(IllegalArgumentException e){
				e.printStackTrace();
			}
		}
		super.onPostExecute(results);
	} 

}
