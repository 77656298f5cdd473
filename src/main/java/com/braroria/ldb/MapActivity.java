/*
 * Runs the app's main map screen. It draws online members, meeting-point flags and the user's own
 * marker as map overlays, and switches between the map and the people and activity list tabs. It
 * also lets a driver place a flag at the map center. Incoming events arrive as
 * "LDB_TO_ACTIVITY_MESSAGE" broadcasts and refresh overlays, lists and the mail button; outgoing
 * actions are sent as "MESSAGE" broadcasts carrying an event id. The handlers share flagActId, the
 * lazily built own-position overlay and the invite state. The receiver and orientation listener
 * live only between onResume and onPause, and a new-version event can download an APK that is
 * installed only after a signature check.
 */
package com.braroria.ldb;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.braroria.ldb.bean.Activity;
import com.braroria.ldb.bean.Settings;
import com.braroria.ldb.view.MapView;
import com.braroria.ldb.view.MarsPoint;
import com.braroria.ldb.view.listitem.ActivitiesAdapter;
import com.braroria.ldb.view.listitem.MembersAdapter;
import com.braroria.ldb.view.overlay.FlagOverlay;
import com.braroria.ldb.view.overlay.MeOverlay;
import com.braroria.ldb.view.overlay.MemberOverlay;
import com.braroria.ldb.view.overlay.PositionOverlay;
import com.braroria.utils.android.JsonUtils;
import com.braroria.utils.android.MapUtils;
import com.braroria.utils.android.PreferencesUtils;
import com.braroria.utils.android.Utils;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the Google Maps library activity, so the layout's map view works; isRouteDisplayed must
 * be overridden and reports no route.
 */
public class MapActivity extends com.google.android.maps.MapActivity {

	private MapView mapView;

	private String account;

	private AlertDialog settingsDialog;

	private LdbApp app;

	private Settings settings;

	private AlertDialog flagDialog;

	/**
	 * Id of the activity whose flag is being placed; the overlays skip that activity's meeting
	 * point, and endFlag resets it to 0.
	 */
	private long flagActId;

	/**
	 * Activity id of the last flag this screen broadcast, so only the FLAG event that echoes it
	 * back shows the success toast.
	 */
	private long sentFlagActId;

	private SensorManager sensorManager;

	/**
	 * Holds the map view's own overlay list, which setOverlay clears and refills in place.
	 */
	private List<Overlay> overlays;

	/**
	 * Built once, when a position is first known; it is both the own-position marker and the
	 * orientation sensor listener.
	 */
	private MeOverlay me;

	/**
	 * Created with the activity on the UI thread, so runnables posted from the download thread run
	 * on that thread.
	 */
	private Handler handler = new Handler();

	private ProgressDialog pBar;

	/**
	 * Activity whose invite the invite dialog is currently answering; handleInviteRequest uses its
	 * id.
	 */
	private Activity inviteActivity;

	/**
	 * Built once by inviteLetter and reused; each later showing only replaces its message.
	 */
	private AlertDialog inviteDialog;

	private BroadcastReceiver receiver = new ActivityReceiver() {

		public int id() {
			return Event.INVITE_MEMBER.id();
		}

		// Accepts INVITE_MEMBER (the id() value) and eleven more event ids; any other id reaching
		// this receiver is not handled here.
		public boolean isMyId(int id) {
			return id == id() || id == Event.REMOVE_MEMBER.id() || id == Event.AGREE_INVITE.id() || id == Event.END_ACT.id()
					|| id == Event.ACT_EDIT.id() || id == Event.UPDATE_ACT.id() || id == Event.POSITION.id()
					|| id == Event.ADD_MEMBER.id() || id == Event.FLAG.id() || id == Event.SHOW_FRIEND.id()
					|| id == Event.SHOW_FLAG.id() || id == Event.NEW_VERSION.id();
		}

		// One event can trigger several independent reactions below, so the checks are separate
		// ifs rather than else-ifs, apart from NEW_VERSION.
		public void execute(JSONObject json) throws JSONException {
			int id = JsonUtils.geti(json, "id");
			if (id == Event.NEW_VERSION.id()) {
				// The download starts only after the user confirms; pBar is built here because
				// downFile shows it at once.
				Utils.confirm(MapActivity.this, R.string.new_version, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						pBar = new ProgressDialog(MapActivity.this);
						pBar.setTitle("正在下载");
						pBar.setMessage("请稍候...");
						pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						downFile("http://downloads.example/app.apk");
					}
				});
			} else {
				if (id == Event.ADD_MEMBER.id() || id == Event.REMOVE_MEMBER.id() || id == Event.END_ACT.id()
						|| id == Event.AGREE_INVITE.id() || id == Event.POSITION.id() || id == Event.FLAG.id()
						|| id == Event.SHOW_FRIEND.id()) {
					// Membership, position and flag changes all change what should be drawn, so
					// the overlay list is rebuilt from the current activities.
					setOverlay();
					// Re-centers on the current center, refreshing the map without moving the
					// view.
					mapView.getController().setCenter(mapView.getMapCenter());

				}
				// Invites and removals change the pending mail, so the mail button's visibility is
				// recomputed.
				if (id == id() || id == Event.REMOVE_MEMBER.id()) {
					mail();
				}
				// Every accepted event refreshes the activity list, but only while that tab is
				// showing.
				if (Utils.$(MapActivity.this, R.id.layout_activity).getVisibility() == View.VISIBLE) {
					setActivities();
				}
				// A FLAG event for another activity gives no toast; the act_id must equal the id
				// this screen last sent.
				if (id == Event.FLAG.id() && sentFlagActId == JsonUtils.getl(json, "act_id")) {
					Utils.toast(R.string.msg_flag_ok);
				}

				// Moves to the app's pending target first, which may set flagActId, then rebuilds
				// overlays so that activity's meeting point is left out.
				if (id == Event.SHOW_FLAG.id()) {
					move2target();
					setOverlay();
				}
			}

		}
	};

	/**
	 * Needs pBar to be built already. Runs a GET on a new thread and streams the body in 1 KB
	 * chunks to ldb.apk in external storage, then posts down or downFailed to the UI thread.
	 */
	void downFile(final String url) {
		pBar.show();
		new Thread() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				try {
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
					if (is != null) {

						File file = new File(Environment.getExternalStorageDirectory(), "ldb.apk");

						fileOutputStream = new FileOutputStream(file);
						try {
							byte[] buf = new byte[1024];
							int ch = -1;
							while ((ch = is.read(buf)) != -1) {
								fileOutputStream.write(buf, 0, ch);
								Log.e("url", "6");
							}
							fileOutputStream.flush();
						} finally {
							is.close();
							fileOutputStream.close();
						}
					}
					down();

				} catch (ClientProtocolException e) {
					e.printStackTrace();
					downFailed();
				} catch (IOException e) {
					e.printStackTrace();
					downFailed();
				}

			}
		}.start();
	}

	/**
	 * UI work such as closing the progress dialog and starting the installer is posted through the
	 * handler, because this is called from the download thread.
	 */
	void down() {
		handler.post(new Runnable() {
			public void run() {
				pBar.cancel();
				update();
			}
		});
	}

	/**
	 * Closes the spinner and shows the I/O error toast on the UI thread.
	 */
	void downFailed() {
		handler.post(new Runnable() {
			public void run() {
				pBar.cancel();
				Utils.toast(R.string.msg_error_code_io);
			}
		});
	}

	/**
	 * Passes the downloaded file to the system package installer only if it matches this app;
	 * otherwise the file is deleted and nothing is shown.
	 */
	void update() {
		File apk = new File(Environment.getExternalStorageDirectory(), "ldb.apk");
		if (!signedLikeThisApp(apk)) {
			Log.e("ldb", "downloaded package does not match the installed application");
			apk.delete();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * True only when the archive parses, carries at least one signature, has this app's package
	 * name and has a signature array equal to the installed one. Arrays.equals requires the same
	 * count and order; a lookup failure gives false.
	 */
	private boolean signedLikeThisApp(File apk) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return getPackageName().equals(archive.packageName) && Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Order matters: settings must be read before location and orientation setup, and the map view
	 * before the popups are attached. The sensor manager is fetched here, before onResume's
	 * setOverlay needs it in createMe.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		account = PreferencesUtils.get("account");
		setContentView(R.layout.map);
		app = (LdbApp) getApplication();
		settings = app.settings;
		if (settings.isNetworkLocation()) {
			LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
			// Removing the app's shared listener first keeps it from being registered twice when
			// the screen is recreated. Updates come at most every 5000 ms or 5 m of movement.
			locationManager.removeUpdates(app.getNetworkLocationListener());
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 5, app.getNetworkLocationListener());
		}
		// With the gravity setting off, the screen orientation no longer follows the sensor.
		if (!settings.isOpenGravify()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}
		mapView = (MapView) findViewById(R.id.map);
		mapView.setBuiltInZoomControls(true);
		mapView.displayZoomControls(true);
		mapView.setSatellite(settings.isShowSatellite());
		setMapLayoutBtn();
		MapController controller = mapView.getController();
		// Two popups share the pop_view layout and are anchored bottom-center, lifted 10 dip and
		// 20 dip respectively. They stay hidden until an overlay is tapped, and their ids let
		// overlays and other handlers find them inside the map view.
		View popView = View.inflate(this, R.layout.pop_view, null);
		com.google.android.maps.MapView.LayoutParams params = new com.google.android.maps.MapView.LayoutParams(
		        ViewGroup.LayoutParams.WRAP_CONTENT,
		        ViewGroup.LayoutParams.WRAP_CONTENT,
		        null, 0, -dip2px(10), com.google.android.maps.MapView.LayoutParams.BOTTOM_CENTER);
		mapView.addView(popView, params);
		popView.setVisibility(View.GONE);
		popView.setId(R.id.popup);

		View popFlag = View.inflate(this, R.layout.pop_view, null);
		com.google.android.maps.MapView.LayoutParams flagParams = new com.google.android.maps.MapView.LayoutParams(
		        ViewGroup.LayoutParams.WRAP_CONTENT,
		        ViewGroup.LayoutParams.WRAP_CONTENT,
		        null, 0, -dip2px(20), com.google.android.maps.MapView.LayoutParams.BOTTOM_CENTER);
		mapView.addView(popFlag, flagParams);
		popFlag.setVisibility(View.GONE);
		popFlag.setId(R.id.popup_flag);
		// The GPS prompt appears only when GPS is off and the app reports it has not shown the
		// prompt yet.
		if (!Utils.isOpenGps() && !app.showedGpsDialog()) {
			openGps();
		}
		GeoPoint center = center();
		if (center != null) {
			controller.setCenter(center);
			// Zoom level 3 or lower is treated as not yet zoomed in, so for example level 1 jumps
			// to 15 while level 10 is kept. With no center at all the map only zooms to 12.
			if (mapView.getZoomLevel() <= 3) {
				controller.setZoom(15);
			}
		} else {
			controller.setZoom(12);
		}
		setPeoples();
		registEvent();
		sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
		mail();
	}

	/**
	 * Rounds to the nearest pixel: 10 dip at density 0.75 gives 7.5 + 0.5 = 8.0, so 8 px.
	 */
	public int dip2px(float dipValue) {
		final float scale = this.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * Inverse of dip2px with the same rounding: 15 px at density 1.5 gives 10.5, so 10 dip.
	 */
	public int px2dip(float pxValue) {
		final float scale = this.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	public void openGps() {

		// Confirming opens the system location source settings in a new task.
		Utils.confirm(this, R.string.msg_to_open_gps, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				intent.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

	}

	/**
	 * Rebuilds the map's overlay list in place. Online members and meeting points come first, and
	 * the own marker is added last so it is drawn over them.
	 */
	public void setOverlay() {
		overlays = mapView.getOverlays();
		overlays.clear();
		overlays.addAll(overlays());
		MarsPoint mePoint = app.myPosition();
		// createMe builds the marker only once and only for a non-null position, so me stays null
		// until a position is known.
		createMe(mePoint);
		if (me != null) {
			me.setPoint(mePoint);
			overlays.add(me);
		}
	}

	/**
	 * Registers the marker for orientation updates at the fastest rate; onResume and onPause later
	 * re-register and remove it. Its change event re-centers on the current center to refresh the
	 * view, and any exception is logged instead of escaping the sensor callback.
	 */
	private MeOverlay createMe(MarsPoint mePoint) {
		if (me == null && mePoint != null) {
			me = new MeOverlay(app.isDriver(), mePoint);
			sensorManager.registerListener(me, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_FASTEST);
			me.setChangedEvent(new Runnable() {

				@Override
				public void run() {
					try {
						mapView.getController().setCenter(mapView.getMapCenter());
					} catch (Exception e) {
						Log.e("ldb", "sensor change event :" + e.getMessage());
					}
				}
			});
		}
		return me;
	}

	/**
	 * Merges the member maps of all activities by key, so a member present in several activities
	 * appears once, with the overlay from the last activity iterated. The user's own entry is then
	 * removed.
	 */
	public Set<MemberOverlay> allMembers() {
		Set<MemberOverlay> peoples = new HashSet<MemberOverlay>(0);
		Map<String, MemberOverlay> allMembersMap = new HashMap<String, MemberOverlay>(0);
		Collection<Activity> activities = Utils.context.activities().values();
		for (Activity act : activities) {
			Map<String, MemberOverlay> members = act.getMembers();
			allMembersMap.putAll(members);
		}
		peoples.addAll(allMembersMap.values());
		Iterator<MemberOverlay> iterator = peoples.iterator();
		while (iterator.hasNext()) {
			MemberOverlay mo = iterator.next();
			if (mo.getAccount().equals(account)) {
				// The loop breaks right after removing, because continuing to iterate a HashSet
				// after a direct remove would throw ConcurrentModificationException.
				peoples.remove(mo);
				break;
			}
		}
		return peoples;
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its data, so the text filter can
	 * always assume an adapter exists.
	 */
	private void setPeoples() {
		ListView lv = (ListView) findViewById(R.id.peoplelist);
		MembersAdapter adapter = (MembersAdapter) lv.getAdapter();
		if (adapter == null) {
			lv.setAdapter(new MembersAdapter(this, allMembers()));
		} else {
			adapter.setPeoples(allMembers());
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The click listener is attached only together with the first adapter; later calls just
	 * replace the data.
	 */
	private void setActivities() {
		ListView lv = Utils.$(this, R.id.list_activity);
		ActivitiesAdapter adapter = (ActivitiesAdapter) lv.getAdapter();
		if (adapter == null) {
			lv.setAdapter(new ActivitiesAdapter(this, Utils.context.activities().values()));
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					ActivitiesAdapter adapter = (ActivitiesAdapter) parent.getAdapter();
					Activity act = (Activity) adapter.getItem(position);
					// Drivers open the edit screen by reusing this screen's intent with an added
					// id extra; other members open the read-only info screen in a new task.
					if (act.isDriver(account)) {
						Intent intent = getIntent().putExtra("id", act.getId()).setClass(MapActivity.this, ActEditActivity.class);
						startActivity(intent);
					} else {

						Intent intent = new Intent();
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setClass(Utils.context, ActInfoActivity.class);
						intent.putExtra("id", act.getId());
						startActivity(intent);
					}
				}
			});
		} else {
			adapter.setActivities(Utils.context.activities().values());
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * The LinkedHashSet keeps insertion order for drawing and drops an overlay that would be added
	 * twice. Only online members are included, and the meeting point of the activity in flagActId
	 * is left out while its flag is being placed.
	 */
	private Set<Overlay> overlays() {
		Set<Overlay> overlays = new LinkedHashSet<Overlay>(0);
		Collection<Activity> activities = Utils.context.activities().values();
		for (Activity act : activities) {
			Map<String, MemberOverlay> members = act.getMembers();
			for (MemberOverlay mo : members.values()) {
				if (mo.isOnline()) {
					overlays.add(mo);
				}
			}
			if (act.getMeetPoint() != null && act.getId() != flagActId) {
				overlays.add(act.getMeetPoint());
			}
		}
		return overlays;
	}

	/**
	 * Tries the app's own position first, then the last location from MapUtils, then the
	 * activities, and returns null if none of them gives a point.
	 */
	private GeoPoint center() {
		GeoPoint center = app.myPosition();
		if (center == null) {
			Location location = MapUtils.location();
			if (location != null) {
				center = MapUtils.location2GeoPoint(location);
			} else {
				Collection<Activity> activities = Utils.context.activities().values();
				// Each activity overwrites the result, so the last activity iterated wins. Within
				// one activity, a driver point takes precedence over the meeting point because
				// continue skips the meeting point.
				for (Activity act : activities) {
					if (act.getDriverPoint() != null) {
						center = act.getDriverPoint().getPoint();
						continue;
					}
					if (act.getMeetPoint() != null) {
						center = act.getMeetPoint().getPoint();
					}
				}
			}
		}

		return center;
	}

	private void registEvent() {
		findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.to(MapActivity.this, SearchActivity.class);
			}
		});
		findViewById(R.id.btn_suqqestion).setOnClickListener(

				new View.OnClickListener() {

					public void onClick(View v) {
						Utils.to(MapActivity.this, SuqqestionActivity.class);
					}
				});
		findViewById(R.id.btn_myposition).setOnClickListener(

				new View.OnClickListener() {

					public void onClick(View v) {
						// Without a position, the toast distinguishes GPS being off from GPS being
						// on with no fix yet.
						MarsPoint myPoint = app.myPosition();
						if (myPoint == null) {
							Utils.toast(Utils.isOpenGps() ? R.string.msg_cant_got_position : R.string.msg_error_gps_not_open);
						} else {
							if (me != null) {
								me.tapped(mapView.findViewById(R.id.popup), mapView);
							}
							// In satellite mode the point's unfixed coordinates are used for
							// centering, as in toCenter and move2target.
							mapView.getController().setCenter(mapView.isSatellite() ? new GeoPoint(MapUtils.toGeoPoint(myPoint.getUnfixedLat()), MapUtils.toGeoPoint(myPoint.getUnfixedLng())) : myPoint);

						}
					}
				});
		findViewById(R.id.menu_flag).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						changeTab(R.id.map);
						// Example: a non-driver with exactly one flagged activity sees that flag.
						// A driver of one activity with no flags starts placing a flag for it. A
						// driver of two activities gets the selection dialog.
						if (app.activities().size() <= 0) {
							Utils.toast(R.string.msg_no_activity);
						} else {
							List<Activity> myDriveActs = app.myDriveActs();
							List<Activity> flagActs = app.getFlagActs();
							boolean imDriver = myDriveActs.size() > 0;
							if (!imDriver && flagActs.size() < 1) {
								Utils.toast(R.string.msg_no_flag);
							} else if (!imDriver && flagActs.size() == 1) {
								showFlag(flagActs.get(0));
							} else if (imDriver && flagActs.size() == 1 && myDriveActs.size() == 1 && flagActs.get(0).isDriver(account)) {
								showFlag(flagActs.get(0));
							} else if (imDriver && flagActs.size() < 1 && myDriveActs.size() == 1) {
								flagActId = myDriveActs.get(0).getId();
								setFlag();
							} else if (flagActs.size() >= 1 || myDriveActs.size() >= 1) {
								// built anew, so it lists the activities as they are now
								flagDialog = createFlagDialog();
								flagDialog.show();
							}

						}
					}
				});
		findViewById(R.id.menu_map).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				changeTab(R.id.map);
			}
		});
		findViewById(R.id.menu_find_people).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				setPeoples();
				changeTab(R.id.layout_findmembers);
			}
		});
		findViewById(R.id.menu_activities).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				setActivities();
				changeTab(R.id.layout_activity);

			}
		});
		findViewById(R.id.menu_settings).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (settingsDialog == null) {
					settingsDialog = createSettingsDialog();
				}
				settingsDialog.show();
			}
		});
		Utils.$t(this, R.id.edittext_people).addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// An empty query restores the full list. Otherwise members whose account and name
				// both fail Utils.indexof are dropped, and an empty result is replaced by a single
				// placeholder entry showing the no-people message.
				if (Utils.empty(s.toString())) {
					setPeoples();
				} else {
					String query = s.toString();
					Set<MemberOverlay> peoples = allMembers();
					Set<MemberOverlay> toRemove = new HashSet<MemberOverlay>(0);
					for (MemberOverlay m : peoples) {
						if (!Utils.indexof(m.getAccount(), query) && !Utils.indexof(m.getName(), query)) {
							toRemove.add(m);
						}
					}
					peoples.removeAll(toRemove);
					if (peoples.size() == 0) {
						peoples.add(new MemberOverlay(Utils.str(R.string.msg_cant_got_people), null, false));
					}
					ListView lv = (ListView) findViewById(R.id.peoplelist);
					MembersAdapter adapter = (MembersAdapter) lv.getAdapter();
					adapter.setPeoples(peoples);
					adapter.notifyDataSetChanged();
				}

			}
		});

		Utils.$(this, R.id.btn_newactivity).setOnClickListener(

				new View.OnClickListener() {

					public void onClick(View v) {
						Utils.to(MapActivity.this, ActEditActivity.class);
					}
				});
		Utils.$(this, R.id.btn_mail).setOnClickListener(

				new View.OnClickListener() {

					public void onClick(View v) {
						showInviteLetter();

					}
				});

		Utils.$(this, R.id.btn_flag_cancel).setOnClickListener(

				new View.OnClickListener() {

					// Cancelling ends placement and rebuilds overlays, so the meeting point hidden
					// through flagActId appears again.
					public void onClick(View v) {
						endFlag();
						setOverlay();

					}
				});

		Utils.$(this, R.id.btn_flagset).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						GeoPoint point = mapView.getMapCenter();
						Projection projection = mapView.getProjection();
						// The 12 is in raw screen pixels, not dip: the center is converted to
						// pixels, shifted down and converted back to a map point.
						Point pixel = projection.toPixels(point, null);
						// the flag marker sits slightly below the map center
						point = projection.fromPixels(pixel.x, pixel.y + 12);
						// Coordinates are sent as microdegree integers together with the current
						// map mode, under the keys as they stand.
						Intent intent = new Intent().setAction("MESSAGE").putExtra("act_id", flagActId).putExtra(
								"latitude", point.getLatitudeE6()).putExtra("longitude", point.getLongitudeE6())
								.putExtra("statellite", mapView.isSatellite())
								.putExtra("id", Event.FLAG.id());
						sendBroadcast(intent);
						// Recorded before endFlag resets flagActId, so the FLAG event that echoes
						// it back can be recognised.
						sentFlagActId = flagActId;
						endFlag();
					}
				});
		Utils.$(this, R.id.btn_flag_cancel).setOnClickListener(

				new View.OnClickListener() {

					public void onClick(View v) {
						endFlag();
						setOverlay();
					}
				});
		Utils.$(this, R.id.btn_map_layout).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The new mode is saved to settings as well as applied to the map. Both
						// popups are hidden and the button icon is swapped.
						boolean isSatellite = mapView.isSatellite();
						settings.setShowSatellite(!isSatellite);
						mapView.setSatellite(!isSatellite);
						Utils.gone(Utils.$(mapView, R.id.popup));
						Utils.gone(Utils.$(mapView, R.id.popup_flag));
						setMapLayoutBtn();
					}
				});
	}

	public void setMapLayoutBtn() {
		ImageButton btn = Utils.$(this, R.id.btn_map_layout);
		// The button shows the icon of the mode it switches to, not the current one.
		btn.setImageResource(mapView.isSatellite() ? R.drawable.m : R.drawable.statllite);
	}

	/**
	 * Needs a non-null meeting point; createFlagDialog only reaches this call for activities that
	 * have one.
	 */
	public void showFlag(Activity act) {
		FlagOverlay overlay = act.getMeetPoint();
		toCenter(overlay);
		overlay.tapped(Utils.$(mapView, R.id.popup_flag), mapView);

	}

	public void toCenter(PositionOverlay overlay) {
		MarsPoint point = overlay.getPoint();
		mapView.getController().setCenter(mapView.isSatellite() ? point.unfixedGeoPoint() : point);
	}

	/**
	 * Hides the placement panel and crosshair flag and clears flagActId, so every meeting point is
	 * drawn again on the next setOverlay.
	 */
	public void endFlag() {
		View view = Utils.$(this, R.id.layout_flagset);
		Utils.gone(view);
		view = Utils.$(this, R.id.flag);
		Utils.gone(view);
		flagActId = 0;
	}

	/**
	 * With no activity chosen, falls back to the first key of app.activities(). The flag popup is
	 * hidden so it does not cover the crosshair.
	 */
	public void setFlag() {
		View view = Utils.$(this, R.id.layout_flagset);
		Utils.visible(view);
		view = Utils.$(this, R.id.flag);
		Utils.visible(view);
		if (flagActId == 0) {
			flagActId = app.activities().firstKey();
		}
		Utils.gone(Utils.$(mapView, R.id.popup_flag));

	}

	/**
	 * Shows the first pending invite. With none left it only refreshes the mail button, which ends
	 * the chain started by handleInviteRequest.
	 */
	public void showInviteLetter() {
		long key = app.getMail().size() > 0 ? app.getMail().firstKey() : 0l;
		if (key == 0l) {
			mail();
		} else {
			inviteActivity = app.getMail().get(key);
			inviteLetter(inviteActivity.getInviteMessage());
		}
	}

	/**
	 * The invite is removed before the broadcast and the next showing, so the same invite is not
	 * shown again.
	 */
	private void handleInviteRequest(int event) {
		app.getMail().remove(inviteActivity.getId());
		Intent intent = new Intent().setAction("MESSAGE")
				.putExtra("act_id", inviteActivity.getId())
				.putExtra("id", event);
		sendBroadcast(intent);
		showInviteLetter();
	}

	public void inviteLetter(String message) {
		if (inviteDialog == null) {
			inviteDialog = Utils.easyDialog(this, null, R.drawable.mail)
					.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							handleInviteRequest(Event.AGREE_INVITE.id());
						}
					}).setNegativeButton(R.string.reject, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							handleInviteRequest(Event.REJECT_INVITE.id());
						}
					})
					.create();
		}
		inviteDialog.setMessage(message);
		inviteDialog.show();
	}

	private void hideAllTab() {
		Utils.invisible(Utils.$(this, R.id.layout_findmembers));
		Utils.invisible(Utils.$(this, R.id.layout_activity));
		Utils.invisible(Utils.$(this, R.id.layout_findmembers));
		Utils.invisible(mapView);

	}

	/**
	 * The map is shown when it is requested or when the requested tab is already visible, so
	 * pressing the button of an open list tab toggles back to the map. Opening a list ends flag
	 * placement and hides the map controls and mail button.
	 */
	public void changeTab(int id) {
		boolean showMap = id == R.id.map || Utils.$(this, id).getVisibility() == View.VISIBLE;

		hideAllTab();
		if (showMap) {
			Utils.visible(Utils.$(this, R.id.layout_search));
			Utils.visible(Utils.$(this, R.id.layout_myposition));
			Utils.visible(Utils.$(this, R.id.layout_map_layout));
			mail();
			Utils.visible(mapView);
		} else {

			endFlag();
			Utils.invisible(Utils.$(this, R.id.layout_search));
			Utils.invisible(Utils.$(this, R.id.layout_myposition));
			Utils.invisible(Utils.$(this, R.id.layout_map_layout));
			Utils.gone(Utils.$(this, R.id.btn_mail));
			setOverlay();
			Utils.visible(Utils.$(this, id));
		}

	}

	/**
	 * Search opens the people tab. Back first cancels flag placement, then returns from a list tab
	 * (which leaves the map INVISIBLE) to the map; any other key goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			changeTab(R.id.layout_findmembers);
			result = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && Utils.$(this, R.id.layout_flagset).getVisibility() == View.VISIBLE) {
			endFlag();
			setOverlay();
		} else if (keyCode == KeyEvent.KEYCODE_BACK && mapView.getVisibility() == View.INVISIBLE) {
			changeTab(mapView.getId());
		} else if (keyCode == KeyEvent.KEYCODE_BACK && mapView.getVisibility() != View.VISIBLE) {
			// back is swallowed while the map is gone
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return result;

	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * The receiver is registered before any refresh so events are not missed. move2target runs
	 * before setOverlay so a flagActId it sets is honored, and the version check runs off the UI
	 * thread.
	 */
	@Override
	protected void onResume() {
		registerReceiver(receiver, new IntentFilter("LDB_TO_ACTIVITY_MESSAGE"));
		super.onResume();
		if (me != null) {
			sensorManager.registerListener(me, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_FASTEST);
		}
		if (Utils.$(this, R.id.layout_activity).getVisibility() == View.VISIBLE) {
			setActivities();
		}
		move2target();
		setOverlay();
		MobclickAgent.onResume(this);

		if (app.existNewVersion()) {
			new Thread() {
				public void run() {
					Utils.lastVersion(MapActivity.this);
				}
			}.start();
		}
	}

	/**
	 * Acts only when the app holds a pending target: it switches to the map, centers on the target
	 * and starts flag placement if resetFlagId returns a positive id.
	 */
	public void move2target() {
		MarsPoint moveTarget = app.moveTarget();
		if (moveTarget != null) {
			changeTab(R.id.map);
			mapView.getController().setCenter(mapView.isSatellite() ? moveTarget.unfixedGeoPoint() : moveTarget);
			flagActId = app.resetFlagId();
			if (flagActId > 0) {
				setFlag();
			}

		}

	}

	/**
	 * Mirrors onResume: the receiver and the orientation listener are removed, so no events or
	 * sensor updates are handled while paused.
	 */
	@Override
	protected void onPause() {
		unregisterReceiver(receiver);
		if (me != null) {
			sensorManager.unregisterListener(me);
		}
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Lists activities the user drives or that already have a meeting point; names[i] lines up
	 * with flagActs[i]. A driven activity without a meeting point starts placement, and every
	 * other choice shows its existing flag.
	 */
	public AlertDialog createFlagDialog() {
		final List<Activity> flagActs = new ArrayList<Activity>(0);
		for (Activity act : app.activities().values()) {
			if (act.isDriver(account) || act.getMeetPoint() != null) {
				flagActs.add(act);
			}
		}
		String[] names = new String[flagActs.size()];
		int index = 0;
		for (Activity act : flagActs) {
			names[index++] = act.getName();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.flag_select)
				.setIcon(R.drawable.act)
				.setPositiveButton(R.string.close, Utils.cancelClickListener())
				.setItems(names, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Activity act = flagActs.get(which);
						if (act.isDriver(account) && act.getMeetPoint() == null) {
							flagActId = act.getId();
							setFlag();
						} else {
							showFlag(act);
						}
						dialog.cancel();
					}
				});
		return builder.create();
	}

	/**
	 * Built once and kept, so checkbox states persist between showings. The which indexes follow
	 * the names order: 0 gravity, 1 auto authorization, 2 network location.
	 */
	public AlertDialog createSettingsDialog() {
		String[] names = new String[] { Utils.str(R.string.open_gravify),
				Utils.str(R.string.auto_auth),
				Utils.str(R.string.network_location) };
		boolean[] defaultChecked = new boolean[] { settings.isOpenGravify(),
				settings.isAutoAuthorization(), settings.isNetworkLocation() };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.settings)
				.setIcon(R.drawable.settings)
				.setPositiveButton(R.string.close, Utils.cancelClickListener())
				.setMultiChoiceItems(names, defaultChecked,
						new DialogInterface.OnMultiChoiceClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								if (which == 0) {
									settings.setOpenGravify(isChecked);
									setRequestedOrientation(isChecked ? ActivityInfo.SCREEN_ORIENTATION_SENSOR
											: ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
								} else if (which == 1) {
									settings.setAutoAuthorization(isChecked);
									// Turning auto authorization on or off calls autoAgree, then
									// refreshes the mail button since pending invites may have
									// changed.
									app.autoAgree();
									mail();
								} else {
									settings.setNetworkLocation(isChecked);
									LocationManager locationManager = (LocationManager) MapActivity.this
											.getSystemService(Context.LOCATION_SERVICE);
									// Enabling network location requests updates with the same
									// 5000 ms and 5 m limits as onCreate and broadcasts
									// NETWORK_MODE; disabling only removes the listener.
									if (isChecked) {
										locationManager
												.requestLocationUpdates(
														LocationManager.NETWORK_PROVIDER,
														5000,
														5,
														app.getNetworkLocationListener());
										Intent intent = new Intent()
												.setAction("MESSAGE")
												.putExtra("id",
														Event.NETWORK_MODE
																.id());
										sendBroadcast(intent);
									} else {
										locationManager
												.removeUpdates(app
														.getNetworkLocationListener());
									}
								}
							}
						});
		return builder.create();
	}

	/**
	 * The mail button is visible exactly when invites are pending.
	 */
	public void mail() {
		if (app.getMail().size() > 0) {
			Utils.visible(Utils.$(this, R.id.btn_mail));
		} else {
			Utils.gone(Utils.$(this, R.id.btn_mail));
		}
	}

	/**
	 * Sign-out broadcasts SIGNOUT before opening the sign-in screen and finishing. Exit stops the
	 * background service, finishes and ends the process. The method returns false for every item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.set_help:
			Utils.to(this, HelpActivity.class);
			break;
		case R.id.set_checkout:
			Intent intent = new Intent().setAction("MESSAGE").putExtra("id", Event.SIGNOUT.id());
			sendBroadcast(intent);
			Utils.to(this, SigninActivity.class);
			finish();
			break;
		case R.id.set_suqqestion:
			Utils.to(this, SuqqestionActivity.class);
			break;
		case R.id.set_exit:
			stopService(new Intent(this, LdbService.class));
			finish();
			System.exit(0);
			break;
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
}
