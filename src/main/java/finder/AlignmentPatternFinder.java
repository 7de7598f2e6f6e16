/*
 * Checks candidate alignment-pattern centers found on a row. crossCheckVertical takes the three
 * horizontal run lengths that end at endX, scans the column through their middle upward and
 * downward, and tests the vertical runs against the horizontal ones and against moduleSize. A
 * candidate seen once is stored in possibleCenters, and a later candidate near it with a similar
 * size is merged with it and returned. The left, top, width and height fields describe the window
 * but are only stored here.
 */
package finder;

import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;

/**
 * Looks for a QR code's alignment pattern (dark/light/dark runs of one module each) in a window
 * of the image. stateCount is one shared array reset on every cross-check, so one instance must
 * not be used by two threads at once.
 */
public final class AlignmentPatternFinder {

  /**
   * Holds SizedPoint entries from first sightings and only grows, so every stored candidate stays
   * available for later matches.
   */
  public final ArrayList possibleCenters;
  public final BitMatrix image;

  public final float moduleSize;
  public final int top;
  public final int left;
  public final int width;
  public final int height;
  /**
   * Scratch counts for the vertical scan: index 0 is the unset run above, 1 the set run through
   * the center, and 2 the unset run below.
   */
  public final int[] stateCount;

  public AlignmentPatternFinder(BitMatrix bitMatrix, int left, int top, int width, int height, float moduleSize) {
    image = bitMatrix;
    possibleCenters = new ArrayList(5);
    this.left = left;
    this.top = top;
    this.width = width;
    this.height = height;
    this.moduleSize = moduleSize;
    stateCount = new int[3];
  }

  /**
   * Each of the first three counts must differ from moduleSize by less than half of it. With
   * moduleSize 4, counts 3, 4 and 5 pass but 2 or 6 fail.
   */
  public final boolean isRatioValid(int[] counts) {
    float size = moduleSize;
    float maxVariance = size / 2.0F;
    int i = 0;
    // Only indices 0 to 2 are read, so counts must hold at least three entries, and the reference
    // is always the finder's moduleSize, not a size taken from the counts.
    do {
      if (i >= 3) {
        return true;
      }

      if (Math.abs(size - counts[i]) >= maxVariance) {
        break;
      }

      i++;
    } while (true);

    return false;
  }

  /**
   * Checks the column through the candidate center for a dark/light/dark run pattern
   * and returns a merged point once the same center has been seen twice.
   */
  public final SizedPoint crossCheckVertical(int startY, int endX, int[] counts) {
    int first = counts[0];
    int second = counts[1];
    int third = counts[2];
    int total = first + second + third;
    // Middle of the second run: counts 2,4,2 ending at endX 20 give 20 - 2 - 2 = 16.
    float centerX = endX - third - (second / 2.0F);
    int x = (int) centerX;
    // Any run longer than twice the middle horizontal run rejects the candidate.
    int maxCount = second << 1;
    int maxY = image.getHeight();
    stateCount[0] = 0;
    stateCount[1] = 0;
    stateCount[2] = 0;
    // The upward scan counts the startY pixel itself, which is why the downward scan begins at
    // startY + 1.
    int upY = startY;
    do {
      if (upY >= 0 && image.get(x, upY) && stateCount[1] <= maxCount) {
        stateCount[1] = stateCount[1] + 1;
        upY--;
      } else {
        // Hitting the top edge inside the set run, or exceeding maxCount, rejects.
        if (upY < 0 || stateCount[1] > maxCount) {
          return null;
        }
        break;
      }
    } while (true);

    // The unset run above stops at the top edge without rejecting; only a length over maxCount
    // rejects.
    do {
      if (upY >= 0 && !image.get(x, upY) && stateCount[0] <= maxCount) {
        stateCount[0] = stateCount[0] + 1;
        upY--;
      } else if (stateCount[0] > maxCount) {
        return null;
      } else {
        break;
      }
    } while (true);

    int downY = startY + 1;
    do {
      if (downY >= maxY || !image.get(x, downY) || stateCount[1] > maxCount) {
        break;
      }

      stateCount[1] += 1;
      downY++;
    } while (true);

    // Hitting the bottom edge inside the set run rejects.
    if (downY != maxY) {
      if (stateCount[1] > maxCount) {
        return null;
      }

      // The unset run below is counted until a set pixel, the bottom edge or a count over
      // maxCount.
      do {
        if (downY >= maxY || image.get(x, downY) || stateCount[2] > maxCount) {
          break;
        }

        stateCount[2] += 1;
        downY++;
      } while (true);

      if (stateCount[2] > maxCount) {
        return null;
      }

      // The vertical total must be within 40% of the horizontal total. For total 8, a difference
      // of 3 passes and 4 fails.
      if (5 * Math.abs((stateCount[0] + stateCount[1] + stateCount[2]) - total) >= total << 1) {
        return null;
      }
    } else {
      return null;
    }

    if (!isRatioValid(stateCount)) {
      return null;
    }

    // This uses the same midpoint rule as centerX, measured from the bottom: downY 30 with runs of
    // 1 and 4 gives 30 - 1 - 2 = 27.
    float centerY = downY - stateCount[2] - (stateCount[1] / 2.0F);
    // The size estimate comes from the horizontal counts only: 2, 4 and 2 give 8 / 3, about 2.67,
    // which is also the distance allowed on each axis below.
    float size = ((counts[0] + counts[1] + counts[2]) / 3.0F);
    int count = possibleCenters.size();

    // A match needs both axes within one module size and sizes differing by at most 1 or by the
    // stored size. It returns the averaged point and keeps the stored entry. A first sighting is
    // stored and returns null.
    for (int i = 0; i < count; i++) {
      SizedPoint sizedPoint = (SizedPoint) possibleCenters.get(i);
      if (Math.abs(centerY - sizedPoint.getY()) <= size && Math.abs(centerX - sizedPoint.getX()) <= size) {
        float pointSize = sizedPoint.estimatedModuleSize;
        float difference = Math.abs(size - pointSize);
        if (difference <= 1.0F || difference <= pointSize) {
          return new SizedPoint((sizedPoint.getX() + centerX) / 2.0F, (sizedPoint.getY() + centerY) / 2.0F, (pointSize + size) / 2.0F);
        }
      }
    }

    possibleCenters.add(new SizedPoint(centerX, centerY, size));
    return null;
  }
}
