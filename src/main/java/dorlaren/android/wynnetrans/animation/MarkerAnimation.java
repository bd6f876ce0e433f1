package dorlaren.android.wynnetrans.animation;

import android.animation.ValueAnimator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import dorlaren.android.wynnetrans.shared.MapDisplayVehicle;

/**
 * Glides markers to a new place (and course) with Honeycomb's android.animation API.
 */
public class MarkerAnimation {

	/**
	 * Length of each glide, in milliseconds.
	 */
	public static final long DURATION = 3000;

	/**
	 * Moves the marker from where it is to finalPosition.
	 */
	public static void animateMarkerToHC(final Marker marker, final LatLng finalPosition,
			final LatLngInterpolator latLngInterpolator) {
		// The start is read once, when the call is made; every update places the marker afresh
		// from it.
		final LatLng startPosition = marker.getPosition();
		ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				marker.setPosition(latLngInterpolator.interpolate(animation.getAnimatedFraction(),
						startPosition, finalPosition));
			}
		});
		animator.setDuration(DURATION);
		animator.start();
	}

	/**
	 * Moves both direction markers of the vehicle to finalPosition and turns them to the new
	 * course: the up marker to the course, the down marker to the course less 180. Only the marker
	 * for the new heading stays visible, the down one for courses above 180.
	 */
	public static void animateMarkerToHC(MapDisplayVehicle vehicle, final LatLng finalPosition,
			final LatLngInterpolator latLngInterpolator, final int course,
			final RotationInterpolator rotationInterpolator) {
		final Marker up = vehicle.getUpMarker();
		final Marker down = vehicle.getDownMarker();
		// Both markers always share one place, so the up marker's position is the start for both.
		final LatLng startPosition = up.getPosition();
		final float upStart = up.getRotation();
		final float downStart = down.getRotation();
		// Visibility switches at once, not at the end of the glide; a course of exactly 180 keeps
		// the up marker.
		up.setVisible(course <= 180);
		down.setVisible(course > 180);
		ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float fraction = animation.getAnimatedFraction();
				LatLng position = latLngInterpolator.interpolate(fraction, startPosition, finalPosition);
				up.setPosition(position);
				down.setPosition(position);
				up.setRotation(rotationInterpolator.interpolate(fraction, upStart, course));
				// The down arrow points opposite the course: 200 turns it to 20, 90 to -90, which
				// CourseLinear ends as 270.
				down.setRotation(rotationInterpolator.interpolate(fraction, downStart, course - 180));
			}
		});
		animator.setDuration(DURATION);
		animator.start();
	}
}
