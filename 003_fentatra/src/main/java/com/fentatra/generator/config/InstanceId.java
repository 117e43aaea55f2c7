package com.fentatra.generator.config;

/**
 * Id of a running instance: a local VM name or an id given by the Console.
 */
public final class InstanceId implements Comparable<InstanceId> {
    private final String id;

    public InstanceId(String id) {
        this.id = id;
    }

    /**
     * True for the VM names the local platforms generate (IdUtils.generateLocallyUniqueId with
     * prefix "vb" or "hv"), false for any other VM, such as the dev database VM.
     */
    public static boolean isValid(String id) {
        return id != null && id.matches("(vb|hv)-[0-9a-f]+");
    }

    public String getId() {
        return id;
    }

    @Override
    public int compareTo(InstanceId o) {
        return id.compareTo(o.id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof InstanceId && id.equals(((InstanceId) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
