/*
 * Lists the members of one activity, chosen by the "id" extra. The activity's driver can also
 * invite new members. A new member is typed in a field that autocompletes from phone contacts, or
 * picked through ContactsActivity from a source chosen in a dialog. Invitations leave as "MESSAGE"
 * broadcasts carrying INVITE_MEMBER. Replies arrive on "LDB_TO_ACTIVITY_MESSAGE" only while the
 * screen is resumed. A successful reply rebuilds the list. An activity is capped at 9 members.
 */
package com.braroria.ldb;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Contacts;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.braroria.ldb.bean.Activity;
import com.braroria.ldb.view.listitem.MembersAdapter;
import com.braroria.ldb.view.listitem.PeoplesAdapter;
import com.braroria.ldb.view.overlay.MemberOverlay;
import com.braroria.utils.android.PreferencesUtils;
import com.braroria.utils.android.Utils;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class MembersActivity extends AccountActivity {

	/**
	 * Defaults to 0 when the extra is missing.
	 */
	private long actId;
	/**
	 * Fetched once in onCreate. initMembers and submit look the activity up again in LdbApp.
	 */
	private Activity act;
	private AlertDialog dialog;
	/**
	 * The index of each entry is passed as the "type" extra, so their order decides the source
	 * ContactsActivity opens with.
	 */
	private final String[] items = { Utils.str(R.string.from_contacts),
			Utils.str(R.string.from_data), Utils.str(R.string.from_sms_data) };

	/**
	 * When the activity is no longer in LdbApp, the list keeps its current adapter.
	 */
	public void initMembers() {
		ListView lv = Utils.$(this, R.id.list_members);
		Activity act = Utils.context.activities().get(actId);
		if (act != null) {
			Collection<MemberOverlay> members = act.getMembers().values();
			lv.setAdapter(new MembersAdapter(this, members, true, act
					.isDriver(PreferencesUtils.get("account")), act.getId()));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		actId = this.getIntent().getLongExtra("id", 0);
		act = Utils.context.activities().get(actId);
		Utils.$t(this, R.id.form_title).setText(R.string.activity_member);

		// 添加联系人
		if (!act.isDriver(PreferencesUtils.get("account"))) {
			Utils.$(MembersActivity.this, R.id.layout_add_friends).setVisibility(
					View.GONE);
		} else {
			// Queries the phone contacts that have a number and hands the cursor to the
			// autocomplete adapter.
			Cursor c = getContentResolver().query(
					android.provider.Contacts.Phones.CONTENT_URI,
					PeoplesAdapter.PEOPLE_PROJECTION,
					android.provider.Contacts.Phones.NUMBER + " NOT NULL", null,
					Contacts.People.DEFAULT_SORT_ORDER);

			final AutoCompleteTextView at = Utils.$(this,
					R.id.auto_newmember);
			at.setAdapter(new PeoplesAdapter(this, c));
			at.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((AutoCompleteTextView) v).showDropDown();
				}
			});

			Utils.$(this, R.id.batch).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// With 8 members the picker opens; with 9 or more only an error toast appears.
					if (act.getMembers().size() >= 9) {
						MembersActivity.this.toast(R.string.msg_error_over_members);
					} else {
						// The dialog is built on first use and reused afterwards.
						if (dialog == null) {
							dialog = buildDialog();
						}
						dialog.show();
					}
				}
			});
		}
	}

	public AlertDialog buildDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		return builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				intent.setClass(Utils.context, ContactsActivity.class);
				intent.putExtra("id", act.getId());
				intent.putExtra("type", which);
				startActivity(intent);
			}
		}).create();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void submit() {
		// The member cap is checked first; the input must then look like a mobile number or a mail
		// address.
		String account = Utils.$text(this, R.id.auto_newmember);
		if (Utils.context.activities().get(actId).getMembers().size() >= 9) {
			this.toast(R.string.msg_error_over_members);
		} else if (!Utils.isMobile(account) && !Utils.isMail(account)) {
			this.toast(R.string.msg_error_accout);
		} else {
			Intent intent = new Intent().setAction("MESSAGE").putExtra(
					"account", Utils.$text(this, R.id.auto_newmember)).putExtra(
					"act_id", actId).putExtra("id",
					Event.INVITE_MEMBER.id());
			sendBroadcast(intent);
			((AutoCompleteTextView) Utils.$(this, R.id.auto_newmember)).setText("");
		}
	}

	@Override
	public int submitInput() {
		return R.id.auto_newmember;
	}

	@Override
	public int view() {
		return R.layout.members;
	}

	@Override
	protected void onResume() {
		// The list is rebuilt on every resume, so replies missed while paused are still reflected.
		initMembers();
		this.registerReceiver(this.receiver, new IntentFilter(
				"LDB_TO_ACTIVITY_MESSAGE"));
		super.onResume();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(this.receiver);
		super.onPause();
	}

	private BroadcastReceiver receiver = new ActivityReceiver() {

		@Override
		public int id() {
			return Event.INVITE_MEMBER.id();
		}

		@Override
		public boolean isMyId(int id) {
			// Besides INVITE_MEMBER, it also handles removal, rejection, agreement and add events.
			return id == this.id()
					|| id == Event.REMOVE_MEMBER.id()
					|| id == Event.REJECT_INVITE.id()
					|| id == Event.AGREE_INVITE.id()
					|| id == Event.ADD_MEMBER.id();
		}

		@Override
		public void execute(JSONObject json) throws JSONException {
			// A successful removal refreshes silently for any activity. Other events show their
			// message and refresh only on status 1 for this screen's act_id.
			if (Event.REMOVE_MEMBER.id() == json.getInt("id")
					&& json.getInt("status") == 1) {
				initMembers();
			} else {
				toastMessage(json);
				if (json.getInt("status") == 1
						&& json.getLong("act_id") == actId) {
					initMembers();
				}
			}
		}

	};
}
