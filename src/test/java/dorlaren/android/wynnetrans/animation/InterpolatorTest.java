package dorlaren.android.wynnetrans.animation;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

public class InterpolatorTest {

    @Test
    public void courseTurnsTheShorterWayRound() {
        RotationInterpolator turn = new RotationInterpolator.CourseLinear();
        assertEquals(0f, turn.interpolate(0.5f, 350, 10), 1e-4);
        assertEquals(355f, turn.interpolate(0.75f, 10, 350), 1e-4);
        assertEquals(90f, turn.interpolate(1f, 200, 90), 1e-4);
    }

    @Test
    public void placeFollowsTheGreatCircle() {
        LatLngInterpolator path = new LatLngInterpolator.Spherical();
        LatLng mid = path.interpolate(0.5f, new LatLng(0, -45), new LatLng(0, 45));
        assertEquals(0, mid.latitude, 1e-9);
        assertEquals(0, mid.longitude, 1e-9);
        // Between two points on 60N the great circle bends towards the pole.
        LatLng north = path.interpolate(0.5f, new LatLng(60, -90), new LatLng(60, 90));
        assertEquals(90, north.latitude, 1e-6);
        LatLng end = path.interpolate(1f, new LatLng(35.2, -80.8), new LatLng(35.3, -80.7));
        assertEquals(35.3, end.latitude, 1e-9);
        assertEquals(-80.7, end.longitude, 1e-9);
    }
}
