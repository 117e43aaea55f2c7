package com.fentatra.generator.inventory;

import com.fentatra.base.types.Version;

import java.util.SortedSet;

/**
 * Inventory helpers.
 */
public final class InventoryUtils {

    private InventoryUtils() {
    }

    /**
     * The default version of a component is the highest version on offer. It is used whenever no version is asked for.
     *
     * @param versions The versions on offer (not empty).
     * @return The default version.
     */
    public static Version findDefaultVersion(SortedSet<Version> versions) {
        return versions.last();
    }
}
