/*
 * Shows the held activity chosen by the "id" extra and offers its actions. If no such activity is
 * held, the screen toasts and closes at once. The buttons open the members list or the edit form,
 * move the map to the meet point, or start outside navigation from the current location. Edit
 * shows only to the driver. Flag and navigation show only when a meet point exists, and reset-flag
 * only when both hold.
 */
package com.braroria.ldb;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.braroria.ldb.bean.Activity;
import com.braroria.utils.android.MapUtils;
import com.braroria.utils.android.PreferencesUtils;
import com.braroria.utils.android.Utils;

import java.text.SimpleDateFormat;

/**
 * "id" 所指活动的信息
 */
public class ActInfoActivity extends com.braroria.utils.android.Activity {
	private Activity act;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act);
		act = Utils.context.activities().get(getIntent().getLongExtra("id", 0));
		if (act == null) {
			toast(R.string.no_act);
			finish();
			return;
		}
		Utils.$t(this, R.id.name).setText(act.getName());
		Utils.$t(this, R.id.driver).setText(Utils.str(R.string.act_driver, Activity.driverName(act.getDriver())));
		Utils.$t(this, R.id.date).setText(Utils.str(R.string.act_date, new SimpleDateFormat("yyyy-MM-dd").format(act.getStart())));
		Utils.$t(this, R.id.info).setText(act.getInformation());

		Utils.$(this, R.id.friends).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(ActInfoActivity.this, MembersActivity.class).putExtra("id", act.getId()));
			}
		});
		Utils.$(this, R.id.edit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(ActInfoActivity.this, ActEditActivity.class).putExtra("id", act.getId()));
			}
		});
		Utils.$(this, R.id.flag).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toFlag(0);
			}
		});
		Utils.$(this, R.id.reset_flag).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toFlag(act.getId());
			}
		});
		Utils.$(this, R.id.fnavigation).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Location location = MapUtils.getUnfixedLocation(null, ActInfoActivity.this);
				if (location != null) {
					String uri = MapUtils.generateNavigationUri(location, act.getMeetPoint().getPoint());
					startActivity(MapUtils.forceGmap(new Intent(Intent.ACTION_VIEW, Uri.parse(uri))));
				} else {
					Utils.toast("无法获取当前位置，请稍后重试！");
				}
			}
		});
		// These rules also keep toFlag and navigation away from an activity with no meet point,
		// since they read getMeetPoint() without checking it.
		boolean driver = act.isDriver(PreferencesUtils.get("account"));
		boolean flag = act.getMeetPoint() != null;
		Utils.$(this, R.id.edit).setVisibility(driver ? View.VISIBLE : View.GONE);
		Utils.$(this, R.id.reset_flag).setVisibility(driver && flag ? View.VISIBLE : View.GONE);
		Utils.$(this, R.id.flag).setVisibility(flag ? View.VISIBLE : View.GONE);
		Utils.$(this, R.id.fnavigation).setVisibility(flag ? View.VISIBLE : View.GONE);
	}

	/** 地图移到集合点, resetFlagId 非 0 时重设该活动的集合点 */
	private void toFlag(long resetFlagId) {
		// Closing this screen returns the user to the screen beneath it on the task.
		Utils.context.moveTarget(act.getMeetPoint().getPoint(), resetFlagId);
		finish();
	}
}
