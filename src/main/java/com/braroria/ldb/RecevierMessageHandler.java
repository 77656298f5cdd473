/*
 * Turns each JSON message the server pushes over the TCP connection into changes to the app's
 * local state: activities, members' positions, pending invitations and the saved session. execute
 * parses the text, picks a handler from the numeric "id" through Event.event, and afterwards
 * rebroadcasts the raw text with ACTION_TO_ACTIVITY so open screens can react. KICK, and a
 * POSITION message that changed nothing, return without broadcasting. Handlers share the static
 * app reference and the account saved in preferences by signin, which position, removeMember and
 * agreeInvite compare against. A JSONException in any handler stops processing and skips the
 * broadcast.
 */
package com.braroria.ldb;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.braroria.ldb.bean.Activity;
import com.braroria.ldb.view.MarsPoint;
import com.braroria.ldb.view.overlay.MemberOverlay;
import com.braroria.utils.android.JsonUtils;
import com.braroria.utils.android.PreferencesUtils;
import com.braroria.utils.android.TcpClient;
import com.braroria.utils.android.Utils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TCP协议 服务向 手机方发送的消息处理类
 */
public class RecevierMessageHandler {
	/**
	 * Source of the TCP client and the context used for sending broadcasts.
	 */
	private LdbService service;

	public RecevierMessageHandler(LdbService service) {
		this.service = service;
	}

	/**
	 * signin
	 * 
	 * @param json
	 * @throws JSONException
	 */
	public void signin(JSONObject json) throws JSONException {
		int status = json.getInt("status");

		// Any status other than 1 is a failed sign-in: the saved session is dropped and the
		// connection closed, so the next request reconnects instead of reusing it.
		if (status != 1) {
			PreferencesUtils.remove("sessionid");
			service.client().close();
			return;
		}

		// SendMessageReceiver skips reconnecting while the client is in this state.
		service.client().state = TcpClient.State.SIGNINED;
		PreferencesUtils.save("sessionid", json.getString("sessionid"));
		PreferencesUtils.save("account", json.getString("account"));
		// Runs after the account is saved, so position recognises the reply's own coordinates as
		// the user's position and keeps them only if newer.
		position(json);

		// 设置 act的坐标
		JSONObject ps = json.getJSONObject("positions");
		// Each activity carries its member list under "users"; "mail" holds invitations still
		// waiting for an answer.
		JSONArray activitys = json.getJSONArray("activities");
		JSONArray mail = json.getJSONArray("mail");

		// update activities & members
		for (int i = 0; i < activitys.length(); i++) {
			JSONObject a = activitys.getJSONObject(i);
			Activity act = new Activity();
			setActivity(act, a);

			act.setMembers(a.getJSONArray("users"), PreferencesUtils.get("account"));
			// The user is removed from the members so only other participants get overlays.
			act.removeMember(PreferencesUtils.get("account"));

			// Positions are applied only once the activity has started; for a future start the
			// members stay without a point.
			if (act.getStart().getTime() <= System.currentTimeMillis()) {
				for (MemberOverlay m : act.getMembers().values()) {
					if (ps.has(m.getAccount())) {
						// Values in "positions" are JSON text keyed by account, so each is parsed
						// again before building the point.
						JSONObject o = new JSONObject(ps.getString(m.getAccount()));
						MarsPoint mp = MarsPoint.create(o);
						m.setPoint(mp);
					}
				}
			}

			app.activities(act.getId(), act);
		}

		// update mail
		for (int i = 0; i < mail.length(); i++) {
			JSONObject m = mail.getJSONObject(i);
			Activity act = new Activity();
			setActivity(act, m);

			// When autoAgree returns false the invitation is kept in mail for the user to answer;
			// otherwise it is not stored.
			if (!app.autoAgree(act.getId(), act.getDriver())) {
				app.getMail().put(act.getId(), act);
			}
		}
	}

	/**
	 * 活动标记更新
	 * 
	 * @throws JSONException
	 */
	public void flag(JSONObject json) throws JSONException {
		Activity act = app.activities().get(json.getLong("act_id"));
		// Flags for an activity not held locally are ignored.
		if (act != null) {
			act.setMeetPointOverlay(json);
		}
	}

	/**
	 * 活动信息更新
	 * 
	 * @throws JSONException
	 */
	public void updateAct(JSONObject json) throws JSONException {
		long id = json.getLong("act_id");
		Activity act = app.activities().get(id);

		if (act != null) {
			act.setInformation(JsonUtils.gets(json, "info"));
			act.setLength(json.getInt("length"));
			act.setName(json.getString("name"));
		}
	}

	/**
	 * 创建/编辑活动
	 * 
	 * @throws JSONException
	 */
	public void editActivity(JSONObject json) throws JSONException {
		// Failed create or edit replies leave local state untouched.
		if (json.getInt("status") != 1)
			return;

		long id = json.getLong("act_id");
		Activity act = app.activities().get(id);

		// create
		if (act == null) {
			act = new Activity();
			act.setId(id);
			app.activities().put(id, act);

			act.setDriver(JsonUtils.gets(json, "driver"));
			act.setStart(new Date(JsonUtils.getl(json, "start")));
		}

		act.setInformation(JsonUtils.gets(json, "info"));
		act.setLength(JsonUtils.geti(json, "length"));
		act.setName(JsonUtils.gets(json, "name"));
	}

	/**
	 * 设置坐标
	 * 
	 * @param json
	 * @throws JSONException
	 */
	public boolean position(JSONObject json) throws JSONException {
		// Without coordinates the message returns false, and execute then broadcasts nothing.
		if (!json.has("latitude") || !json.has("longitude"))
			return false;

		String account = PreferencesUtils.get("account");
		MarsPoint last = app.myPosition();

		if (account != null && account.equals(JsonUtils.gets(json, "account"))) {
			// Own position updates only if strictly newer: with a stored locationTime of 1000, an
			// incoming 1000 is rejected and 1001 accepted.
			if (last != null && last.getLocationTime() >= JsonUtils.getl(json, "locationTime")) {
				return false;
			}

			app.updatePosition(MarsPoint.create(json));
			return true;
		}

		// Another user's position goes to every local activity that lists them as a member,
		// skipping activities not yet started; true is returned even when none matched.
		for (Activity act : app.activities().values()) {
			// activity member position
			MemberOverlay member = act.getMember(json.getString("account"));
			if (member != null) {
				if (act.getStart().getTime() > System.currentTimeMillis())
					continue;

				member.setPoint(MarsPoint.create(json));
			}
		}

		return true;
	}

	/**
	 * 删除自己的某个活动 结束活动
	 * 
	 * @param json
	 * @throws JSONException
	 */
	public void endActivity(JSONObject json) throws JSONException {
		app.activities().remove(json.getLong("act_id"));
	}

	/**
	 * 删除自己的某个活动 或活动成员
	 * 
	 * @param json
	 * @throws JSONException
	 */
	public void removeMember(JSONObject json) throws JSONException {
		String account = PreferencesUtils.get("account");
		// When the removed account is the user's own, the whole activity and any pending
		// invitation for it are dropped.
		if (account.equals(json.getString("account"))) {
			long actId = json.getLong("act_id");
			app.activities().remove(actId);
			app.getMail().remove(actId);
			return;
		}

		Activity act = app.activities().get(json.getLong("act_id"));
		if (act != null)
			act.removeMember(json.getString("account"));
	}

	/**
	 * 添加活动参与者
	 * 
	 * @param json
	 * @throws JSONException
	 */
	public void addMember(JSONObject json) throws JSONException {
		long actId = JsonUtils.getl(json, "act_id");
		// An act_id of 0 is treated as no activity.
		if (actId == 0)
			return;

		Activity act = app.activities().get(actId);
		if (act == null)
			return;

		MemberOverlay member = act.getMember(json.getString("account"));
		// An account already listed is marked official, which inviteMember and inviteMembers leave
		// false; otherwise it is added.
		if (member != null) {
			member.setOfficial(true);
		} else {
			member = act.addMember(json.getString("account"));
		}

		if (json.has("position")) {
			// "position" is JSON text and is parsed before creating the point.
			MarsPoint mp = MarsPoint.create(new JSONObject(json.getString("position")));
			member.setPoint(mp);
		}
	}

	/**
	 * 拒绝邀请
	 * 
	 * @param json
	 * @throws JSONException
	 */
	public void rejectInvite(JSONObject json) throws JSONException {
		long actId = JsonUtils.getl(json, "act_id");
		String account = JsonUtils.gets(json, "account");
		Activity act = app.activities().get(actId);
		// The account that declined the invitation is taken off the member list.
		if (act != null)
			act.removeMember(account);
	}

	/**
	 * 同意邀请
	 * 
	 * @param json
	 * @throws JSONException
	 */
	public void agreeInvite(JSONObject json) throws JSONException {
		// The reply to the user's own acceptance carries the full activity; unlike signin, member
		// positions are applied whatever the start time.
		String account = PreferencesUtils.get("account");
		JSONObject ps = json.getJSONObject("positions");

		JSONObject actJson = json.getJSONObject("activity");
		Activity act = setActivity(new Activity(), actJson);
		act.setMembers(actJson.getJSONArray("users"), account);
		act.removeMember(account);

		app.activities().put(act.getId(), act);

		for (MemberOverlay m : act.getMembers().values()) {
			if (ps.has(m.getAccount())) {
				MarsPoint mp = MarsPoint.create(new JSONObject(ps.getString(m.getAccount())));
				m.setPoint(mp);
			}
		}
	}

	/**
	 * 邀请好友
	 * 
	 * @param json
	 * @throws JSONException
	 */
	public void inviteMembers(JSONObject json) throws JSONException {
		if (json.getInt("status") != 1)
			return;

		JSONArray accounts = json.getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++) {
			// The activity is looked up again for each account; every invited account is added as
			// not official.
			String account = (String) accounts.get(i);
			Activity act = app.activities().get(json.getLong("act_id"));
			if (act != null)
				act.addMember(account).setOfficial(false);
		}
	}

	/**
	 * 邀请好友
	 * 
	 * @param json
	 * @throws JSONException
	 */
	public void inviteMember(JSONObject json) throws JSONException {
		int status = json.getInt("status");
		// Status 1 confirms an invitation this user sent.
		if (status == 1) {
			Activity act = app.activities().get(json.getLong("act_id"));
			if (act != null)
				act.addMember(json.getString("account")).setOfficial(false);
			return;
		}

		// 收到的邀请
		if (status == 2) {
			Activity act = new Activity();
			setActivity(act, json);
			// act_id overrides the id setActivity read from "id".
			act.setId(json.getLong("act_id"));

			if (!app.autoAgree(act.getId(), act.getDriver())) {
				app.getMail().put(act.getId(), act);
			}
		}
	}

	/**
	 * Requires id, driver, length, name and start; information and state are read through
	 * JsonUtils. Returns the same object so callers can use it inline.
	 */
	private Activity setActivity(Activity act, JSONObject a) throws JSONException {
		act.setId(a.getLong("id"));
		act.setDriver(a.getString("driver"));
		act.setInformation(JsonUtils.gets(a, "information"));
		act.setLength(a.getInt("length"));
		act.setName(a.getString("name"));
		act.setMeetPointOverlay(a);
		act.setStart(new Date(a.getLong("start")));
		act.setState(JsonUtils.geti(a, "state"));
		return act;
	}

	/**
	 * Shared by all instances and by the static notice, and set when the class is loaded.
	 */
	private static LdbApp app = Utils.context;

	/**
	 * 被踢出
	 */
	public void kick() {
		// Posts the notice first, then stops the service and ends the whole process.
		notice();
		app.stopService(new Intent(app, LdbService.class));
		System.exit(0);
	}

	public static void notice() {
		NotificationManager mNotificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// Tapping the notification opens Main.
		PendingIntent contentIntent = PendingIntent.getActivity(app, 0, new Intent(app, Main.class), 0);

		String msg = Utils.str(R.string.msg_kick);
		Notification notification = new Notification(R.drawable.notice, msg, System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(app, Utils.str(R.string.app_name), msg, contentIntent);
		// Uses R.string.app_name as the notification id, so repeated kicks replace one
		// notification.
		mNotificationManager.notify(R.string.app_name, notification);
	}

	public final static String ACTION = "LDB_SERVICE_MESSAGE";
	/**
	 * Action for replies sent to screens; SigninActivity listens on it, and SendMessageReceiver
	 * uses it for its connection-failure reply.
	 */
	public final static String ACTION_TO_ACTIVITY = "LDB_TO_ACTIVITY_MESSAGE";
	public final static String ACTION_KICK = "KICK_MESSAGE";

	public void execute(String message) {
		// A null message is ignored.
		if (message == null)
			return;

		try {
			JSONObject msg = new JSONObject(message);
			switch (Event.event(msg.getInt("id"))) {
			case SIGNIN:
				this.signin(msg);
				break;
			case POSITION:
				boolean noticeMap = this.position(msg);
				if (!noticeMap) return;
				break;
			case END_ACT:
				this.endActivity(msg);
				break;
			case REMOVE_MEMBER:
				this.removeMember(msg);
				break;
			case ADD_MEMBER:
				this.addMember(msg);
				break;
			case ACT_EDIT:
				this.editActivity(msg);
				break;
			case INVITE_MEMBER:
				this.inviteMember(msg);
				break;
			case REJECT_INVITE:
				this.rejectInvite(msg);
				break;
			case AGREE_INVITE:
				this.agreeInvite(msg);
				break;
			case FLAG:
				this.flag(msg);
				break;
			case UPDATE_ACT:
				this.updateAct(msg);
				break;
			case SIGNUP:
				// A sign-up reply is handled like a sign-in reply.
				this.signin(msg);
				break;
			case KICK:
				kick();
				return;
			case INVITE_MEMBERS:
				inviteMembers(msg);
				break;
			// Unrecognised ids change nothing locally but are still broadcast.
			default:
				break;
			}

			this.sendBroadcast(RecevierMessageHandler.ACTION_TO_ACTIVITY, message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void sendBroadcast(String action, String message) {
		// Limited to this app's package.
		Intent intent = new Intent().setAction(action).setPackage(service.getPackageName()).putExtra("message", message);
		service.sendBroadcast(intent);
	}

}
