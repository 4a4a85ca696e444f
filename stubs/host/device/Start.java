package device;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the app on the stand-in Device in a 480x800 portrait screen and plays the lines typed
 * on standard input as the user's touches and keys (see Device.command); the end of the input
 * quits. With -Dtridchess.debug=true the app runs as a debug build.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.Surface.class, Device.Font.class})
public class Start {
    public static void main(String[] args) {
        for (Failure f : JUnitCore.runClasses(Start.class).getFailures())
            System.out.println(f.getTrace());
        System.exit(0);
    }

    @Test
    public void run() throws Exception {
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; )
                    lines.add(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add("quit");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        // -Dtridchess.debug=true runs the app as a debug build
        if (Boolean.getBoolean("tridchess.debug"))
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                    RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Device device = new Device(480, 800);
        for (String line = ""; device.command(line); ) {
            while ((line = lines.poll()) == null)
                device.run(20);
            System.out.println("> " + line);
        }
    }
}
