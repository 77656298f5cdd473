/*
 * A list row for one member overlay. initialize inflates listitem_members, and setData fills the
 * name and number, shows or hides the call, message, delete, position and navigation buttons, and
 * attaches their click handlers. The handlers read member and actId through the fields when
 * clicked, so a row reused by an adapter acts on whatever setData last stored. Position and
 * navigation cast the row's context to MapActivity; delete broadcasts a REMOVE_MEMBER "MESSAGE"
 * intent.
 */
package com.braroria.ldb.view.listitem;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.braroria.ldb.Event;
import com.braroria.ldb.MapActivity;
import com.braroria.ldb.R;
import com.braroria.ldb.view.overlay.MemberOverlay;
import com.braroria.utils.android.MapUtils;
import com.braroria.utils.android.Utils;

public class MemberListitem extends RelativeLayout {
  private LocationManager locationManager;

  Context context;

  private MemberOverlay member;

  /*活动ID*/
  private long actId;

  /**
   * Each constructor sets context; the click handlers use it, and position and navigation cast it
   * to MapActivity.
   */
  public MemberListitem(Context context) {
    super(context);
    initialize();

    this.context = context;
  }

  public MemberListitem(Context context, AttributeSet attr) {
    super(context, attr);
    initialize();
    this.context = context;
  }

  public MemberListitem(Context context, AttributeSet attr, int id) {
    super(context, attr, id);
    initialize();
    this.context = context;
  }

  private void initialize() {
    View v = LayoutInflater.from(getContext()).inflate(R.layout.listitem_members, null);
    addView(v);
  }

  public MemberListitem setData(MemberOverlay people) {
    // Short form for rows outside an activity: inActivity and driver are false and actId is 0.
    // Delete is hidden, and position and navigation show only when the member has a point.
    return setData(people, false, false, 0);
  }

  private void printName(String account) {
    // Falls back to the account when the name is empty. Members that are not official get the
    // inviting label appended, and the account parameter fills the number line.
    String s = Utils.empty(member.getName()) ? member.getAccount() : member.getName();
    if (!member.isOfficial())
      s += "(" + Utils.str(R.string.inviting) + ")";
    Utils.$t(this, R.id.p_name).setText(s);
    Utils.$t(this, R.id.p_num).setText(account);
  }

  public MemberListitem setData(MemberOverlay member,
      boolean inActivity, boolean driver, long actId) {
    this.member = member; this.actId = actId;

    // Stays empty when the member has no name, because printName then already shows the account as
    // the name.
    String account = "";

    if (!Utils.empty(member.getName()))
      account = member.getAccount();

    printName(account);

    // 显示电话和短信按钮; a recycled row hides those of its previous member
    if (Utils.isMobile(member.getAccount())) {
      Utils.visible(Utils.$(this, R.id.p_call));
      Utils.visible(Utils.$(this, R.id.p_msg));
    } else {
      Utils.gone(Utils.$(this, R.id.p_call));
      Utils.gone(Utils.$(this, R.id.p_msg));
    }

    // 是创建者，行中队员
    if (driver && inActivity) {
      Utils.visible(Utils.$(this, R.id.p_delete));
    } else {
      Utils.gone(Utils.$(this, R.id.p_delete));
    }

    // Three cases: outside an activity with a point, both buttons show; inside an activity, both
    // are hidden whatever the point; outside without a point, both are hidden.
    if (!inActivity && Utils.notEmpty(member.getPoint())) {
      Utils.visible(Utils.$(this, R.id.p_position));
      Utils.visible(Utils.$(this, R.id.p_navigation));
    } else if (inActivity) { // 在行程详情中不显示定位和导航
      Utils.$(this, R.id.p_position).setVisibility(View.GONE);
      Utils.$(this, R.id.p_navigation).setVisibility(View.GONE);
    } else {
      Utils.gone(Utils.$(this, R.id.p_navigation));
      Utils.gone(Utils.$(this, R.id.p_position));
    }

    Utils.$(this, R.id.p_call).setOnClickListener(
      new OnClickListener() {
        @Override
        public void onClick(View v) {
          // Asks with the member's name before calling; member() is read on confirm, so the call
          // goes to the row's current member.
          Utils.confirm(context,
          Utils.str(R.string.confrim_call_member, MemberListitem.this.member.name()),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              Utils.toCall(context, member().getAccount());
            }
          });
        }
      }
    );
    Utils.$(this, R.id.p_position).setOnClickListener(
      new OnClickListener() {
        @Override
        public void onClick(View v) {
          // 切换到地图并定位到指定引脚上
          final MapActivity act = (MapActivity) context;
          act.changeTab(R.id.map);
          final MapView map = Utils.$(act, R.id.map);
          // Opens the member's popup on the map, then centers the map on the member's point.
          MemberListitem.this.member.tapped(map.findViewById(R.id.popup), map);
          map.getController().setCenter(MemberListitem.this.member.getGeoPoint());
        }
      }
    );
    Utils.$(this, R.id.p_navigation).setOnClickListener(
      new OnClickListener() {
        @Override
        public void onClick(View v) {
          final MapActivity act = (MapActivity) context;
          // Starts from the raw current location; when none is available, a toast asks the user to
          // retry and navigation is not started.
          Location l = MapUtils.getUnfixedLocation(locationManager, act);
          if (null != l) {
            final GeoPoint p = MemberListitem.this.member.getGeoPoint();
            String navigation_uri = MapUtils.generateNavigationUri(l, p);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(navigation_uri));
            // The returned intent replaces the original, so whatever forceGmap produces is what
            // gets started.
            intent = MapUtils.forceGmap(intent);
            act.startActivity(intent);
          } else {
            Utils.toast("无法获取当前位置，请稍后重试！");
          }
        }
      }
    );
    Utils.$(this, R.id.p_msg).setOnClickListener(
      new OnClickListener() {
        @Override
        public void onClick(View v) {
          Utils.toSms(context, member().getAccount());
        }
      }
    );

    Utils.$(this, R.id.p_delete).setOnClickListener(
      new OnClickListener() {
        @Override
        public void onClick(View v) {
          Utils.confirm(context,
          Utils.str(R.string.confrim_delete_member, MemberListitem.this.member.name()),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              // Sends the member's account and the row's actId with REMOVE_MEMBER; both are read
              // through the accessors when the user confirms.
              Intent intent = new Intent().setAction("MESSAGE");
              intent.putExtra("id", Event.REMOVE_MEMBER.id());
              intent.putExtra("account", member().getAccount());
              intent.putExtra("act_id", actId());
              context.sendBroadcast(intent);
            }
          });
        }
      }
    );
    return this;
  }

  /**
   * These accessors let the anonymous handlers read the row's current values rather than those
   * captured earlier.
   */
  public MemberOverlay member() {
    return member;
  }

  public long actId() {
    return actId;
  }
}
