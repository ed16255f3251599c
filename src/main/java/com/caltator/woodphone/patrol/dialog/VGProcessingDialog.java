/*
 * Shows a modal, non-cancelable "working" spinner that closes itself after a timeout. Calling
 * showWorkProcessingDialog(true, ms) shows it and posts a delayed message. If that message arrives
 * while the dialog is still up, the handler closes it and shows a timeout toast. Calling it with
 * false cancels the pending message and closes the dialog, so a true call must come first.
 */
package com.caltator.woodphone.patrol.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.caltator.woodphone.patrol.util.VGUtils;

public class VGProcessingDialog {
	private static final int MSG_OFF_PROGRERSS_BAR = 13;

	private Activity context;
	private ProgressDialog progressDialog;

	public VGProcessingDialog(Activity context)
	{
		this.context = context;
	}
	
	/**
	 * Handler() binds to the Looper of the thread that builds this object, so the object has to be
	 * created on the UI thread for the timeout to touch the dialog.
	 */
	private Handler guiHandler = new Handler() {
		public void handleMessage(Message m) {
			if (m.what == MSG_OFF_PROGRERSS_BAR) {
				if(progressDialog.isShowing())
				{
					progressDialog.dismiss();
					Toast.makeText(context, "Время ожидания истекло", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	public synchronized void showWorkProcessingDialog(boolean isShow, long duration) {
		if(isShow)
		{
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("Выполнение...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
			VGUtils.sleep(200);
			guiHandler.sendEmptyMessageDelayed(MSG_OFF_PROGRERSS_BAR, duration);
		}
		else
		{
			guiHandler.removeMessages(MSG_OFF_PROGRERSS_BAR);
			VGUtils.sleep(100);
			progressDialog.dismiss();
			progressDialog = null;
		}
		
	}
}
