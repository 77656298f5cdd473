/*
 * Sign-in screen: fills in the saved account or the device's phone number, shows the app version,
 * starts LdbService and listens for ACTION_TO_ACTIVITY replies. submit validates the form, shows a
 * wait dialog and broadcasts a SIGNIN request that SendMessageReceiver sends to the server. The
 * receiver handles only SIGNIN replies: status 1 moves on to MapActivity, and any other status
 * hides the dialog and shows the message. onDestroy dismisses the dialog and unregisters the
 * receiver.
 */
package com.braroria.ldb;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import com.braroria.utils.android.PreferencesUtils;
import com.braroria.utils.android.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class SigninActivity extends AccountActivity {
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Forgotten password and new account both open SignupActivity, told apart only by the title
	 * passed in the bundle.
	 */
	public void toAccount(final int title) {
		Bundle bundle = new Bundle();
		bundle.putInt("title", title);
		Intent intent = new Intent(getApplicationContext(), SignupActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final LdbApp app = (LdbApp) getApplication();

		Utils.$(this, R.id.forget_password).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toAccount(R.string.forget_password);
			}
		});

		Utils.$(this, R.id.new_account).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toAccount(R.string.form_title_signup);
			}
		});

		String account = PreferencesUtils.get("account");
		if (Utils.empty(account)) {
			// Falls back to the device's phone number when no account is saved.
			account = Utils.mobileNumber(this);
		}

		if (Utils.notEmpty(account)) {
			Utils.$t(this, R.id.account).setText(account);
		}

		// If the version cannot be read the label is left unchanged.
		try {
			PackageManager packageManager = getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			Utils.$t(this, R.id.version).setText("version " + packInfo.versionName);
		} catch (Exception e) {

		}

		this.startService(new Intent(this, LdbService.class));
		// Registered in onCreate and removed in onDestroy, so replies reach this screen for its
		// whole life.
		this.registerReceiver(receiver, new IntentFilter(RecevierMessageHandler.ACTION_TO_ACTIVITY));

		// The agreement text is shown until the user confirms it once.
		if (app.settings.isShowDeal()) {
			Utils.alert(this, Utils.str(R.string.deal), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					app.settings.setShowDeal(false);
				}
			});
		}
	}

	public boolean check() {
		String account = Utils.$text(this, R.id.account);
		// The account must look like a mobile number or an email address, and the password must
		// not be empty.
		if (Utils.isMobile(account) || Utils.isMail(account)) {
		} else {
			toast(R.string.msg_error_accout);
			return false;
		}
		if (Utils.empty(Utils.$text(this, R.id.password))) {
			toast(R.string.msg_error_pasword);
			return false;
		}
		return true;
	}

	private ProgressDialog waitDialog;

	@Override
	public void submit() {
		if (check() == false)
			return;

		// The dialog is created once and shown again on later attempts.
		if (waitDialog == null) {
			waitDialog = ProgressDialog.show(this, null, Utils.str(R.string.wait_signin), true);
			waitDialog.setCancelable(true);
		} else {
			waitDialog.show();
		}

		// The service's SendMessageReceiver picks this up and picks the handling from the "id"
		// extra.
		Intent intent = new Intent().setAction(SendMessageReceiver.ACTION).setPackage(getPackageName()).putExtra("account", Utils.$text(this, R.id.account)).putExtra("password", Utils.$text(this, R.id.password)).putExtra("id", Event.SIGNIN.id());
		sendBroadcast(intent);
	}

	@Override
	public int submitInput() {
		return R.id.password;
	}

	@Override
	public int view() {
		return R.layout.signin;
	}

	// receivers
	private BroadcastReceiver receiver = new ActivityReceiver() {
		@Override
		public int id() {
			return Event.SIGNIN.id();
		}

		@Override
		public void execute(JSONObject json) throws JSONException {
			int status = json.getInt("status");
			// Any status other than 1 is a failure, including the -1 sent when the connection
			// cannot be made.
			if (status != 1) {
				if (waitDialog != null) {
					waitDialog.hide();
				}
				toastMessage(json);
			} else {
				finish(MapActivity.class);
			}
		}
	};

	@Override
	protected void onDestroy() {
		if (waitDialog != null)
			waitDialog.dismiss();
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
}
