// Stand-in for the phone's geocoding service, which Robolectric lacks for a lookup by place name:
// it finds the places that the tests or the start gave it whose name or street holds the words, and
// like many phones' geocoders answers null when it finds none.
package device;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class PhoneGeocoder {
	public static final List<Address> places = new ArrayList<Address>();
	/** the thread that asked last */
	public static Thread asker;

	@Implementation
	protected List<Address> getFromLocationName(String name, int maxResults) {
		asker = Thread.currentThread();
		List<Address> found = new ArrayList<Address>();
		for (Address a : places) {
			if (found.size() < maxResults && (contains(a.getFeatureName(), name) || contains(a.getThoroughfare(), name)))
				found.add(a);
		}
		return found.isEmpty() ? null : found;
	}

	private static boolean contains(String text, String words) {
		return text != null && text.contains(words);
	}
}
