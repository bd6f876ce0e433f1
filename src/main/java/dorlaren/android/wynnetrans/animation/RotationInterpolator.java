package dorlaren.android.wynnetrans.animation;

/**
 * Gives the course, in degrees from 0 to 360, at a fraction (0 to 1) of the way from one course to
 * another.
 */
public interface RotationInterpolator {

	float interpolate(float fraction, float from, float to);

	/**
	 * Turns evenly the shorter way round, so 350 to 10 passes through 0.
	 */
	class CourseLinear implements RotationInterpolator {
		@Override
		public float interpolate(float fraction, float from, float to) {
			// Java's % keeps the dividend's sign, hence the +540; 350 to 10 gives (-340 + 540) %
			// 360 - 180 = 20.
			float turn = ((to - from) % 360 + 540) % 360 - 180;
			float course = (from + turn * fraction) % 360;
			return course < 0 ? course + 360 : course;
		}
	}
}
