/*
 * Tests of the map screen. Each test stores Blue Line and a camera in preferences before launch,
 * so the app goes straight to fetching vehicles, and waits until the map holds their markers. The
 * tests then check the markers' places, rotations and visibility, refresh after rewriting the data
 * file, change the charter, toggle map options through the menu, turn the phone, pause and resume,
 * and drive the failure dialogs. Rotations after a refresh are read once the glide animations have
 * run out, by advancing the main looper past their duration.
 */
package dorlaren.android.wynnetrans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Test;

import dorlaren.android.wynnetrans.shared.MapDisplayVehicle;
import host.Phone;

/** The map screen: vehicles, refresh, change of charter, map options, pause and resume, and failures. */
public class MapScreenTest extends AppTestBase {
    // OnTimeActivity's menu item ids
    static final int TRAFFIC = 3, CHANGE_CHARTER = 4, HYBRID = 5, MY_LOCATION = 6;

    /** Launches with Blue Line and a camera stored, as after an earlier run. */
    private Activity launchWithStoredCharter() {
        prefs().edit().putString(app.getString(R.string.prefs_charter_name), "Blue Line")
                .putString(app.getString(R.string.prefs_google_center_lat), "35.5")
                .putString(app.getString(R.string.prefs_google_center_lon), "-80.5")
                .putFloat(app.getString(R.string.prefs_google_zoom_level), 12f)
                .putFloat(app.getString(R.string.prefs_google_tilt), 30f)
                .putInt(app.getString(R.string.prefs_google_map_type), GoogleMap.MAP_TYPE_HYBRID).commit();
        // With a stored charter the launch skips the charter screen and loads that charter at
        // once.
        return Phone.launch();
    }

    private Activity openMap() {
        Activity main = launchWithStoredCharter();
        // The map may be null until its fragment is ready, so that is checked before the markers.
        waitFor(() -> Phone.map(main) != null && Phone.map(main).getMarkers().size() == 6);
        return main;
    }

    private static void assertMarker(Marker marker, double lat, double lon, float rotation, boolean visible) {
        assertEquals(lat, marker.getPosition().latitude, 1e-9);
        assertEquals(lon, marker.getPosition().longitude, 1e-9);
        assertEquals(rotation, marker.getRotation(), 1e-3);
        assertEquals(visible, marker.isVisible());
    }

    @Test
    public void eachVehicleGetsItsArrowsAndLabel() throws Exception {
        // A third vehicle gives nine markers, three per vehicle.
        write(BLUE + "Blue Line,103,Van 7,35.15,-80.9,180,15.2,Raj Patel\n");
        Activity main = launchWithStoredCharter();
        waitFor(() -> Phone.map(main) != null && Phone.map(main).getMarkers().size() == 9);
        List<Marker> m = Phone.map(main).getMarkers();
        // down, up and label marker of each vehicle in turn
        assertMarker(m.get(0), 35.2271, -80.8431, -90, false);
        assertMarker(m.get(1), 35.2271, -80.8431, 90, true);
        assertMarker(m.get(2), 35.2271, -80.8431, 0, true);
        // Coach 2 has course 200, above 180, so the down arrow shows at 20 and the up arrow is
        // hidden at 200.
        assertMarker(m.get(3), 35.209, -80.86, 20, true);
        assertMarker(m.get(4), 35.209, -80.86, 200, false);
        // Van 7's course of exactly 180 still shows the up arrow, as only courses above 180 switch
        // to the down one.
        assertMarker(m.get(7), 35.15, -80.9, 180, true);
        assertTrue(m.get(1).isFlat() && !m.get(2).isFlat());
        assertEquals(OnTimeActivity.DIRECTION_UP, m.get(1).getIcon().getBitmap());
        assertEquals(OnTimeActivity.DIRECTION_DOWN, m.get(3).getIcon().getBitmap());
        // Coach 2's empty driver is drawn as "No active driver", checked by label width.
        assertEquals(((OnTimeActivity) main).textAsBitmap("Coach 2", "No active driver").getWidth(),
                m.get(5).getIcon().getBitmap().getWidth());
        // The camera ends on the Van 7 row's place at zoom 15, not the stored 35.5 and zoom 12,
        // while the stored map type is kept.
        CameraPosition camera = Phone.map(main).getCameraPosition();
        assertEquals(35.15, camera.target.latitude, 1e-9);
        assertEquals(15f, camera.zoom, 0);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, Phone.map(main).getMapType());
    }

    @Test
    public void refreshMovesTurnsHidesAndAddsVehicles() throws Exception {
        Activity main = openMap();
        // Bus 4 is new, Coach 1 moves and turns to 270, and Coach 2 is absent from the answer.
        write("Blue Line,104,Bus 4,35.3,-80.7,10,5,\n"
                + "Blue Line,101,Coach 1,35.25,-80.8,270,40,Ann Lee\n");
        Phone.pressMenu(main, R.id.menu_refresh);
        // Nine markers: Coach 2's three stay on the map, hidden, beside the three new ones.
        waitFor(() -> Phone.map(main).getMarkers().size() == 9);
        // Four seconds exceeds the three-second glide, so positions and rotations are final.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        List<Marker> m = Phone.map(main).getMarkers();
        // The down arrow turns from -90 to 90: the shorter turn is -180, and -90 - 180 = -270
        // wraps to 90. The up arrow goes 90 - 180 = -90, wrapping to 270.
        assertMarker(m.get(0), 35.25, -80.8, 90, true);
        assertMarker(m.get(1), 35.25, -80.8, 270, false);
        assertMarker(m.get(2), 35.25, -80.8, 0, true);
        // Coach 2's down arrow, up arrow and label are all hidden.
        assertFalse(m.get(3).isVisible() || m.get(4).isVisible() || m.get(5).isVisible());
        assertMarker(m.get(7), 35.3, -80.7, 10, true);
        assertEquals(35.25, Phone.map(main).getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void changingTheCharterReplacesTheVehiclesAndCancellingKeepsThem() {
        Activity main = openMap();
        Phone.pressMenu(main, CHANGE_CHARTER);
        Activity entry = Phone.open(main);
        entry.onBackPressed();
        Phone.returnResult(main, entry);
        assertFalse(main.isFinishing());
        // Backing out of a change of charter keeps the app and the old vehicles.
        assertEquals(6, Phone.map(main).getMarkers().size());

        Phone.pressMenu(main, CHANGE_CHARTER);
        Phone.returnResult(main, enter(main, "Harbor Tours"));
        // Waits until the camera has moved to Harbor Tours' only vehicle.
        waitFor(() -> Phone.map(main).getCameraPosition().target.latitude == 35.0527);
        // only the new charter's vehicle shows, and the old ones are gone from the map
        assertEquals(3, Phone.map(main).getMarkers().size());
        for (Marker marker : Phone.map(main).getMarkers()) {
            assertTrue(marker.getPosition().latitude == 35.0527 || !marker.isVisible());
        }
        assertEquals("Harbor Tours", prefs().getString(app.getString(R.string.prefs_charter_name), null));
        // Changing charter drops the stored camera centre.
        assertFalse(prefs().contains(app.getString(R.string.prefs_google_center_lat)));
    }

    @Test
    public void mapOptionsToggleTheLayersAndStoreTheirState() {
        Activity main = openMap();
        GoogleMap map = Phone.map(main);
        Phone.pressMenu(main, TRAFFIC);
        assertTrue(map.isTrafficEnabled());
        Phone.pressMenu(main, TRAFFIC);
        assertFalse(map.isTrafficEnabled());
        // The stored type was hybrid, so this item switches to normal and stores that.
        Phone.pressMenu(main, HYBRID);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, prefs().getInt(app.getString(R.string.prefs_google_map_type), 0));
        Phone.pressMenu(main, MY_LOCATION);
        assertTrue(map.isMyLocationEnabled() && map.getUiSettings().isMyLocationButtonEnabled());
        assertTrue(prefs().getBoolean(app.getString(R.string.prefs_google_my_location), false));
    }

    @Test
    public void turningThePhoneKeepsTheStoredMapType() {
        Activity turned = Phone.turn(openMap());
        // The recreated activity takes the map type from preferences again.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, Phone.map(turned).getMapType());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pausingStoresTheCameraAndResumingClearsStaleVehicles() throws Exception {
        Activity main = openMap();
        // Reads the activity's private vehicle list to age every vehicle's location time.
        Field field = OnTimeActivity.class.getDeclaredField("myVehicles");
        field.setAccessible(true);
        for (MapDisplayVehicle vehicle : (List<MapDisplayVehicle>) field.get(main)) {
            // Each location is made 301 seconds old; after leave and return no marker remains.
            vehicle.setLocTime(System.currentTimeMillis() - 301000);
        }
        Phone.leaveAndReturn(main);
        CameraPosition camera = Phone.map(main).getCameraPosition();
        // The centre latitude is stored as its Double string, the zoom as a float.
        assertEquals(Double.toString(camera.target.latitude),
                prefs().getString(app.getString(R.string.prefs_google_center_lat), null));
        assertEquals(camera.zoom, prefs().getFloat(app.getString(R.string.prefs_google_zoom_level), 0), 0);
        assertTrue(Phone.map(main).getMarkers().isEmpty());
    }

    @Test
    public void aRefusedKeyOnTheMapClosesTheAppThroughTheDialog() throws Exception {
        server.stop();
        startServer("another-key", 0);
        Activity main = launchWithStoredCharter();
        waitFor(() -> Phone.openDialog() != null);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        assertEquals(FinActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tryAgainOnTheMapLoadsOnceTheServerAnswersAndLaterRefreshesWork() throws Exception {
        int port = server.getPort();
        server.stop();
        Activity main = launchWithStoredCharter();
        waitFor(() -> Phone.openDialog() != null);
        // While the connection dialog is open the camera shows the stored centre, zoom and tilt.
        CameraPosition saved = Phone.map(main).getCameraPosition();
        assertEquals(35.5, saved.target.latitude, 1e-9);
        assertEquals(12f, saved.zoom, 0);
        assertEquals(30f, saved.tilt, 0);

        startServer(app.getString(R.string.app_key), port);
        // Try again, with the server back on the same port.
        press(AlertDialog.BUTTON_NEGATIVE);
        waitFor(() -> Phone.map(main).getMarkers().size() == 6);
        write(BLUE + "Blue Line,104,Bus 4,35.3,-80.7,10,5,\n");
        Phone.pressMenu(main, R.id.menu_refresh);
        // Stops on either outcome so a failing refresh shows at once; the assertion then demands
        // that no dialog opened.
        waitFor(() -> Phone.openDialog() != null || Phone.map(main).getMarkers().size() == 9);
        assertNull(Phone.openDialog());
    }

    @Test
    public void cancelAfterAConnectionFailureOnTheMapClosesTheApp() {
        server.stop();
        Activity main = launchWithStoredCharter();
        waitFor(() -> Phone.openDialog() != null);
        // BUTTON_POSITIVE is Cancel here, and cancelling on the map finishes the app.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }
}
