package com.fentatra.generator.inventory;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.types.Proxy;
import com.fentatra.base.types.Version;
import com.fentatra.base.util.HttpUtils;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.ShellUtils;
import com.fentatra.base.util.StringUtils;

import java.io.File;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The components an Image is built from. Online the versions on offer are those of the remote
 * Inventory; offline those in the local cache. Each archive is downloaded once, into
 * {@code <componentsDir>/<id>/<version>.<format>}.
 */
public class Inventory {

    private static final Logger LOGGER = LoggerFactory.getLogger(Inventory.class);

    private final RemoteInventory remote;
    private final Proxy proxy;
    private final boolean insecure;
    private final File componentsDir;

    public Inventory(RemoteInventory remote, Proxy proxy, boolean insecure, File componentsDir) {
        this.remote = remote;
        this.proxy = proxy;
        this.insecure = insecure;
        this.componentsDir = componentsDir;
    }

    /**
     * @param id             The component.
     * @param versionOrNull  The version to use, or null for the default version.
     * @return The component (its archive is only downloaded when read).
     */
    public Component get(ComponentId id, Version versionOrNull) {
        SortedSet<Version> versions = versions(id).get(id);
        if (versions == null) {
            throw new FentatraException("No version of component " + id + " is available " + (remote.isOnline() ? "in the Fentatra Inventory" : "locally => go online and try again"));
        }

        Version version = versionOrNull == null ? InventoryUtils.findDefaultVersion(versions) : versionOrNull;
        if (!versions.contains(version)) {
            throw new FentatraException("Unknown version " + version + " of component " + id + " => available versions: " + StringUtils.collectionToDelimitedString(versions, ", "));
        }
        return new Component(id, version, toFile(id, version), this);
    }

    /**
     * @param filterOrNull The only component to list, or null for all.
     * @return The versions on offer (online) or cached (offline), by component; components without versions are left out.
     */
    public Map<ComponentId, SortedSet<Version>> versions(ComponentId filterOrNull) {
        Map<ComponentId, SortedSet<Version>> all = remote.isOnline() ? remote.listAllComponents() : listCached();
        Map<ComponentId, SortedSet<Version>> result = new TreeMap<ComponentId, SortedSet<Version>>();
        for (Map.Entry<ComponentId, SortedSet<Version>> entry : all.entrySet()) {
            if ((filterOrNull == null || filterOrNull == entry.getKey()) && !entry.getValue().isEmpty()) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /**
     * @return The component if its archive is in the local cache, otherwise null.
     */
    public Component retrieveFromLocalInventory(ComponentId id, Version version) {
        File file = toFile(id, version);
        return file.isFile() ? new Component(id, version, file, this) : null;
    }

    /**
     * Downloads the archive of a component version into the cache. It is written under a temporary name first, so
     * an interrupted download is never taken for a cached one.
     */
    void download(ComponentId id, Version version, File file) {
        LOGGER.info("Downloading " + id + " " + version + " ...");
        byte[] bytes = HttpUtils.downloadWithProgress(remote.generateDownloadUrl(id, version), proxy, insecure);
        ShellUtils.mkdir(file.getParentFile());
        File part = new File(file.getAbsolutePath() + ".part");
        IOUtils.copy(bytes, part);
        ShellUtils.renameFile(part, file);
    }

    private File toFile(ComponentId id, Version version) {
        return new File(new File(componentsDir, id.getId()), version.getVersion() + "." + id.getFormat());
    }

    private Map<ComponentId, SortedSet<Version>> listCached() {
        Map<ComponentId, SortedSet<Version>> result = new TreeMap<ComponentId, SortedSet<Version>>();
        File[] dirs = componentsDir.listFiles();
        if (dirs == null) {
            return result;
        }
        for (File dir : dirs) {
            // Only the folders of known components: this skips the activation file of the ActivationCache.
            ComponentId id = dir.isDirectory() ? ComponentId.of(dir.getName(), false) : null;
            if (id == null) {
                continue;
            }
            String extension = "." + id.getFormat();
            SortedSet<Version> versions = new TreeSet<Version>();
            for (String name : dir.list()) {
                if (name.endsWith(extension)) {
                    versions.add(new Version(name.substring(0, name.length() - extension.length()), true));
                }
            }
            result.put(id, versions);
        }
        return result;
    }
}
