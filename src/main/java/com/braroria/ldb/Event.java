/*
 * Numeric ids shared by messages to and from the server and by the broadcasts to screens. event
 * maps an id back to its constant by a linear scan and returns null for an unknown id.
 */
package com.braroria.ldb;

/**
 * 消息编号: 与服务器往来的消息及发给界面的消息都以 id 标明
 */
public enum Event {
	SIGNIN(1), SIGNOUT(2), EXIT(3), SIGNUP(4), POSITION(5), ACT_EDIT(6), END_ACT(7), UPDATE_ACT(8),
	INVITE_MEMBER(9), INVITE_MEMBERS(10), AGREE_INVITE(11), REJECT_INVITE(12), ADD_MEMBER(13),
	REMOVE_MEMBER(14), FLAG(15), SUQQESTION(16), KICK(17), NETWORK_MODE(18), SHOW_FRIEND(19),
	SHOW_FLAG(20), NEW_VERSION(21);

	private final int id;

	Event(int id) {
		this.id = id;
	}

	public int id() {
		return id;
	}

	public static Event event(int id) {
		for (Event e : values()) {
			if (e.id == id) {
				return e;
			}
		}
		return null;
	}
}
