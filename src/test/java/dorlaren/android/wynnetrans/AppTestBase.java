/*
 * Base for the app tests: before each test it writes sample rows for two charters to a fresh data
 * file and starts the fleet server replacement with the app's own key, pointing AssetData at it
 * through the server system property. After each test it stops the activities started through
 * Phone, then the server, and resets Play Services availability. Subclasses may rewrite the data
 * file or restart the server with another key or port mid-test. The helpers enter a charter, press
 * dialog buttons and wait on conditions with a ten-second limit.
 */
package dorlaren.android.wynnetrans;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dorlaren.android.wynnetrans.data.AssetData;
import fleetserver.FleetServer;
import host.Phone;

/** Runs the app under Robolectric against the fleet server replacement on a free port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Blue Line has two vehicles, so its map shows six markers, three per vehicle; the second
     * row's empty last field is its missing driver.
     */
    static final String BLUE = "Blue Line,101,Coach 1,35.2271,-80.8431,90,42.5,Ann Lee\n"
            + "Blue Line,102,Coach 2,35.2090,-80.8600,200,0,\n";
    static final String HARBOR = "Harbor Tours,201,Shuttle A,35.0527,-80.9501,45,30,Mia Chen\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected Context app;
    protected Path data;
    protected FleetServer server;

    @Before
    public void startServer() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // A new file in a per-test temporary folder, so no test sees rows another test wrote.
        data = tmp.newFile("fleet.csv").toPath();
        write(BLUE + HARBOR);
        // Port 0 here; the port actually used is read back from the server.
        startServer(app.getString(R.string.app_key), 0);
    }

    @After
    public void stopAll() {
        // Activities are stopped first, which ends their refresh timers before the server goes
        // away.
        Phone.close();
        server.stop();
        // Some tests make Play Services unavailable; without this reset that static setting would
        // carry into the next test.
        GooglePlayServicesUtil.setAvailability(ConnectionResult.SUCCESS, true);
    }

    protected void startServer(String key, int port) throws IOException {
        server = new FleetServer(port, key, data);
        // AssetData reads this property on every request, so a server restarted here is used by
        // the app's next fetch.
        System.setProperty(AssetData.SERVER_PROPERTY, "http://127.0.0.1:" + server.getPort());
    }

    protected void write(String rows) throws IOException {
        // Replaces the whole file; tests rewrite it before a refresh to change what the server
        // answers.
        Files.write(data, rows.getBytes("UTF-8"));
    }

    protected SharedPreferences prefs() {
        // The same preferences file the app reads its stored charter and camera from.
        return app.getSharedPreferences(app.getString(R.string.prefs_name), Context.MODE_PRIVATE);
    }

    /** Opens the charter screen the app asked for, enters the name and waits for the answer. */
    protected Activity enter(Activity main, String charter) {
        Activity entry = Phone.open(main);
        // Fails the test if the loading indicator was not cleared within ten seconds.
        assertTrue("timed out", Phone.enterCharter(entry, charter));
        return entry;
    }

    /** Presses a button of the open dialog: the failure dialogs' Cancel or OK is BUTTON_POSITIVE. */
    protected static void press(int button) {
        ((AlertDialog) Phone.openDialog()).getButton(button).performClick();
        Phone.idle();
    }

    protected static void waitFor(BooleanSupplier condition) {
        assertTrue("timed out", Phone.waitUntil(condition, 10000));
    }
}
