/*
 * Dispatches a JSON event message by its integer "id" field, passing the nested "content" object
 * to a static handler. The EVENT_ constants name the ids, and only EVENT_SIGNIN has a case in the
 * switch.
 */
package com.braroria.ldb.sync;

import org.json.JSONException;
import org.json.JSONObject;

public class EvnetHandler {
  public final static int EVENT_SIGNIN     = 1;
  public final static int EVENT_SIGNOUT    = 2;
  public final static int EVENT_ACT_LIST   = 3;
  public final static int EVENT_ACT_NEW    = 4;
  public final static int EVENT_ACT_UPDATE = 5;
  public final static int EVENT_ACT_STOP   = 6;

  public static void signin(JSONObject json) throws JSONException {
    final int status = json.getInt("status");
    if (status == 1) {
    }
  }

  public static void handle(JSONObject json) throws JSONException {
    // Both org.json getters throw JSONException when the key is missing or has the wrong type, so
    // a malformed message fails before the switch is reached.
    final int id = json.getInt("id");
    final JSONObject content = json.getJSONObject("content");

    switch (id) {
    case EVENT_SIGNIN:
      signin(content);
      break;
    }

  }
}
