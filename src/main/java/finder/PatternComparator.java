package finder;

import com.google.zxing.qrcode.detector.FinderPattern;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Both arguments are cast to FinderPattern, so any other type throws ClassCastException.
 */
public final class PatternComparator
        implements Serializable, Comparator {
    public final float averageModuleSize;
    public final int kind;

    public PatternComparator(int kind, float averageModuleSize) {
        this.kind = kind;
        this.averageModuleSize = averageModuleSize;
    }

    @Override
    public final int compare(Object obj1, Object obj2) {
        // With kind 0, a higher count sorts first, and ties put the estimatedModuleSize closer to
        // averageModuleSize first. With any other kind, the size farther from averageModuleSize
        // sorts first.
        switch (kind) {
            default:
                FinderPattern pattern1 = (FinderPattern) obj1;
                FinderPattern pattern2 = (FinderPattern) obj2;
                return Math.abs(pattern2.getEstimatedModuleSize() - averageModuleSize) < Math.abs(pattern1.getEstimatedModuleSize() - averageModuleSize) ? -1 : Math.abs(pattern2.getEstimatedModuleSize() - averageModuleSize) != Math.abs(pattern1.getEstimatedModuleSize() - averageModuleSize) ? 1 : 0;

            case 0:
                break;
        }
        FinderPattern pattern1 = (FinderPattern) obj1;
        if (((FinderPattern) (obj2)).getCount() == pattern1.getCount())
            return Math.abs(((FinderPattern) (obj2)).getEstimatedModuleSize() - averageModuleSize) < Math.abs(pattern1.getEstimatedModuleSize() - averageModuleSize) ? 1 : Math.abs(((FinderPattern) (obj2)).getEstimatedModuleSize() - averageModuleSize) == Math.abs(pattern1.getEstimatedModuleSize() - averageModuleSize) ? 0 : -1;
        return ((FinderPattern) (obj2)).getCount() - pattern1.getCount();
    }
}
