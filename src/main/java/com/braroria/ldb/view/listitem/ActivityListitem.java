/*
 * A list row for one activity bean: initialize inflates listitem_activities, and setData shows the
 * name, wires two buttons and returns this for chaining. Delete asks for confirmation first. Its
 * wording depends on whether the stored account is the activity's driver. On confirm it broadcasts
 * a "MESSAGE" intent carrying act_id and either END_ACT or REMOVE_MEMBER, sent through the
 * MapActivity given to setData. Members opens MembersActivity for the activity's id.
 */
package com.braroria.ldb.view.listitem;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.braroria.ldb.Event;
import com.braroria.ldb.MapActivity;
import com.braroria.ldb.MembersActivity;
import com.braroria.ldb.R;
import com.braroria.ldb.bean.Activity;
import com.braroria.utils.android.PreferencesUtils;
import com.braroria.utils.android.Utils;

public class ActivityListitem extends RelativeLayout {

  private Activity act;

  private MapActivity mapActivity;

  public ActivityListitem(Context context) {
    super(context);
    initialize();
  }

  public ActivityListitem(Context context, AttributeSet attr) {
    super(context, attr);
    initialize();
  }

  public ActivityListitem(Context context, AttributeSet attr, int id) {
    super(context, attr, id);
    initialize();
  }

  private void initialize() {
    View v = LayoutInflater.from(getContext()).inflate(R.layout.listitem_activities, null);
    addView(v);
  }

  public ActivityListitem setData(Activity act, MapActivity mapActivity) {
    this.mapActivity = mapActivity;
    this.act = act;
    Utils.$t(this, R.id.t_name).setText(act.getName());

    Utils.$(this, R.id.btn_delete).setOnClickListener(
      new ActivityListener(act) {
        @Override
        public void onClick(View v) {
          String account = PreferencesUtils.get("account");
          // The driver check picks the prompt: delete for the driver, exit for anyone else.
          final int stringId = act.isDriver(account) ? R.string.activity_delete : R.string.activity_exit;
          Utils.confirm(getContext(), stringId,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              // Checked again on confirm, so the event follows the account stored at that moment
              // rather than when the dialog opened.
              boolean driver = act.isDriver(PreferencesUtils.get("account"));
              Intent intent = new Intent()
                .setAction("MESSAGE")
                .putExtra("act_id", act.getId())
                .putExtra("id", driver ? Event.END_ACT.id() : Event.REMOVE_MEMBER.id());
              // Reads the mapActivity field at click time, so setData must have run first.
              ActivityListitem.this.mapActivity.sendBroadcast(intent);

              dialog.cancel();
              dialog.dismiss();
            }
          });
        }
      }
    );

    Utils.$(this, R.id.btn_members).setOnClickListener(
      new ActivityListener(act) {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent(Utils.context, MembersActivity.class);
          intent.putExtra("id", ActivityListitem.this.act.getId());
          // Lets startActivity work even when Utils.context is not an Activity context; Android
          // rejects such a start without this flag.
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          Utils.context.startActivity(intent);
        }
      }
    );
    return this;
  }
}
