package finder;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Both arguments are cast to ButtonClickListener, so any other type throws ClassCastException.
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
                ButtonClickListener buttonClickListener1 = (ButtonClickListener) obj1;
                ButtonClickListener buttonClickListener2 = (ButtonClickListener) obj2;
                return Math.abs(buttonClickListener2.estimatedModuleSize - referenceCenter) < Math.abs(buttonClickListener1.estimatedModuleSize - referenceCenter) ? -1 : Math.abs(buttonClickListener2.estimatedModuleSize - referenceCenter) != Math.abs(buttonClickListener1.estimatedModuleSize - referenceCenter) ? 1 : 0;

            case 0:
                break;
        }
        ButtonClickListener buttonClickListener3 = (ButtonClickListener) obj1;
        obj2 = (ButtonClickListener) obj2;
        if (((ButtonClickListener) (obj2)).count == buttonClickListener3.count)
            return Math.abs(((ButtonClickListener) (obj2)).estimatedModuleSize - referenceCenter) < Math.abs(buttonClickListener3.estimatedModuleSize - referenceCenter) ? 1 : Math.abs(((ButtonClickListener) (obj2)).estimatedModuleSize - referenceCenter) == Math.abs(buttonClickListener3.estimatedModuleSize - referenceCenter) ? 0 : -1;
        d1 = ((ButtonClickListener) (obj2)).count - buttonClickListener3.count;
        return d1;
    }
}
