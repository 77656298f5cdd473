/*
 * Shows the details of one friend, looked up by the "account" intent extra in the activities held
 * by LdbApp. It displays the name, the position accuracy and provider, the distance from the
 * user's own position, and the last update time. It also wires call, SMS, show-on-map and
 * navigation buttons. If no member matches, it shows a toast and closes. If the member has no
 * point, only a no-position note is shown and the buttons get no listeners.
 */
package com.braroria.ldb;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.braroria.ldb.view.MarsPoint;
import com.braroria.ldb.view.overlay.MemberOverlay;
import com.braroria.utils.android.Activity;
import com.braroria.utils.android.MapUtils;
import com.braroria.utils.android.Utils;

import java.text.SimpleDateFormat;

public class FriendActivity extends Activity {

	private LocationManager locationManager;
	private MemberOverlay friend;

	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.friend);
		String account = getIntent().getStringExtra("account");

		// Refreshes the static application reference that the Utils helpers and getFriend below
		// read through.
		Utils.context = (LdbApp) getApplication();
		// getFriend scans activities in ascending id order and returns the first member with this
		// account, or null when none has it.
		friend = Utils.context.getFriend(account);

		if (friend == null) {
			toast(R.string.no_position);
			finish();
		} else {

			String name;
			// An empty display name falls back to the account string.
			if (Utils.empty(friend.getName())) {
				name = friend.getAccount();
			} else {
				name = friend.getName();
			}
			Utils.$t(this, R.id.name).setText(name);

			if (friend.getPoint() == null) {
				Utils.$t(this, R.id.accuracy).setText(R.string.no_position);
				Utils.gone(Utils.$t(this, R.id.lastTime));
			} else {

				// Any provider string other than "gps" is labelled as network.
				String provider = Utils.str(friend.getPoint().getProvider().equals(
						"gps") ? R.string.location_gps
						: R.string.location_network);
				String accuracy = Utils.str(R.string.location_accuracy, friend
						.getPoint().getAccuracy(), provider);

				MarsPoint me = Utils.context.myPosition();
				if (me != null) {
					// distanceBetween puts the distance in metres at index 0, and bearings in the
					// rest when the array is long enough. The cast to int truncates, so 152.7 m
					// shows as 152.
					float[] distance = new float[3];
					// Both ends use the unfixed latitude and longitude, so the two points are
					// measured in the same coordinate form.
					Location.distanceBetween(me.getUnfixedLat(), me
							.getUnfixedLng(), friend.getPoint()
							.getUnfixedLat(), friend.getPoint().getUnfixedLng(),
							distance);
					// The distance is appended only when the user's own position is known.
					accuracy += Utils.str(R.string.location_distance, (int) distance[0]);
				}
				Utils.$t(this, R.id.accuracy).setText(accuracy);

				Utils.$t(this, R.id.lastTime).setText(
						Utils.str(R.string.last_time, time(friend.getPoint()
								.getLastTime())));

				// The button listeners are attached only in this branch, where the friend has a
				// point.
				Utils.$(this, R.id.call).setOnClickListener(
						new View.OnClickListener() {

							public void onClick(View v) {
								Utils.confirm(FriendActivity.this, Utils.str(
										R.string.confrim_call_member, friend
												.name()),
										new DialogInterface.OnClickListener() {

											public void onClick(
													DialogInterface dialog,
													int which) {
												// The call starts only after the user accepts the
												// confirmation dialog.
												Utils.toCall(FriendActivity.this, friend
														.getAccount());
											}
										});
							}
						});

				Utils.$(this, R.id.sms).setOnClickListener(
						new View.OnClickListener() {

							public void onClick(View v) {
								Utils.toSms(FriendActivity.this, friend
										.getAccount());
							}
						});

				Utils.$(this, R.id.position).setOnClickListener(
						new View.OnClickListener() {

							public void onClick(View v) {
								// Stores the point as LdbApp's one-shot move target with reset
								// flag id 0. Whichever screen next calls moveTarget() receives it
								// once, and then the field is cleared.
								Utils.context.moveTarget(friend.getPoint(), 0);
								finish();
							}
						});

				Utils.$(this, R.id.navigation).setOnClickListener(
						new View.OnClickListener() {

							public void onClick(View v) {
								Location location = MapUtils
										.getUnfixedLocation(locationManager,
												FriendActivity.this);

								// Without a current location, no intent is started and a toast
								// asks the user to retry.
								if (location != null) {
									GeoPoint target = friend.getGeoPoint();
									String uri = MapUtils
											.generateNavigationUri(location,
													target);
									Intent intent = new Intent(
											Intent.ACTION_VIEW, Uri.parse(uri));
									intent = MapUtils.forceGmap(intent);
									startActivity(intent);
								} else {
									Utils.toast("无法获取当前位置，请稍后重试！");
								}
							}
						});

			}
		}

	}

	/**
	 * Formats epoch milliseconds as month, day, hour and minute in the device's default time zone.
	 */
	public String time(long date) {
		SimpleDateFormat ymdFormatter = new SimpleDateFormat("MM月dd日 HH:mm");
		return ymdFormatter.format(date);
	}
}
