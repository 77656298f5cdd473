/*
 * Receives in-app broadcasts that describe a request by an "id" extra plus data, and writes each
 * one as a Message to the service's TCP client. onReceive first reconnects when the client is
 * neither ACTIVE nor SIGNINED. If connecting fails it broadcasts a reply with status -1 in the
 * server's format and drops the request, so the waiting screen still hears back. Sign-in and
 * sign-up requests carry the freshest fix chosen by firstLocation; server replies come back
 * through RecevierMessageHandler.execute.
 */
package com.braroria.ldb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.braroria.ldb.view.MarsPoint;
import com.braroria.utils.android.MapUtils;
import com.braroria.utils.android.PreferencesUtils;
import com.braroria.utils.android.TcpClient;
import com.braroria.utils.android.Utils;

import java.io.IOException;

/**
 * 发消息给 tcp 的服务
 * 
 * @see Event#EXIT 退出
 * @see Event#ACT_EDIT 新建/编辑活动
 * @see Event#POSITION 坐标
 * @see Event#END_ACT 结束活动
 * @see Event#REMOVE_MEMBER 离开/踢
 * @see Event#INVITE_MEMBER 邀请人
 * @see Event#REJECT_INVITE 拒绝邀请
 * @see Event#AGREE_INVITE 同意邀请
 * @see Event#FLAG 标记
 * @see Event#SIGNUP 注册
 * @see Event#SIGNIN 登陆
 * 
 * @see RecevierMessageHandler#execute(String)
 * 
 */
public class SendMessageReceiver extends BroadcastReceiver {

	public final static String ACTION = "MESSAGE";
	private LdbService service;

	public SendMessageReceiver(LdbService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// 0 when the sender set no id.
		int id = intent.getIntExtra("id", 0);

		try {
			if (service.client() != null && service.client().state != TcpClient.State.ACTIVE && service.client().state != TcpClient.State.SIGNINED) {
				service.client().connect();
			}
		} catch (IOException e) {
			Log.w("ldb", "io exception : " + e.getMessage());
			e.printStackTrace();
			Utils.toast(R.string.msg_error_socketio);

			// Built like a server reply with the same id and status -1; SigninActivity treats any
			// status other than 1 as failure and hides its wait dialog.
			Intent mintent = new Intent().setAction(RecevierMessageHandler.ACTION_TO_ACTIVITY).setPackage(service.getPackageName()).putExtra("message", "{id:" + id + ",status:-1,message:\"\"}");
			service.sendBroadcast(mintent);
			return;
		}

		switch (Event.event(id)) {
		case SIGNIN:
			String sessionid = intent.getStringExtra("sessionid");
			// With a saved sessionid the session is resumed without the password.
			if (Utils.notEmpty(sessionid)) {
				this.signin(sessionid, intent.getStringExtra("account"), false);
			} else {
				this.signin(intent.getStringExtra("account"), intent.getStringExtra("password"));
			}
			break;
		case SIGNOUT:
			this.signout();
			break;
		case EXIT:
			this.exit();
			break;
		case ACT_EDIT:
			this.editAct(intent);
			break;
		case END_ACT:
			this.write(new Message(Event.END_ACT).set("act_id", intent.getLongExtra("act_id", 0)));
			break;
		case REMOVE_MEMBER:
			this.removeMember(intent);
			break;
		case INVITE_MEMBER:
			this.inviteMember(intent);
			break;
		case INVITE_MEMBERS:
			this.inviteMembers(intent);
			break;
		case REJECT_INVITE:
			this.rejectInvite(intent);
			break;
		case AGREE_INVITE:
			this.agreeInvite(intent);
			break;
		case FLAG:
			this.flag(intent);
			break;
		case SIGNUP:
			this.signup(intent.getStringExtra("account"), intent.getStringExtra("password"));
			break;
		case SUQQESTION:
			this.suqqestion(intent.getStringExtra("suqqestion"));
			break;
		case NETWORK_MODE:
			// Sends the coarse fix only when it is newer than the stored position.
			this.networkLocation();
		}
	}

	public void networkLocation() {
		MarsPoint last = service.getApp().myPosition();
		Location now = MapUtils.getCoarseLocation();
		// Example: a stored locationTime of 5000 and a coarse fix at 6000 sends the fix; a fix at
		// 5000 or earlier is skipped.
		if (now != null && (last == null || last.getLocationTime() < now.getTime())) {
			this.position(now);
		}
	}

	public void editAct() {

	}

	public void suqqestion(String text) {
		Message msg = new Message(Event.SUQQESTION).set("suqqestion", text);
		this.write(msg);
	}

	public void agreeInvite(Intent intent) {
		Message msg = new Message(Event.AGREE_INVITE).set("act_id", intent.getLongExtra("act_id", 0));
		this.write(msg);
	}

	public void rejectInvite(Intent intent) {
		Message msg = new Message(Event.REJECT_INVITE).set("act_id", intent.getLongExtra("act_id", 0));
		this.write(msg);
	}

	public void inviteMembers(Intent intent) {
		// accounts is sent as one array in a single message.
		Message msg = new Message(Event.INVITE_MEMBERS).set("act_id", intent.getLongExtra("act_id", 0)).set("accounts", intent.getStringArrayExtra("accounts"));
		this.write(msg);
	}

	public void inviteMember(Intent intent) {
		Message msg = new Message(Event.INVITE_MEMBER).set("act_id", intent.getLongExtra("act_id", 0)).set("account", intent.getStringExtra("account"));
		this.write(msg);
	}

	public void removeMember(Intent intent) {
		String account = intent.getStringExtra("account");
		Message msg = new Message(Event.REMOVE_MEMBER).set("act_id", intent.getLongExtra("act_id", 0));
		// Without an account extra the message carries only act_id.
		if (account != null) {
			msg.set("account", account);
		}
		this.write(msg);
	}

	public void flag(Intent intent) {
		long id = intent.getLongExtra("act_id", 0);
		// Coordinates are read as int extras and default to 0 when missing.
		Message msg = new Message(Event.FLAG).set("latitude", intent.getIntExtra("latitude", 0)).set("longitude", intent.getIntExtra("longitude", 0)).set("statellite", intent.getBooleanExtra("statellite", false)).set("act_id", id);
		this.write(msg);
	}

	public void editAct(Intent intent) {
		// length is read as a string extra.
		Message msg = new Message(Event.ACT_EDIT).set("name", intent.getStringExtra("name")).set("info", intent.getStringExtra("info")).set("length", intent.getStringExtra("length"));
		long id = intent.getLongExtra("act_id", 0);
		// A positive act_id edits that activity; otherwise a new one is requested with the given
		// start time.
		if (id > 0) {
			msg.set("act_id", id);
		} else {
			msg.set("start", intent.getLongExtra("start", 0));
		}
		this.write(msg);
	}

	public Message location(Message msg, Location location) {
		if (location != null) {
			// lastTime is the send time, while locationTime is the time of the fix; a null
			// location leaves the message without coordinates.
			msg.set("latitude", location.getLatitude()).set("longitude", location.getLongitude()).set("accuracy", location.getAccuracy()).set("lastTime", System.currentTimeMillis()).set("provider", location.getProvider()).set("locationTime", location.getTime());
		}
		return msg;
	}

	/**
	 * With the networkLocation setting off, or no coarse fix, the GPS fix is returned, which may
	 * be null. With the setting on and a coarse fix, the newer of the two is returned, with GPS
	 * winning a tie, or the coarse fix when there is no GPS fix.
	 */
	public static Location firstLocation() {
		Location lgps = MapUtils.getGpsLocation();
		Location l = MapUtils.getCoarseLocation();

		if (PreferencesUtils.getb("networkLocation") && l != null) {
			if (lgps != null && l != null) {
				return (lgps.getTime() >= l.getTime()) ? lgps : l;
			}
		} else {
			return lgps;
		}

		return l;
	}

	public void position(Location location) {
		this.write(location(new Message(Event.POSITION), location));
	}

	public void signup(String account, String password) {
		Message msg = new Message(Event.SIGNUP).set("account", account).set("password", password);

		this.write(location(msg, firstLocation()));
	}

	public void signin(String account, String password) {
		Message msg = new Message(Event.SIGNIN).set("account", account).set("password", password);
		Location fl = firstLocation();
		Log.e("locationgps", fl == null ? "null" : String.valueOf(fl.getLatitude()));
		this.write(location(msg, fl));
	}

	public void signin(String sessionid, String account, boolean reconnect) {
		Message msg = new Message(Event.SIGNIN).set("sessionid", sessionid).set("account", account);
		this.write(location(msg, firstLocation()));
	}

	public void signout() {
		// SIGNOUT is written before local data is cleared and the connection closed, so the server
		// is told while the socket is still open.
		this.write(new Message(Event.SIGNOUT));

		service.getApp().clear();
		PreferencesUtils.remove("sessionid");

		service.client().close();
	}

	public void exit() {
		// Only notifies the server; local state is left as is.
		this.write(new Message(Event.EXIT));
	}

	public void write(Message message) {
		service.client().write(message);
	}

}
