// Stand-in for the phone that hosts the app under Robolectric: Robolectric records startService,
// stopService and startActivity but runs none of them, so this plays that part of the phone (one
// task of activities, services created once), keeps the main looper running, gives GPS fixes and
// serves the contacts, call log and SMS providers (PhoneProvider). Used by the start and the tests.
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class Phone {
	/**
	 * Runs a test or the start on this phone. Its Apache HTTP client is the httpclient library as a
	 * whole: android-all holds only a part of it, and a mix of the two can't open an HTTPS socket.
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> test) throws InitializationError {
			super(test);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http.").build();
		}
	}

	public final Application app = RuntimeEnvironment.getApplication();
	public final List<ActivityController<? extends Activity>> task = new ArrayList<ActivityController<? extends Activity>>();
	public final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();
	/** intents that go to other apps (call, SMS, maps, settings, installer) */
	public final List<Intent> outside = new ArrayList<Intent>();
	public PrintStream log;
	private int toasts;
	private Dialog dialog;

	public Phone(PrintStream log) {
		this.log = log;
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the phone's clock, not 1970
		PhoneProvider.register();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	public Activity launch() {
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		return top();
	}

	public Activity top() {
		return task.isEmpty() ? null : task.get(task.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T top(Class<T> type) {
		Activity top = top();
		return type.isInstance(top) ? (T) top : null;
	}

	/** runs the main looper and the phone's part for about this long */
	public void run(long millis) {
		until(() -> false, millis);
		step();
	}

	/** runs until the condition holds, for at most fifteen seconds */
	public boolean until(java.util.function.BooleanSupplier condition) {
		return until(condition, 15000);
	}

	private boolean until(java.util.function.BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			step();
			if (condition.getAsBoolean())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	public void step() {
		boolean busy = true;
		while (busy) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			busy = false;
			Intent intent;
			while ((intent = shadowOf(app).getNextStoppedService()) != null) {
				ServiceController<? extends Service> s = services.remove(cls(intent));
				if (s != null)
					s.destroy();
				busy = true;
			}
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				startService(intent);
				busy = true;
			}
			while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
				start(intent);
				busy = true;
			}
			for (int i = task.size() - 1; i >= 0; i--) {
				ActivityController<? extends Activity> c = task.get(i);
				if (c.get().isFinishing()) {
					boolean wasTop = i == task.size() - 1;
					task.remove(i);
					if (wasTop)
						c.pause().stop();
					c.destroy();
					for (Dialog d : ShadowDialog.getShownDialogs())
						if (owner(d) == c.get() && d.isShowing())
							d.dismiss(); // the window manager removes a leaked window
					if (wasTop && !task.isEmpty()) {
						task.get(task.size() - 1).restart().resume();
						print(top());
					}
					busy = true;
				}
			}
		}
		report();
	}

	private static Context owner(Dialog d) {
		Context c = d.getContext();
		while (c instanceof android.content.ContextWrapper && !(c instanceof Activity))
			c = ((android.content.ContextWrapper) c).getBaseContext();
		return c;
	}

	private Class<?> cls(Intent intent) {
		ComponentName c = intent.getComponent();
		if (c == null || !c.getPackageName().equals(app.getPackageName()))
			return null;
		try {
			return Class.forName(c.getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) {
		Class<? extends Service> cls = (Class<? extends Service>) cls(intent);
		ServiceController<? extends Service> s = services.get(cls);
		if (s == null) {
			s = Robolectric.buildService(cls, intent).create();
			services.put(cls, s);
		}
		s.withIntent(intent).startCommand(0, services.size());
	}

	@SuppressWarnings("unchecked")
	public void start(Intent intent) {
		Class<? extends Activity> cls = (Class<? extends Activity>) cls(intent);
		if (cls == null) {
			outside.add(intent);
			log.println("-> " + intent);
			return;
		}
		if (!task.isEmpty())
			task.get(task.size() - 1).pause();
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
		if (!task.isEmpty())
			task.get(task.size() - 1).stop();
		task.add(c);
		print(c.get());
	}

	/** gives a GPS or network fix to the listeners and as the last known location, 5 s after the last one */
	public void fix(String provider, double lat, double lng, float accuracy, long time) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(accuracy);
		l.setTime(time);
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	private void report() {
		if (toasts < ShadowToast.shownToastCount()) {
			toasts = ShadowToast.shownToastCount();
			log.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		Dialog latest = ShadowDialog.getLatestDialog();
		if (latest != null && latest != dialog && latest.isShowing()) {
			dialog = latest;
			log.println("dialog: " + texts(latest.getWindow().getDecorView(), new StringBuilder()));
		}
	}

	public void print(Activity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		log.println("== " + activity.getClass().getSimpleName() + ": " + texts(activity.getWindow().getDecorView(), new StringBuilder()));
	}

	private static StringBuilder texts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE)
			return out;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t.length() == 0)
				t = ((TextView) v).getHint();
			if (t != null && t.length() > 0)
				out.append(out.length() > 0 ? " | " : "").append(t);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
		}
		return out;
	}

	/** saves the top screen, with a dialog that shows over it, as a PNG */
	public void screenshot(String path) throws Exception {
		View screen = top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		screen.draw(canvas);
		if (dialog != null && dialog.isShowing()) {
			View d = dialog.getWindow().getDecorView();
			canvas.drawARGB(120, 0, 0, 0);
			canvas.translate((screen.getWidth() - d.getWidth()) / 2f, (screen.getHeight() - d.getHeight()) / 2f);
			d.draw(canvas);
		}
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
