/*
 * Value pairing a capture-group index with the offset at which its name was found. equals and
 * hashCode both use the two fields, so lists of positions can be compared with containsAll.
 */
package unnamed;

import java.io.Serializable;

public final class MatchPosition implements Serializable {
    private int index;
    private int start;

    public MatchPosition(int index, int start) {
        this.index = index;
        this.start = start;
    }

    public final int getIndex() {
        return index;
    }

    /**
     * XOR of the two ints, so equal objects always hash alike. Swapped pairs collide, e.g. (2,5)
     * and (5,2) both give 7 but are unequal.
     */
    public final int hashCode() {
        return start ^ index;
    }

    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj != null) {
            if (obj instanceof MatchPosition) {
                MatchPosition that = (MatchPosition) obj;
                return start == that.start && index == that.index;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
