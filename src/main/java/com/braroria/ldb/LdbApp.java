/*
 * Holds process-wide state shared by the screens and LdbService: settings, joined activities and
 * pending invitations keyed by id, the latest own position, session identifiers and the two
 * location listeners. Several accessors are one-shot. showedGpsDialog and existNewVersion return
 * the flag and then overwrite it, while moveTarget() and resetFlagId() return their value and
 * clear it. When auto-authorization is on, autoAgree broadcasts an AGREE_INVITE "MESSAGE" for each
 * invitation whose driver resolves to a contact name.
 */
package com.braroria.ldb;

import android.app.Application;
import android.content.Intent;
import android.location.LocationListener;

import com.braroria.ldb.bean.Activity;
import com.braroria.ldb.bean.Settings;
import com.braroria.ldb.view.MarsPoint;
import com.braroria.ldb.view.overlay.MemberOverlay;
import com.braroria.utils.android.PreferencesUtils;
import com.braroria.utils.android.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class LdbApp extends Application {

	public Settings settings;

	/**
	 * TreeMap keeps ascending id order, which decides which match getFriend returns first.
	 */
	private TreeMap<Long, Activity> activities = new TreeMap<Long, Activity>();

	/**
	 * Pending invitations keyed by activity id. The bulk autoAgree removes the entries it accepts.
	 */
	private TreeMap<Long, Activity> mail = new TreeMap<Long, Activity>();

	private MarsPoint myPosition;

	private String account;

	private String sessionid;
	private long userid;

	private LocationListener gpsLocationListener;
	private LocationListener networkLocationListener;
	private boolean showedGpsDialog;
	/**
	 * Starts true, so the first existNewVersion() call returns true and every later call returns
	 * false.
	 */
	private boolean existNewVersion = true;

	private MarsPoint moveTarget;
	private long resetFlagId;
	
	public static enum State{
		INITED,ACTIVE,CLOSED
	}

	@Override
	public void onCreate() {
		Utils.context = this;
		PreferencesUtils.init();
		settings = new Settings();
	}

	/**
	 * Leaves account, sessionid, userid, existNewVersion and both location listeners as they were.
	 */
	public void clear() {
		activities.clear();
		mail.clear();
		myPosition = null;
		settings = new Settings();
		moveTarget = null;
		resetFlagId = 0;
		showedGpsDialog = false;
	}

	/**
	 * Test-and-set: it returns false on the first call after creation or clear(), and true on
	 * every call after that.
	 */
	public boolean showedGpsDialog() {
		boolean _showedGpsDialog = showedGpsDialog;
		showedGpsDialog = true;
		return _showedGpsDialog;
	}

	public boolean existNewVersion() {
		boolean _existNewVersion = existNewVersion;
		existNewVersion = false;
		return _existNewVersion;
	}

	public void moveTarget(MarsPoint target, long resetFlagId) {
		this.moveTarget = target;
		this.resetFlagId = resetFlagId;
	}

	/**
	 * Hands the target to one caller only. A second call returns null until moveTarget(target, id)
	 * stores a new one.
	 */
	public MarsPoint moveTarget() {
		MarsPoint target = moveTarget;
		moveTarget = null;
		return target;
	}

	/**
	 * Reads and resets to 0, the same value FriendActivity passes when it sets a target.
	 */
	public long resetFlagId() {
		long result = this.resetFlagId;
		this.resetFlagId = 0;
		return result;
	}

	public void autoAgree() {
		if (settings.isAutoAuthorization()) {
			// iterate over a copy, entries are removed from mail inside the loop
			for (Activity act : new ArrayList<Activity>(mail.values())) {
				// A non-null contact name for the driver is the condition for accepting
				// automatically.
				if (Utils.contactName(act.getDriver()) != null) {
					// The entry is removed by its own id, so it must have been stored under that
					// key.
					mail.remove(act.getId());
					Intent mintent = new Intent().setAction(
							"MESSAGE").putExtra("act_id", act.getId())
							.putExtra("id", Event.AGREE_INVITE.id());
					sendBroadcast(mintent);
				}
			}
		}
	}

	/**
	 * Single-invitation variant that leaves mail untouched and reports whether it broadcast an
	 * acceptance.
	 */
	public boolean autoAgree(long actId, String driver) {
		if (settings.isAutoAuthorization() && Utils.contactName(driver) != null) {
			Intent mintent = new Intent().setAction(
					"MESSAGE").putExtra("act_id", actId).putExtra(
					"id", Event.AGREE_INVITE.id());
			sendBroadcast(mintent);
			return true;
		}
		return false;
	}

	/**
	 * Returns null when no activity has a member with this account, including when activities is
	 * empty.
	 */
	public MemberOverlay getFriend(String account) {
		MemberOverlay member = null;
		for (Activity act : activities.values()) {
			member = act.getMember(account);
			if (member != null) {
				break;
			}
		}

		return member;
	}

	public List<Activity> getFlagActs() {
		List<Activity> flagacts = new ArrayList<Activity>(0);
		for (Activity act : activities.values()) {
			if (act.getMeetPoint() != null) {
				flagacts.add(act);
			}
		}
		return flagacts;
	}

	/**
	 * The account is read from preferences, not from the account field below.
	 */
	public boolean isDriver() {
		String account = PreferencesUtils.get("account");
		for (Activity act : activities.values()) {
			if (act.isDriver(account)) {
				return true;
			}
		}
		return false;
	}

	public List<Activity> myDriveActs() {
		List<Activity> acts = new ArrayList<Activity>(0);
		for (Activity act : activities.values()) {
			if (act.isDriver(PreferencesUtils.get("account"))) {
				acts.add(act);
			}
		}
		return acts;
	}

	/**
	 * The stored position is replaced when none exists or when myPosition.islast is false for the
	 * new fix's time; otherwise the old one is kept. Either way, the position now held is
	 * returned.
	 */
	public MarsPoint updatePosition(MarsPoint location) {
		if (myPosition == null
				|| !myPosition.islast(location.getLocationTime())) {
			myPosition = location;
		}

		return myPosition;
	}

	public MarsPoint myPosition() {
		return myPosition;
	}

	/**
	 * put replaces any activity already stored under the same id; returning this allows chaining.
	 */
	public LdbApp activities(long id, Activity activities) {
		this.activities.put(id, activities);
		return this;
	}

	/**
	 * Returns the live map, so callers' changes alter the shared state.
	 */
	public TreeMap<Long, Activity> activities() {
		return activities;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getSessionid() {
		return sessionid;
	}

	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}

	public long getUserid() {
		return userid;
	}

	public void setUserid(long userid) {
		this.userid = userid;
	}

	public TreeMap<Long, Activity> getMail() {
		return mail;
	}

	public void setMail(TreeMap<Long, Activity> mail) {
		this.mail = mail;
	}

	public LocationListener getGpsLocationListener() {
		return gpsLocationListener;
	}

	/**
	 * Each call builds a new listener for the given service and replaces the stored one.
	 * LdbService removes updates through the getter, so this must stay the instance that was
	 * registered.
	 */
	public void setGpsLocationListener(LdbService service) {
		this.gpsLocationListener = new LocationListenerImpl(service);
	}

	public LocationListener getNetworkLocationListener() {
		return networkLocationListener;
	}

	public void setNetworkLocationListener(LdbService service) {
		this.networkLocationListener = new LocationListenerImpl(service);
	}
}
