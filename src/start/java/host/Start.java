// The README's start command: runs the fleet server replacement with the sample data and the
// app's key, then starts the app under Robolectric from its launcher activity. On a first run it
// types the charter given as -Dcharter into the charter field, presses OK, hands the result back
// to OnTimeActivity, waits for the vehicles and prints what the screen shows.
// -Dserver=off leaves the fleet server stopped; -Dport and -Ddata choose its port and data file.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dorlaren.android.wynnetrans.R;
import dorlaren.android.wynnetrans.data.AssetData;
import fleetserver.FleetServer;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        String charter = System.getProperty("charter");
        // The default matches the port of AssetData.DEFAULT_SERVER.
        int port = Integer.getInteger("port", 8765);
        FleetServer server = null;
        if (!"off".equals(System.getProperty("server"))) {
            server = new FleetServer(port, RuntimeEnvironment.getApplication().getString(R.string.app_key),
                    Paths.get(System.getProperty("data", "stubs/fleet/fleet-data.csv")));
        }
        // Set even with the server off, so the app asks at this port and finds it unreachable.
        System.setProperty(AssetData.SERVER_PROPERTY, "http://127.0.0.1:" + port);
        try {
            Activity main = Phone.launch();
            Activity entry = Phone.open(main);
            // No entry screen means a charter was already stored and the app went straight to the
            // map.
            Activity screen = entry != null ? entry : main;
            if (entry != null && charter != null) {
                Phone.enterCharter(entry, charter);
                // Only a successful answer finishes the entry screen; otherwise its failure text
                // or dialog is what gets printed.
                if (entry.isFinishing()) {
                    Phone.returnResult(main, entry);
                    // Any outcome ends the wait: a dialog, the app closing, vehicles on the map or
                    // another screen started. After 10 seconds whatever shows is printed.
                    Phone.waitUntil(() -> Phone.openDialog() != null || main.isFinishing()
                            || !Phone.map(main).getMarkers().isEmpty()
                            || shadowOf(main).peekNextStartedActivity() != null, 10000);
                    screen = main;
                }
            }
            System.out.println("\n" + Phone.describe(screen));
        } finally {
            // Activities stop before the server does.
            Phone.close();
            if (server != null) {
                server.stop();
            }
        }
    }
}
