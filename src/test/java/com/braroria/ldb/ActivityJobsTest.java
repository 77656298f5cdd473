/*
 * Robolectric tests that drive the activity screens against the shared stub server. They cover
 * creating and validating an activity, and editing it while another member's connection watches
 * for the update. They also cover the info screen's visibility rules and buttons, the members list
 * with invites, removals and the cap, batch invites from each source, and a friend's detail
 * screen. Helpers open a screen with an "id" extra, set the date picker relative to today, and
 * submit expecting a given toast.
 */
package com.braroria.ldb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.ListView;

import com.braroria.ldb.view.listitem.PeoplesAdapter;
import com.braroria.utils.android.Utils;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import device.PhoneProvider;

public class ActivityJobsTest extends AppTest {

	<T extends android.app.Activity> T open(Class<T> screen, long id) {
		phone.start(new Intent(phone.app, screen).putExtra("id", id));
		return phone.top(screen);
	}

	/**
	 * Shifts today by days, so -1 is yesterday and 31 lies past the 30-day limit in
	 * ActEditActivity.check.
	 */
	void startIn(ActEditActivity edit, int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		((DatePicker) edit.findViewById(R.id.start_date)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	void expect(ActEditActivity edit, int message) {
		click(edit, R.id.submit);
		assertEquals(str(message), toast());
	}

	@Test
	public void createCheckAndEditAnActivity() throws Exception {
		String me = account("pw"), friend = account("pw");
		MapActivity map = signin(me, "pw");
		click(map, R.id.btn_newactivity);
		ActEditActivity edit = phone.top(ActEditActivity.class);
		// The steps follow the order of check: each fix lets the next check fail, from an empty
		// name through 21 name characters and 201 info characters to lengths that are not numbers
		// or exceed 30.
		expect(edit, R.string.msg_error_name_null);
		type(edit, R.id.name, "123456789012345678901");
		expect(edit, R.string.msg_error_name_length);
		type(edit, R.id.name, "长城");
		type(edit, R.id.info, new String(new char[201]).replace('\0', 'x'));
		expect(edit, R.string.msg_error_info_length);
		type(edit, R.id.info, "八达岭");
		expect(edit, R.string.msg_error_length_null);
		type(edit, R.id.length, "两");
		expect(edit, R.string.msg_error_length_not_num);
		type(edit, R.id.length, "31");
		expect(edit, R.string.msg_error_length_long);
		type(edit, R.id.length, "2");
		// With a valid length set, only the start date can fail: first a day before today, then 31
		// days ahead.
		startIn(edit, -1);
		expect(edit, R.string.msg_error_start_before);
		startIn(edit, 31);
		expect(edit, R.string.msg_error_start_after);
		// The failed form is closed, and a fresh one is opened for the real create.
		edit.finish();
		phone.step();
		click(map, R.id.btn_newactivity);
		ActEditActivity create = phone.top(ActEditActivity.class);
		type(create, R.id.name, "长城");
		type(create, R.id.length, "2");
		click(create, R.id.submit); // the form opens on today, which it takes
		until(() -> create.isFinishing());
		assertEquals(str(R.string.sucess_update_activity), toast());
		long id = ((LdbApp) phone.app).activities().firstKey();
		click(map, R.id.menu_activities);
		assertEquals(1, ((ListView) map.findViewById(R.id.list_activity)).getAdapter().getCount());

		// Under the server's lock the friend joins the activity, so that the friend's connection
		// is told of the update, as the read below checks.
		synchronized (server) {
			server.acts.get(id).users.put(friend, 1);
		}
		try (Peer peer = new Peer(friend, "pw")) {
			ActEditActivity again = open(ActEditActivity.class, id);
			assertEquals("长城", Utils.$text(again, R.id.name));
			assertEquals(View.GONE, again.findViewById(R.id.start_date).getVisibility());
			type(again, R.id.name, "长城二日");
			click(again, R.id.submit);
			// read skips other messages until UPDATE_ACT arrives; the app then applies the new
			// name to its held copy.
			assertEquals("长城二日", peer.read(Event.UPDATE_ACT).getString("name"));
			until(() -> "长城二日".equals(((LdbApp) phone.app).activities().get(id).getName()));
		}
	}

	@Test
	public void activityInfoAndItsButtons() throws Exception {
		String me = account("pw"), friend = account("pw");
		// mine is driven by me and has a meet point. theirs is driven by the friend and has none,
		// so its info screen hides edit and reset-flag.
		long mine = activity("mine", me, 39.5, 116.5, friend);
		long theirs = activity("theirs", friend, null, null, me);
		MapActivity map = signin(me, "pw");
		phone.fix("gps", 39.25, 116.25, 20, System.currentTimeMillis());
		ActInfoActivity info = open(ActInfoActivity.class, theirs);
		assertEquals(View.GONE, info.findViewById(R.id.edit).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.reset_flag).getVisibility());
		info.finish();
		phone.step();

		info = open(ActInfoActivity.class, mine);
		assertEquals("mine", Utils.$text(info, R.id.name));
		assertEquals(str(R.string.act_driver, me), Utils.$text(info, R.id.driver));
		assertEquals("mine info", Utils.$text(info, R.id.info));
		click(info, R.id.friends);
		assertEquals(mine, phone.top(MembersActivity.class).getIntent().getLongExtra("id", 0));
		phone.top().finish();
		phone.step();
		click(info, R.id.edit);
		assertEquals(mine, phone.top(ActEditActivity.class).getIntent().getLongExtra("id", 0));
		phone.top().finish();
		phone.step();
		// Navigation leaves the app; the URI built from the fix and the meet point is the first
		// intent recorded as sent outside.
		click(info, R.id.fnavigation);
		assertEquals("http://ditu.google.cn/maps?f=d&source=s_d&saddr=39.25,116.25&daddr=39.5,116.5&hl=zh", phone.outside.get(0).getDataString());
		// flag returns to the map centred on the meet point, without the flag-setting panel;
		// reset_flag, pressed on a freshly opened info screen, shows that panel.
		click(info, R.id.flag);
		assertTrue(phone.top() == map);
		assertEquals(39.5, map.<com.google.android.maps.MapView>findViewById(R.id.map).getMapCenter().getLatitudeE6() / 1E6, 1E-4);
		assertFalse(MapTest.visible(map, R.id.layout_flagset));
		click(open(ActInfoActivity.class, mine), R.id.reset_flag);
		assertTrue(MapTest.visible(map, R.id.layout_flagset));
	}

	@Test
	public void membersListInviteRemoveAndContacts() throws Exception {
		String me = account("pw"), friend = account("pw"), invitee = account("pw");
		PhoneProvider.contact("Zhang San", "139-1234-5678");
		PhoneProvider.contact("No Number", null);
		long act = activity("trip", me, null, null, friend);
		// nine holds nine invited numbers besides its driver, enough for the members screen to
		// refuse one more.
		long nine = activity("nine", me, null, null, "13500000001", "13500000002", "13500000003", "13500000004", "13500000005",
				"13500000006", "13500000007", "13500000008", "13500000009");
		signin(me, "pw");
		MembersActivity members = open(MembersActivity.class, act);
		ListView list = members.findViewById(R.id.list_members);
		assertEquals(1, list.getAdapter().getCount());
		// The server holds driver and friend but only one row shows, and the driver viewing it
		// gets the delete button.
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.p_delete).getVisibility());

		AutoCompleteTextView auto = members.findViewById(R.id.auto_newmember);
		PeoplesAdapter people = (PeoplesAdapter) auto.getAdapter();
		// The adapter searches contacts by text and converts a row to its normalized number. A
		// contact with no number converts to an empty string.
		Cursor found = people.runQueryOnBackgroundThread("zhang");
		assertTrue(found.moveToFirst());
		assertEquals("13912345678", people.convertToString(found));
		assertEquals(0, people.runQueryOnBackgroundThread("li").getCount());
		Cursor all = people.runQueryOnBackgroundThread(null); // by name: "No Number" first
		assertTrue(all.moveToFirst());
		assertEquals("", people.convertToString(all));

		// An unknown account is refused with a toast. A registered one is invited, reaching the
		// peer as INVITE_MEMBER and adding a row.
		type(members, R.id.auto_newmember, "nobody");
		click(members, R.id.submit);
		assertEquals(str(R.string.msg_error_accout), toast());
		try (Peer peer = new Peer(invitee, "pw")) {
			type(members, R.id.auto_newmember, invitee);
			click(members, R.id.submit);
			assertEquals(act, peer.read(Event.INVITE_MEMBER).getLong("act_id"));
			until(() -> list.getAdapter().getCount() == 2);
		}
		String removed = ((com.braroria.ldb.view.overlay.MemberOverlay) list.getAdapter().getItem(0)).getAccount();
		list.getAdapter().getView(0, null, list).findViewById(R.id.p_delete).performClick();
		sure();
		until(() -> list.getAdapter().getCount() == 1);
		synchronized (server) {
			assertFalse(server.acts.get(act).users.containsKey(removed));
		}
		// news of a removal from an activity that this phone doesn't hold is passed over
		new RecevierMessageHandler(service()).execute("{id:" + Event.REMOVE_MEMBER.id() + ",status:1,act_id:999,account:\"" + removed + "\"}");
		MembersActivity full = open(MembersActivity.class, nine);
		type(full, R.id.auto_newmember, "13900000000");
		click(full, R.id.submit);
		assertEquals(str(R.string.msg_error_over_members), toast());
	}

	@Test
	public void batchInviteFromEachSource() throws Exception {
		String me = account("pw");
		PhoneProvider.contact("Li", "138-1111-0001");
		PhoneProvider.call("Wang", "+8613811110002");
		PhoneProvider.sms("13811110003");
		PhoneProvider.sms("10086");
		long act = activity("trip", me, null, null);
		signin(me, "pw");
		// Receivers registered before the loop; the last assert shows each ContactsActivity
		// unregistered its own.
		int receivers = shadowOf(phone.app).getRegisteredReceivers().size();
		// Each source yields one account. The contact loses its dashes and the call its +86
		// prefix, and the short SMS sender is dropped.
		String[] expected = { "13811110001", "13811110002", "13811110003" };
		for (int type = 0; type < 3; type++) {
			MembersActivity members = open(MembersActivity.class, act);
			click(members, R.id.batch);
			// The batch dialog lists the sources in the order of ContactsActivity's type, so item
			// type opens that source.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(type);
			phone.step();
			ContactsActivity contacts = phone.top(ContactsActivity.class);
			ListView list = contacts.findViewById(R.id.list_members);
			assertEquals(1, list.getAdapter().getCount());
			list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
			click(contacts, R.id.submit);
			until(() -> contacts.isFinishing());
			synchronized (server) {
				// A batch invite stores the member with 0, where activity() stores 1 for its
				// members.
				assertEquals(Integer.valueOf(0), server.acts.get(act).users.get(expected[type]));
			}
			members.finish();
			phone.step();
		}
		assertEquals(receivers, shadowOf(phone.app).getRegisteredReceivers().size());
	}

	@Test
	public void friendDetailsAndActions() throws Exception {
		String me = account("pw"), friend = account("pw");
		PhoneProvider.contact("Xiao Li", friend);
		activity("trip", friend, null, null, me);
		// The friend's last position is two minutes old and 35 metres accurate. Against this
		// phone's fix, the screen shows a distance from 35100 to 35199 metres.
		position(friend, 39.5, 116.5, 35, "gps", System.currentTimeMillis() - 120000);
		MapActivity map = signin(me, "pw");
		phone.fix("gps", 39.25, 116.25, 20, System.currentTimeMillis());
		until(() -> ((LdbApp) phone.app).myPosition() != null);
		phone.start(new Intent(phone.app, FriendActivity.class).putExtra("account", friend));
		FriendActivity details = phone.top(FriendActivity.class);
		assertEquals("Xiao Li", Utils.$text(details, R.id.name));
		String accuracy = Utils.$text(details, R.id.accuracy);
		assertTrue(accuracy, accuracy.matches(str(R.string.location_accuracy, 35, str(R.string.location_gps)) + "，距您351\\d\\d米"));
		assertTrue(Utils.$text(details, R.id.lastTime).startsWith("最后更新："));
		// Call needs the dialog confirmed before it dials; each of the three buttons then adds the
		// next recorded outside intent.
		click(details, R.id.call);
		sure();
		assertEquals("tel:" + friend, phone.outside.get(0).getDataString());
		click(details, R.id.sms);
		assertEquals("sms:" + friend, phone.outside.get(1).getDataString());
		click(details, R.id.navigation);
		assertEquals("http://ditu.google.cn/maps?f=d&source=s_d&saddr=39.25,116.25&daddr=39.5,116.5&hl=zh", phone.outside.get(2).getDataString());
		click(details, R.id.position);
		assertTrue(phone.top() == map);
		assertEquals(39.5, map.<com.google.android.maps.MapView>findViewById(R.id.map).getMapCenter().getLatitudeE6() / 1E6, 1E-4);
	}
}
