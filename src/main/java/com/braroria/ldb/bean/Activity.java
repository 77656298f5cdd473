/*
 * Holds one group activity from the server: its fields, the driver's account, a meeting-point flag
 * overlay, and member overlays keyed by account. Member building depends on driver being set
 * first, because isDriver compares against it. The driver's overlay is also kept in driverPoint,
 * so the map can reach it directly.
 */
package com.braroria.ldb.bean;

import com.braroria.ldb.R;
import com.braroria.ldb.view.MarsPoint;
import com.braroria.ldb.view.overlay.FlagOverlay;
import com.braroria.ldb.view.overlay.MemberOverlay;
import com.braroria.utils.android.JsonUtils;
import com.braroria.utils.android.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Activity {
	private long id;
	private String name;
	private String information;
	private String driver;
	private int state;
	private Date start;
	private int length;
	/**
	 * One overlay per account; adding an account that is already there replaces its overlay.
	 */
	private Map<String, MemberOverlay> members = new HashMap<String, MemberOverlay>(0);
	private FlagOverlay meetPoint;
	private MemberOverlay driverPoint;

	/**
	 * driver must be set before any call, or equals throws on null.
	 */
	public boolean isDriver(String account) {
		return driver.equals(account);
	}

	public void setMeetPointOverlay(JSONObject meetPoint) {
		// A zero coordinate counts as no meeting point; the earlier overlay, if any, is kept.
		if (JsonUtils.getd(meetPoint, "latitude") == 0 || JsonUtils.getd(meetPoint, "longitude") == 0)
			return;
		this.meetPoint = new FlagOverlay(id, name, MarsPoint.createByAct(meetPoint));
	}

	public MemberOverlay removeMember(String account) {
		return members.remove(account);
	}

	public MemberOverlay getMember(String account) {
		return members.get(account);
	}

	/**
	 * State 1 sets the overlay's last flag to true, and any other state sets it false; the
	 * driver's entry is also stored in driverPoint.
	 */
	public MemberOverlay addMember(String account, int state) {
		boolean driver = isDriver(account);
		MemberOverlay result = new MemberOverlay(account, Utils.contactName(account), driver, state == 1);
		members.put(account, result);
		if (driver)
			driverPoint = result;
		return result;
	}

	public MemberOverlay addMember(String account) {
		return addMember(account, 1);
	}

	/**
	 * The driver sees all members with their status; others see only status-1 members. For
	 * example, with [{a,1},{b,0}] the driver gets a and b, and anyone else gets only a. The
	 * existing map is added to, never cleared.
	 */
	public void setMembers(JSONArray members, String me) {
		JSONObject member;
		for (int i = 0; i < members.length(); i++) {
			member = JsonUtils.get(members, i);
			if (isDriver(me))
				addMember(JsonUtils.gets(member, "account"), JsonUtils.geti(member, "status"));
			else if (JsonUtils.geti(member, "status") == 1)
				addMember(JsonUtils.gets(member, "account"));
		}
	}

	public String getInviteMessage() {
		return Utils.str(R.string.invite_msg, driverName(driver), name);
	}

	/**
	 * Falls back to the bare account when there is no contact name; otherwise name N and account A
	 * give "N(A)".
	 */
	public static String driverName(String account) {
		String name = Utils.contactName(account);
		return name == null ? account : name + "(" + account + ")";
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getInformation() {
		return information;
	}

	public void setInformation(String information) {
		this.information = information;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public Date getStart() {
		return start;
	}

	public void setStart(Date start) {
		this.start = start;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public FlagOverlay getMeetPoint() {
		return meetPoint;
	}

	public void setMeetPoint(FlagOverlay meetPoint) {
		this.meetPoint = meetPoint;
	}

	public MemberOverlay getDriverPoint() {
		return driverPoint;
	}

	public void setDriverPoint(MemberOverlay driverPoint) {
		this.driverPoint = driverPoint;
	}

	public Map<String, MemberOverlay> getMembers() {
		return members;
	}

	/**
	 * Replaces the whole map and does not touch driverPoint.
	 */
	public void setMembers(Map<String, MemberOverlay> members) {
		this.members = members;
	}

}
