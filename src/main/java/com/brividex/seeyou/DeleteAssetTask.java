/*
 * Deletes a cloud asset through CloudHandler on a background thread while a non-cancelable
 * progress dialog is shown, then shows an error dialog if deletion failed.
 */
package com.brividex.seeyou;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.brividex.nuilibs.CloudHandler;
import com.brividex.nuilibs.Functions;

public class DeleteAssetTask extends AsyncTask<Void, Void, Boolean>{

	ProgressDialog pd;
	String error;
	Context context;
	UiAsset uiAsset;
	
	public DeleteAssetTask(Context context, UiAsset uiAsset) {
		this.context=context;
		this.uiAsset=uiAsset;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pd=new ProgressDialog(context);
		pd.setMessage(context.getString(R.string.Loading));
		pd.setIndeterminate(false);
		pd.setCancelable(false);
		pd.show();
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		// Default message, replaced by any non-empty error returned from DeleteAsset; a null
		// uiAsset or asset returns false with this message.
		error="Error deleting flight.";
		
		if(uiAsset!=null && uiAsset.asset!=null){
			int[] code=new int[1];
			String[] err=new String[1];
			// code and err are single-element arrays that DeleteAsset fills as out-parameters.
			boolean success=CloudHandler._cloud.DeleteAsset(uiAsset.asset, code, err);
			if(err[0]!=null && err[0].length()>0)
				error=err[0];
			// The deletion counts as successful only if DeleteAsset returns true and the returned
			// code is below 400.
			return success && code[0]<400;
		}
		
		return false;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		pd.dismiss();
		if(!result){
			Functions.showErrorDialog(context, error);
		}
	}
}
