/*
 * Lets the user pick several people from contacts, the call log or SMS, chosen by the "type"
 * extra, and invite them in one request to the activity named by "id". onCreate reads the chosen
 * source into peoples, one row per normalized mobile number or mail address. It shows them in a
 * multi-choice list that highlights checked rows. submit collects the checked accounts, enforces
 * the member cap and broadcasts INVITE_MEMBERS. The receiver closes the screen on success or
 * toasts the server's message.
 */
package com.braroria.ldb;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.Contacts;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.braroria.ldb.bean.Activity;
import com.braroria.ldb.view.listitem.PeoplesListitem;
import com.braroria.utils.android.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 从联系人(0)、通话记录(1)或短信(2)中选人, 一次邀请到 "id" 所指的活动
 */
public class ContactsActivity extends AccountActivity {
	private static final Uri SMS_URI = Uri.parse("content://sms");
	private long actId;
	private ListView list;
	/**
	 * Each entry is {display name, account}; the adapter shares this list, so read fills it before
	 * the adapter is set.
	 */
	private List<String[]> peoples = new ArrayList<String[]>(0);

	private BroadcastReceiver receiver = new ActivityReceiver() {
		@Override
		public int id() {
			return Event.INVITE_MEMBERS.id();
		}

		@Override
		public void execute(JSONObject json) throws JSONException {
			if (json.getInt("status") != 1) {
				toastMessage(json);
			} else {
				finish();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver(receiver, new IntentFilter(RecevierMessageHandler.ACTION_TO_ACTIVITY));
		actId = getIntent().getLongExtra("id", 0);
		int type = getIntent().getIntExtra("type", 0);
		int[] titles = { R.string.from_contacts, R.string.from_data, R.string.from_sms_data };
		// type indexes titles, so it must be 0, 1 or 2; any value other than 0 or 1 reads SMS.
		Utils.$t(this, R.id.form_title).setText(titles[type]);
		if (type == 0) {
			read(getContentResolver().query(Contacts.Phones.CONTENT_URI, null, null, null, null), Contacts.Phones.NUMBER, Contacts.Phones.NAME);
		} else if (type == 1) {
			read(getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DEFAULT_SORT_ORDER), CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME);
		} else {
			// SMS rows have no name column, so names come from Utils.contactName or fall back to
			// the number.
			read(getContentResolver().query(SMS_URI, null, null, null, null), "address", null);
		}
		list = Utils.$(this, R.id.list_members);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setAdapter(new ArrayAdapter<String[]>(this, 0, peoples) {
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				PeoplesListitem item = view == null ? new PeoplesListitem(getContext()) : (PeoplesListitem) view;
				// Rows are recycled, so both the checked and the unchecked background must be set
				// each time.
				item.setBackgroundResource(list.isItemChecked(position) ? R.color.blue : 0);
				return item.setData(getItem(position));
			}
		});
		// The ListView tracks checks itself; the click only redraws, so the backgrounds follow the
		// new state.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((ArrayAdapter<?>) list.getAdapter()).notifyDataSetChanged();
			}
		});
	}

	/** 每个号码或邮箱一行, 号码去掉 - 和 +86 */
	private void read(Cursor c, String numberColumn, String nameColumn) {
		// Keyed by normalized account, so duplicates collapse to one row. The later row's name
		// wins, while the first occurrence keeps its position.
		Map<String, String[]> found = new LinkedHashMap<String, String[]>();
		while (c != null && c.moveToNext()) {
			String account = c.getString(c.getColumnIndex(numberColumn));
			if (account == null)
				continue;
			// Normalizing comes before the checks. A number written with dashes loses them, and a
			// leading +86 is cut, leaving the digits after it.
			account = account.replaceAll("-", "");
			if (account.startsWith("+86"))
				account = account.substring(3);
			// Entries that are neither a mobile number nor a mail address, such as a short service
			// number, are skipped.
			if (!Utils.isMobile(account) && !Utils.isMail(account))
				continue;
			String name = nameColumn == null ? null : c.getString(c.getColumnIndex(nameColumn));
			if (Utils.empty(name))
				name = Utils.contactName(account);
			found.put(account, new String[] { name == null ? account : name, account });
		}
		if (c != null)
			c.close();
		peoples.addAll(found.values());
	}

	@Override
	public void submit() {
		List<String> accounts = new ArrayList<String>(0);
		SparseBooleanArray checked = list.getCheckedItemPositions();
		for (int i = 0; i < peoples.size(); i++) {
			if (checked.get(i))
				accounts.add(peoples.get(i)[1]);
		}
		Activity act = Utils.context.activities().get(actId);
		// Nothing checked sends nothing. Current members plus new ones may not exceed 9: with 7
		// held, inviting 3 is refused and inviting 2 passes.
		if (accounts.isEmpty())
			return;
		if (act.getMembers().size() + accounts.size() > 9) {
			toast(R.string.msg_error_over_members);
			return;
		}
		Intent intent = new Intent().setAction(SendMessageReceiver.ACTION).setPackage(getPackageName())
				.putExtra("accounts", accounts.toArray(new String[accounts.size()])).putExtra("act_id", actId)
				.putExtra("id", Event.INVITE_MEMBERS.id());
		sendBroadcast(intent);
	}

	@Override
	public int submitInput() {
		return 0;
	}

	@Override
	public int view() {
		return R.layout.contactslist;
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
}
