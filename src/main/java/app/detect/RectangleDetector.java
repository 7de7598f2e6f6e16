/*
 * Finds the four corners of a dark region in a binary image. It grows a box outward from a
 * starting square until every edge lies on a white line, then walks short diagonals inward from
 * each box corner to the first black pixel. The constructor fixes the starting box and rejects one
 * that does not fit inside the image. getCorners does the growth with hasBlackLine, finds each
 * corner with findBlackPoint, and passes the four hits to centerEdges, which moves each by one
 * pixel. Every failure is reported as NotFoundException.
 */
package app.detect;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;

import com.google.zxing.common.BitMatrix;

import com.google.zxing.common.detector.MathUtils;

public final class RectangleDetector {

	public final BitMatrix image;

	public final int height;

	public final int width;

	public final int left;

	public final int right;

	public final int top;

	public final int bottom;

	/**
	 * Builds a starting square centred on (x, y) with half-side initSize / 2, and its edges are
	 * inclusive. For example, initSize 10 at (50, 40) gives left 45, right 55, top 35 and bottom
	 * 45. The square must lie wholly inside the image, or NotFoundException is thrown.
	 */
	public RectangleDetector(BitMatrix image, int initSize, int x, int y) throws NotFoundException {
		this.image = image;
		height = image.getHeight();
		width = image.getWidth();
		int halfsize = initSize / 2;
		left = x - halfsize;
		right = x + halfsize;
		top = y - halfsize;
		bottom = y + halfsize;

		if (top < 0 || left < 0 || bottom >= height || right >= width) {
			throw NotFoundException.getNotFoundInstance();
		}
	}

	/**
	 * Starts from a size-10 square at the centre of the image.
	 */
	public RectangleDetector(BitMatrix image) throws NotFoundException {
		this(image, 10, image.getWidth() / 2, image.getHeight() / 2);
	}

	public ResultPoint[] getCorners() throws NotFoundException {

		// The fields are final, so the growing box is held in locals, and each call starts again
		// from the constructor's box.
		int left = this.left;
		int right = this.right;
		int top = this.top;
		int bottom = this.bottom;

		// An edge's init flag stays false until that edge first meets black. Until then the edge
		// keeps moving outward even across white lines, so a start box in white space can still
		// reach the region.
		boolean leftInit = false;
		boolean rightInit = false;
		boolean bottomInit = false;
		boolean topInit = false;
		boolean allInit = false;

		boolean found;
		found = true;

		// Each pass pushes right, bottom, left and then top outward. Another pass runs while any
		// edge moved over black, because widening one side lengthens the lines the other sides
		// test.
		while (found) {

			found = false;

			boolean rightBorderNotWhite = true;
			while ((rightBorderNotWhite || !rightInit) && right < width) {
				rightBorderNotWhite = hasBlackLine(top, bottom, right, false);
				if (rightBorderNotWhite) {
					right++;
					found = true;
					rightInit = true;
				} else if (!rightInit) {
					right++;
				}
			}

			// An edge that runs off the image means the region is not enclosed, so the search
			// stops with allInit false.
			if (right >= width) {
				allInit = false;
				break;
			}

			boolean bottomBorderNotWhite = true;
			while ((bottomBorderNotWhite || !bottomInit) && bottom < height) {
				bottomBorderNotWhite = hasBlackLine(left, right, bottom, true);
				if (bottomBorderNotWhite) {
					bottom++;
					found = true;
					bottomInit = true;
				} else if (!bottomInit) {
					bottom++;
				}
			}

			if (bottom >= height) {
				allInit = false;
				break;
			}

			boolean leftBorderNotWhite = true;
			while ((leftBorderNotWhite || !leftInit) && left >= 0) {
				leftBorderNotWhite = hasBlackLine(top, bottom, left, false);
				if (leftBorderNotWhite) {
					left--;
					found = true;
					leftInit = true;
				} else if (!leftInit) {
					left--;
				}
			}

			if (left < 0) {
				allInit = false;
				break;
			}

			boolean topBorderNotWhite = true;
			while ((topBorderNotWhite || !topInit) && top >= 0) {
				topBorderNotWhite = hasBlackLine(left, right, top, true);
				if (topBorderNotWhite) {
					top--;
					found = true;
					topInit = true;
				} else if (!topInit) {
					top--;
				}
			}

			if (top < 0) {
				allInit = false;
				break;
			}
			
			// This is set after a pass that moved some edge without leaving the image. The final
			// pass finds nothing and leaves it set.
			if (found) {
				allInit = true;
			}
		}

		if (!allInit) {
			throw NotFoundException.getNotFoundInstance();
		}

		// The box width caps the diagonal length tried at every corner.
		int maxSize = right - left;

		// each corner is searched along diagonals of growing length
		ResultPoint z = null;
		// Diagonal i runs from (left, bottom - i) towards (left + i, bottom). For i = 3 its
		// rounded length is 4, so four points spaced 0.75 apart on each axis are sampled, starting
		// at the left edge.
		for (int i = 1; z == null && i < maxSize; i++) {
			z = findBlackPoint(left, bottom - i, left + i, bottom);
		}

		if (z == null) {
			throw NotFoundException.getNotFoundInstance();
		}

		// The other corners mirror the bottom-left search: t is top-left, x is top-right and y is
		// bottom-right.
		ResultPoint t = null;
		for (int i = 1; t == null && i < maxSize; i++) {
			t = findBlackPoint(left, top + i, left + i, top);
		}

		if (t == null) {
			throw NotFoundException.getNotFoundInstance();
		}

		ResultPoint x = null;
		for (int i = 1; x == null && i < maxSize; i++) {
			x = findBlackPoint(right, top + i, right - i, top);
		}

		if (x == null) {
			throw NotFoundException.getNotFoundInstance();
		}

		ResultPoint y = null;
		for (int i = 1; y == null && i < maxSize; i++) {
			y = findBlackPoint(right, bottom - i, right - i, bottom);
		}

		if (y == null) {
			throw NotFoundException.getNotFoundInstance();
		} else {
			return centerEdges(y, z, x, t);
		}
	}

	
	/**
	 * Samples round(length) points from (p, q) towards (r, s), beginning at (p, q) and stopping
	 * one step short of (r, s). It returns the first black pixel at rounded coordinates, or null
	 * when none is black. A segment of length 1 tests only its start point.
	 */
	public ResultPoint findBlackPoint(float p, float q, float r, float s) {

		float dx = p - r;
		float dy = q - s;
		float distance = MathUtils.round((float) Math.sqrt(dx * dx + dy * dy));
		float xStep = (r - p) / distance;
		float yStep = (s - q) / distance;

		for (int i = 0; i < distance; i++) {
			int x = MathUtils.round(p + (float) i * xStep);
			int y = MathUtils.round(q + (float) i * yStep);
			if (this.image.get(x, y)) {
				return new ResultPoint(x, y);
			}
		}
		return null;
	}

	/**
	 * Returns the corners in the order top-left, bottom-left, top-right, bottom-right. When the
	 * bottom-right hit lies right of the image's middle, each point moves one pixel towards the
	 * inside of the box. Otherwise top-left moves left and down, bottom-left right and down,
	 * top-right left and up, and bottom-right right and up.
	 */
	private ResultPoint[] centerEdges(ResultPoint y, ResultPoint z, ResultPoint x, ResultPoint t) {

		float yi = y.getX();
		float yj = y.getY();
		float zi = z.getX();
		float zj = z.getY();
		float xi = x.getX();
		float xj = x.getY();
		float ti = t.getX();
		float tj = t.getY();

		if (yi < width / 2.0f) {
			return new ResultPoint[] { new ResultPoint(ti - 1.0f, tj + 1.0f),
					new ResultPoint(zi + 1.0f, zj + 1.0f), new ResultPoint(xi - 1.0f, xj - 1.0f),
					new ResultPoint(yi + 1.0f, yj - 1.0f) };
		} else {
			return new ResultPoint[] { new ResultPoint(ti + 1.0f, tj + 1.0f),
					new ResultPoint(zi + 1.0f, zj - 1.0f), new ResultPoint(xi - 1.0f, xj + 1.0f),
					new ResultPoint(yi - 1.0f, yj - 1.0f) };
		}
	}

	/**
	 * With the flag true, p is a row and x runs from a to b inclusive. With it false, p is a
	 * column and y runs from a to b. Returns true at the first black pixel and false when the
	 * whole span is white.
	 */
	public boolean hasBlackLine(int a, int b, int p, boolean isTheColumnConstant) {

		if (isTheColumnConstant) {
			for (int i = a; i <= b; i++) {
				if (image.get(i, p)) {
					return true;
				}
			}
		} else {
			for (int i = a; i <= b; i++) {
				if (image.get(p, i)) {
					return true;
				}
			}
		}
		return false;
	}

}
