/*
 * Holds two fixed components with value semantics. equals compares each side through
 * Equality.areEqual, and hashCode is 31 times the first hash plus the second hash, with a null
 * side counting as 0. toString renders "(first, second)".
 */
package common.util;

import util.Equality;

import java.io.Serializable;

public final class Pair implements Serializable {
    public final Object first;
    public final Object second;

    /**
     * first must be Serializable at compile time, while second accepts any Object.
     */
    public Pair(Serializable first, Object second) {
        this.first = first;
        this.second = second;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof Pair)) {
            return false;
        } else {
            Pair that = (Pair)other;
            if (!Equality.areEqual(this.first, that.first)) {
                return false;
            } else {
                return Equality.areEqual(this.second, that.second);
            }
        }
    }

    public final int hashCode() {
        Object value = this.first;
        // For hashes 1 and 2 the result is 31 * 1 + 2 = 33; swapping them gives 31 * 2 + 1 = 63.
        int result = 31 * (value != null ? value.hashCode() : 0);
        value = this.second;
        return result + (value != null ? value.hashCode() : 0);
    }

    public final String toString() {
        StringBuilder builder = (new StringBuilder()).append("(");
        Object value = this.first;
        builder.append(value).append(", ");
        value = this.second;
        return builder.append(value).append(")").toString();
    }
}
