package com.inet.viewer;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Utility class for several transformation tasks
 *
 */
public class AffineUtil {

	/**
	 * Return the rotation angle represented by the specified affine transform
	 *
	 * @return transformation angle in radian
	 */
	public static double getRotationAngle(AffineTransform at) {
		// Transforms the unit x vector and subtracts the transformed origin, so translation drops
		// out and only rotation and scale remain.
		Point2D origin = new Point2D.Float(0, 0);
		Point2D irel = new Point2D.Float(1, 0);
		at.transform(origin, origin); // transform origin to target location
		at.transform(irel, irel); // transform test vector (i)
		Point2D irelAligned = new Point2D.Float((float) (irel.getX() - origin.getX()), (float) (irel.getY() - origin.getY()));

		(AffineTransform.getScaleInstance(1 / irelAligned.distance(0, 0), 1 / irelAligned.distance(0, 0))).transform(irelAligned, irelAligned);

		// After normalizing to length 1, y is the sine and x the cosine of the angle, and atan2 gives a result in
		// -π..π. Example: 30° with scale 2 gives (1.73, 1), normalized (0.87, 0.5), atan2(0.5, 0.87) =
		// π/6.
		return Math.atan2(irelAligned.getY(), irelAligned.getX());
	}

}
