package dorlaren.android.wynnetrans.animation;

import com.google.android.gms.maps.model.LatLng;

/**
 * Gives the place at a fraction (0 to 1) of the way from one LatLng to another.
 */
public interface LatLngInterpolator {

	LatLng interpolate(float fraction, LatLng from, LatLng to);

	/**
	 * Moves along the great circle through both points, at an even angular speed.
	 */
	class Spherical implements LatLngInterpolator {
		@Override
		public LatLng interpolate(float fraction, LatLng from, LatLng to) {
			double lat1 = Math.toRadians(from.latitude);
			double lon1 = Math.toRadians(from.longitude);
			double lat2 = Math.toRadians(to.latitude);
			double lon2 = Math.toRadians(to.longitude);
			// Both points as unit vectors, and the angle between them
			double x1 = Math.cos(lat1) * Math.cos(lon1), y1 = Math.cos(lat1) * Math.sin(lon1), z1 = Math.sin(lat1);
			double x2 = Math.cos(lat2) * Math.cos(lon2), y2 = Math.cos(lat2) * Math.sin(lon2), z2 = Math.sin(lat2);
			// Rounding can push the dot product just past 1 or -1, where acos gives NaN; the clamp
			// keeps the angle defined.
			double angle = Math.acos(Math.max(-1, Math.min(1, x1 * x2 + y1 * y2 + z1 * z2)));
			// For the same or almost the same point sin(angle) is near zero and the division below
			// would blow up, so a straight blend of degrees is used instead.
			if (angle < 1e-12) {
				return new LatLng(from.latitude + (to.latitude - from.latitude) * fraction,
						from.longitude + (to.longitude - from.longitude) * fraction);
			}
			double a = Math.sin((1 - fraction) * angle) / Math.sin(angle);
			double b = Math.sin(fraction * angle) / Math.sin(angle);
			double x = a * x1 + b * x2, y = a * y1 + b * y2, z = a * z1 + b * z2;
			return new LatLng(Math.toDegrees(Math.atan2(z, Math.sqrt(x * x + y * y))),
					Math.toDegrees(Math.atan2(y, x)));
		}
	}
}
