package finder;

import com.google.zxing.ResultPoint;

/**
 * Result point that also carries an estimated module size.
 */
public final class SizedPoint extends ResultPoint {

  /**
   * In crossCheckVertical this is the mean of the three horizontal run lengths.
   */
  public final float estimatedModuleSize;

  public SizedPoint(float posX, float posY, float estimatedModuleSize) {
    super(posX, posY);
    this.estimatedModuleSize = estimatedModuleSize;
  }

}
