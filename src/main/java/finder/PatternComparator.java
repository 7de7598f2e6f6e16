package finder;

import com.google.zxing.qrcode.detector.FinderPattern;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Both arguments are cast to FinderPattern, so any other type throws ClassCastException.
 */
public final class PatternComparator
        implements Serializable, Comparator {
    public final float referenceCenter;
    public final int kind;

    public PatternComparator(int artIndex, float art) {
        kind = artIndex;
        referenceCenter = art;
    }

    @Override
    public final int compare(Object obj1, Object obj2) {
        // With kind 0, a higher count sorts first, and ties put the estimatedModuleSize closer to
        // referenceCenter first. With any other kind, the size farther from referenceCenter sorts
        // first.
        int d1 = 0;
        switch (kind) {
            default:
                FinderPattern buttonClickListener1 = (FinderPattern) obj1;
                FinderPattern buttonClickListener2 = (FinderPattern) obj2;
                return Math.abs(buttonClickListener2.getEstimatedModuleSize() - referenceCenter) < Math.abs(buttonClickListener1.getEstimatedModuleSize() - referenceCenter) ? -1 : Math.abs(buttonClickListener2.getEstimatedModuleSize() - referenceCenter) != Math.abs(buttonClickListener1.getEstimatedModuleSize() - referenceCenter) ? 1 : 0;

            case 0:
                break;
        }
        FinderPattern buttonClickListener3 = (FinderPattern) obj1;
        obj2 = (FinderPattern) obj2;
        if (((FinderPattern) (obj2)).getCount() == buttonClickListener3.getCount())
            return Math.abs(((FinderPattern) (obj2)).getEstimatedModuleSize() - referenceCenter) < Math.abs(buttonClickListener3.getEstimatedModuleSize() - referenceCenter) ? 1 : Math.abs(((FinderPattern) (obj2)).getEstimatedModuleSize() - referenceCenter) == Math.abs(buttonClickListener3.getEstimatedModuleSize() - referenceCenter) ? 0 : -1;
        d1 = ((FinderPattern) (obj2)).getCount() - buttonClickListener3.getCount();
        return d1;
    }
}
