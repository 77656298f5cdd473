/*
 * Form for creating an activity, or for editing one that the signed-in account drives. onCreate
 * picks the mode. If the "id" extra names a held activity whose driver is this account, the fields
 * are filled and the start date is hidden; otherwise act stays null and a new activity is made.
 * submit validates with check, then broadcasts the fields to SendMessageReceiver tagged ACT_EDIT.
 * The registered receiver waits for the ACT_EDIT reply and either toasts its message or closes the
 * form.
 */
package com.braroria.ldb;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.DatePicker;

import com.braroria.ldb.bean.Activity;
import com.braroria.utils.android.PreferencesUtils;
import com.braroria.utils.android.Utils;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新建活动, 或编辑 "id" 所指的自己发起的活动
 */
public class ActEditActivity extends AccountActivity {
	public final static int NAME_LENGTH = 20;
	public final static int INFO_LENGTH = 200;
	public final static int MAX_DAYS = 30;

	/**
	 * Null means create mode; it is set only when editing an activity this account drives.
	 */
	private Activity act;

	private BroadcastReceiver receiver = new ActivityReceiver() {
		@Override
		public int id() {
			return Event.ACT_EDIT.id();
		}

		@Override
		public void execute(JSONObject json) throws JSONException {
			if (json.getInt("status") != 1) {
				toastMessage(json);
			} else {
				toast(R.string.sucess_update_activity);
				finish();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and unregistered in onDestroy, so replies are handled only while the
		// form lives.
		registerReceiver(receiver, new IntentFilter(RecevierMessageHandler.ACTION_TO_ACTIVITY));
		Utils.$t(this, R.id.form_title).setText(R.string.form_title_act_edit);
		act = Utils.context.activities().get(getIntent().getLongExtra("id", 0));
		if (act != null && act.isDriver(PreferencesUtils.get("account"))) {
			Utils.$t(this, R.id.name).setText(act.getName());
			Utils.$t(this, R.id.info).setText(act.getInformation());
			Utils.$t(this, R.id.length).setText(String.valueOf(act.getLength()));
			Utils.gone(Utils.$(this, R.id.start_date_str));
			Utils.gone(Utils.$(this, R.id.start_date));
		} else {
			act = null;
		}
	}

	/**
	 * Midnight of the picked day in the default time zone; clear() drops the current time fields,
	 * so only year, month and day count.
	 */
	private long start() {
		DatePicker date = Utils.$(this, R.id.start_date);
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(date.getYear(), date.getMonth(), date.getDayOfMonth());
		return c.getTimeInMillis();
	}

	public boolean check() {
		String name = Utils.$text(this, R.id.name);
		String length = Utils.$text(this, R.id.length);
		if (Utils.empty(name))
			return error(R.string.msg_error_name_null);
		if (name.length() > NAME_LENGTH)
			return error(R.string.msg_error_name_length);
		if (Utils.$text(this, R.id.info).length() > INFO_LENGTH)
			return error(R.string.msg_error_info_length);
		if (Utils.empty(length))
			return error(R.string.msg_error_length_null);
		if (!Utils.isNum(length))
			return error(R.string.msg_error_length_not_num);
		// Rejecting more than two characters keeps long digit strings away from parseInt. "31"
		// passes that test but fails 31 > 30.
		if (length.length() > 2 || Integer.parseInt(length) > MAX_DAYS)
			return error(R.string.msg_error_length_long);
		// The start is checked only when creating, since editing hides the picker. It must lie
		// between today at midnight and 30 days later, both ends included. If today is the 1st of
		// a 31-day month, the 31st passes.
		if (act == null) {
			Calendar today = Calendar.getInstance();
			today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
			today.set(Calendar.MILLISECOND, 0);
			if (start() < today.getTimeInMillis())
				return error(R.string.msg_error_start_before);
			today.add(Calendar.DAY_OF_MONTH, MAX_DAYS);
			if (start() > today.getTimeInMillis())
				return error(R.string.msg_error_start_after);
		}
		return true;
	}

	@Override
	public void submit() {
		if (!check())
			return;
		Intent intent = new Intent().setAction(SendMessageReceiver.ACTION).setPackage(getPackageName())
				.putExtra("name", Utils.$text(this, R.id.name)).putExtra("info", Utils.$text(this, R.id.info))
				.putExtra("length", Utils.$text(this, R.id.length)).putExtra("id", Event.ACT_EDIT.id());
		// Editing sends the activity id; creating sends the start day instead.
		if (act != null) {
			intent.putExtra("act_id", act.getId());
		} else {
			intent.putExtra("start", start());
		}
		sendBroadcast(intent);
	}

	@Override
	public int submitInput() {
		return R.id.length;
	}

	@Override
	public int view() {
		return R.layout.activityedit;
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
}
