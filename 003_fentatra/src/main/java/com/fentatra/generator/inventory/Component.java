package com.fentatra.generator.inventory;

import com.fentatra.base.types.ComponentId;
import com.fentatra.base.types.Version;
import com.fentatra.base.util.IOUtils;

import java.io.File;

/**
 * A version of a component of the Inventory. Its archive is downloaded into the local cache only
 * when first read, so resolving the components of an Image (e.g. for its fingerprint) stays fast.
 */
public class Component {

    private final ComponentId id;
    private final Version version;
    private final File file;
    private final Inventory inventory;

    Component(ComponentId id, Version version, File file, Inventory inventory) {
        this.id = id;
        this.version = version;
        this.file = file;
        this.inventory = inventory;
    }

    public ComponentId getId() {
        return id;
    }

    public Version getVersion() {
        return version;
    }

    /**
     * @return The cached archive of this component, downloaded first if necessary.
     */
    public File getFile() {
        if (!file.isFile()) {
            inventory.download(id, version, file);
        }
        return file;
    }

    /**
     * @return The whole archive of this component.
     */
    public byte[] getBytes() {
        return IOUtils.copyToByteArray(getFile());
    }
}
