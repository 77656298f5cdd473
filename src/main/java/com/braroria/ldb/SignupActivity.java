/*
 * Runs one form for two flows, account signup or password reset, chosen by the "title" extra. The
 * code button posts the mobile number to the mode's code endpoint and turns the JSON status into a
 * message. submit() checks password, mobile and six-digit code, posts them to the register
 * endpoint, and on status 1 broadcasts a sign-in request with the same account and password. The
 * receiver registered in onCreate takes that sign-in reply and opens MapActivity on success.
 * waitDialog is shared: submit shows it and the receiver or an error branch hides it.
 */
package com.braroria.ldb;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.braroria.utils.android.JsonUtils;
import com.braroria.utils.android.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends AccountActivity {
	private ProgressDialog waitDialog;
	/**
	 * String resource id that selects the mode; the signup title means signup, and any other id
	 * means password reset.
	 */
	private int title;
	private final static String send_signup_url = "https://m.service.example/index.php/Service/register";
	private final static String send_code_url = "https://m.service.example/index.php/Service/sendIdtMsg";
	private final static String send_forget_url = "https://m.service.example/index.php/Service/forgetPassword";

	/**
	 * Mode test used by onCreate, the code request endpoint and the status-3 message; for example
	 * a reset title id makes this false, so the code request goes to the forget-password URL.
	 */
	public boolean isSignup() {
		return title == R.string.form_title_signup;
	}

	/**
	 * Listens for the reply to the sign-in broadcast that submit sends, matched by the same
	 * Event.SIGNIN id.
	 */
	private BroadcastReceiver receiver = new ActivityReceiver() {
		@Override
		public int id() {
			return Event.SIGNIN.id();
		}

		@Override
		public void execute(JSONObject json) throws JSONException {
			// Closes the dialog that submit left showing while sign-in was pending.
			waitDialog.hide();
			// Status 1 means the new account signed in; any other status shows the server's
			// message from the JSON.
			if (json.getInt("status") != 1)
				toastMessage(json);
			else
				SignupActivity.this.finish(MapActivity.class);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with unregisterReceiver in onDestroy; both must stay, or the receiver outlives
		// the activity.
		registerReceiver(receiver, new IntentFilter("LDB_TO_ACTIVITY_MESSAGE"));
		// The starting intent must carry extras, because getExtras() is dereferenced; a missing
		// "title" key falls back to signup mode.
		title = getIntent().getExtras().getInt("title", R.string.form_title_signup);
		// Reset mode relabels the submit button and the password field, and keeps the same layout.
		if (!isSignup()) {
			Utils.$t(this, R.id.submit).setText(R.string.submit_password);
			Utils.$t(this, R.id.txt_pwd).setText(R.string.new_password);
		}
		Utils.$t(this, R.id.form_title).setText(title);
		Utils.$(this, R.id.btn_code).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View button) {
				// checkMobile already shows its own toast, so the handler just stops.
				if (!checkMobile())
					return;
				HttpPost request = new HttpPost((isSignup() ? send_code_url : send_forget_url));
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("mobile", Utils.$text(SignupActivity.this, R.id.account)));
				DefaultHttpClient client = new DefaultHttpClient();
				try {
					request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					// 发出HTTP request
					HttpResponse httpResponse = client.execute(request);
					// 取得HTTP response
					if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						toast(R.string.msg_error_code_io);
						button.setEnabled(true);
						return;
					}
					HttpEntity httpEntity = httpResponse.getEntity();
					String jsonStr = EntityUtils.toString(httpEntity);
					JSONObject json = new JSONObject(jsonStr);
					// Status 1 sent, 2 bad account, 3 already registered in signup or not
					// registered in reset, 4 throttled, 5 send failure; any other value shows
					// nothing.
					switch (JsonUtils.geti(json, "status")) {
					case 1:
						Utils.alert(SignupActivity.this, R.string.msg_got_code);
						break;
					case 2:
						toast(R.string.msg_error_accout);
						break;
					case 3:
						toast(isSignup() ? R.string.msg_error_used : R.string.msg_error_nosignup);
						break;
					case 4:
						// Integer division turns seconds into whole minutes: 150 gives 2, and 45
						// gives 0, which is raised to 1 so the message never says zero.
						int time = JsonUtils.geti(json, "restTime") / 60;
						if (time <= 0)
							time = 1;
						toast(Utils.str(R.string.msg_error_time, time));
						break;
					case 5:
						toast(R.string.msg_error_code_io);
						break;
					}
				} catch (Exception e) {
					toast(R.string.msg_error_code_io);
				} finally {
					// Each call makes its own client, so shutting it down in finally frees its
					// connections on every path.
					client.getConnectionManager().shutdown();
				}
				// Reached after every outcome but the non-200 return, which re-enables the button
				// itself.
				button.setEnabled(true);
			}
		});
	}

	/**
	 * Accepts only exactly six characters that pass Utils.isNum, and shows the code error
	 * otherwise.
	 */
	private boolean checkCode() {
		boolean result = false;
		String code = Utils.$text(this, R.id.code);
		if (!Utils.isNum(code) || code.length() != 6)
			toast(R.string.msg_error_code);
		else
			result = true;
		return result;
	}

	public boolean checkMobile() {
		boolean result = false;
		String account = Utils.$text(this, R.id.account);
		if (!Utils.isMobile(account))
			toast(R.string.msg_error_accout);
		else
			result = true;
		return result;
	}

	/**
	 * Checks run in order: password, then mobile, then code; short-circuiting means only the first
	 * failure shows a toast.
	 */
	public boolean check() {
		boolean result = false;
		if (Utils.empty(Utils.$text(this, R.id.password)))
			toast(R.string.msg_error_pasword);
		else if (checkMobile() && checkCode())
			result = true;
		return result;
	}

	@Override
	public void submit() {
		if (check()) {
			// Disabled to block double submits; each path below re-enables it.
			Utils.$(this, R.id.submit).setEnabled(false);
			// Created once on first submit and reused afterwards; cancelable so the user can back
			// out of a long wait.
			if (waitDialog == null) {
				waitDialog = ProgressDialog.show(SignupActivity.this, null, Utils.str(R.string.waiting), true);
				waitDialog.setCancelable(true);
			} else
				waitDialog.show();
			HttpPost request = new HttpPost(send_signup_url);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("mobile", Utils.$text(this, R.id.account)));
			params.add(new BasicNameValuePair("idtcode", Utils.$text(this, R.id.code)));
			params.add(new BasicNameValuePair("password", Utils.$text(this, R.id.password)));
			DefaultHttpClient client = new DefaultHttpClient();
			try {
				request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				HttpResponse response = client.execute(request);
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					waitDialog.hide();
					toast(R.string.msg_error_code_io);
					Utils.$(this, R.id.submit).setEnabled(true);
					return;
				}
				HttpEntity entity = response.getEntity();
				String result = EntityUtils.toString(entity);
				switch (JsonUtils.geti(new JSONObject(result), "status")) {
				case 1:
					// Success does not finish here; the dialog stays up until the receiver gets
					// the sign-in result.
					Intent intent = new Intent();
					intent.setAction("MESSAGE").putExtra("account", Utils.$text(this, R.id.account))
							.putExtra("password", Utils.$text(this, R.id.password)).putExtra("id", Event.SIGNIN.id());
					// Restricting the broadcast to this package keeps the account and password
					// inside the app.
					intent.setPackage(getPackageName());
					sendBroadcast(intent);
					break;
				case 2:
					toast(R.string.msg_error_accout);
					waitDialog.hide();
					break;
				case 3:
					waitDialog.hide();
					toast(R.string.msg_error_code);
					break;
				case 4:
					waitDialog.hide();
					toast(R.string.msg_error_code);
					break;
				// Statuses not listed only hide the dialog, with no message.
				default:
					waitDialog.hide();
					break;
				}
			} catch (Exception e) {
				waitDialog.hide();
				toast(R.string.msg_error_code_io);
			} finally {
				client.getConnectionManager().shutdown();
			}
			Utils.$(this, R.id.submit).setEnabled(true);
		}
	}

	@Override
	public int submitInput() {
		return R.id.password;
	}

	@Override
	public int view() {
		return R.layout.signup;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Dismissing avoids leaking the dialog window; waitDialog is null if submit never ran.
		if (waitDialog != null)
			waitDialog.dismiss();
		unregisterReceiver(receiver);
		super.onDestroy();
	}
}
