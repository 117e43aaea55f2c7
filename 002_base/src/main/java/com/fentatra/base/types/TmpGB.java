/*
 * Wraps a tmp disk size in GB of 0 or more; the text factory checks digits and delegates to the
 * int one, which Jackson also uses to read numbers.
 */
package com.fentatra.base.types;

import com.fentatra.base.exception.FentatraException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Size in GB of the instance's tmp disk; 0 means no tmp disk. Written to JSON as a number.
 */
public final class TmpGB {
    private final int value;

    private TmpGB(int value) {
        this.value = value;
    }

    @JsonCreator
    public static TmpGB of(int gb) {
        // Zero is accepted and means no disk.
        if (gb < 0) {
            throw new FentatraException("Invalid tmp size: " + gb + " (expected a number of GB, 0 for none)");
        }
        return new TmpGB(gb);
    }

    /**
     * Null yields null.
     */
    public static TmpGB of(String gb) {
        if (gb == null) {
            return null;
        }
        // At most six digits, so parseInt cannot overflow; "-1" and "1.5" fail here, "007" gives
        // 7.
        if (!gb.trim().matches("[0-9]{1,6}")) {
            throw new FentatraException("Invalid tmp size: " + gb + " (expected a number of GB, 0 for none)");
        }
        return of(Integer.parseInt(gb.trim()));
    }

    @JsonValue
    public int getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        // Compared by value, so of(5) equals of("5").
        return o instanceof TmpGB && value == ((TmpGB) o).value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return "" + value;
    }
}
