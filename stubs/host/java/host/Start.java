/*
 * The program's start on its host: a device (Robolectric) with the replacement server, where the
 * user taps the app's icon, allows the permissions it asks for, and sees where start-up leads
 * (the signing-key check, which refuses the copy built here). Prints that screen. Run it with the
 * README's start command.
 */
package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Device device = new Device();
        try {
            device.launch();
            System.out.println(device.screen());
        } finally {
            device.shutdown();
        }
    }
}
