package com.fentatra.generator.inventory;

import com.fentatra.base.types.ComponentId;
import com.fentatra.base.types.Version;

import java.util.Map;
import java.util.SortedSet;

/**
 * The remote side of the Inventory (the Console): the component versions on offer and where to
 * download them.
 */
public interface RemoteInventory {

    /**
     * @return Whether the remote Inventory can be reached. Offline, only cached components are used.
     */
    boolean isOnline();

    /**
     * @return All component versions on offer, by component (empty when offline).
     */
    Map<ComponentId, SortedSet<Version>> listAllComponents();

    /**
     * @param id      The component.
     * @param version The version of the component.
     * @return The url to download the archive of this component version from.
     */
    String generateDownloadUrl(ComponentId id, Version version);
}
