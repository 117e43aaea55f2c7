package com.fentatra.client.core.internal.platform.local.hyperv;

/**
 * Hyper-V switch.
 */
public class HyperVSwitch {

    /**
     * The name of this switch.
     */
    private final String name;

    /**
     * Creates a new Hyper-V Switch instance.
     *
     * @param name The name of this switch.
     */
    public HyperVSwitch(String name) {
        // PowerShell commands refer to the switch by this name alone.
        this.name = name;
    }

    /**
     * Retrieves the name of this switch.
     *
     * @return The name.
     */
    public String getName() {
        return name;
    }
}
