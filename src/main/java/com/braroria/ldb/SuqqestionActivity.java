/*
 * Sends user feedback text. submit() checks that the text is not empty, shows a cancelable waiting
 * dialog and broadcasts the text inside the app under the SUQQESTION event id. The receiver,
 * registered in onCreate and removed in onDestroy, hides the dialog and shows either a thank-you
 * toast or the server's message.
 */
package com.braroria.ldb;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.braroria.utils.android.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class SuqqestionActivity extends AccountActivity {
	private ProgressDialog waitDialog;

	/**
	 * Handles only replies carrying the SUQQESTION event id, the id that submit puts in its
	 * broadcast.
	 */
	private BroadcastReceiver receiver = new ActivityReceiver() {
		@Override
		public int id() {
			return Event.SUQQESTION.id();
		}

		@Override
		public void execute(JSONObject json) throws JSONException {
			// Hides the dialog that submit shows before broadcasting.
			waitDialog.hide();
			if (json.getInt("status") != 1)
				toastMessage(json);
			else
				SuqqestionActivity.this.toast(R.string.sucess_suqqestion);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public int submitInput() {
		return 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver(receiver, new IntentFilter("LDB_TO_ACTIVITY_MESSAGE"));
		Utils.$t(this, R.id.form_title).setText(R.string.suqqestion);
	}

	public boolean check() {
		if (Utils.empty(Utils.$text(this, R.id.suqqestion))) {
			// The result of error() becomes the check result, so the form is not sent.
			return error(R.string.msg_suqqestion_empty);
		}
		return true;
	}

	@Override
	public void submit() {
		if (check()) {
			// The dialog is built on the first submit and reused after that.
			if (waitDialog == null) {
				waitDialog = ProgressDialog.show(this, null, Utils.str(R.string.waiting), true);
				waitDialog.setCancelable(true);
			} else
				waitDialog.show();
			Intent intent = new Intent();
			intent.setAction("MESSAGE").putExtra("suqqestion", Utils.$text(this, R.id.suqqestion))
					.putExtra("id", Event.SUQQESTION.id());
			// Keeps the feedback broadcast inside this app's package.
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
		}
	}

	@Override
	public int view() {
		return R.layout.suqqestion;
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
}
