// The start: runs the app in its host, Robolectric, with Phone playing the rest of the phone's part.
// It launches the manifest's launcher activity, prints each screen and toast as it comes, runs for
// -Dstart.seconds (10 by default) and saves the last screen as target/screen.png.
package device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(Phone.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Phone phone = new Phone(System.out);
		phone.launch();
		phone.run(1000 * Long.parseLong(System.getProperty("start.seconds", "10")));
		phone.screenshot("target/screen.png");
		System.out.println("screenshot: target/screen.png");
	}
}
