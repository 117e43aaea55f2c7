package com.fentatra.base.types;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.util.StringUtils;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * The components an image is built from, in the order of their ids. Each is downloaded through the
 * Console's inventory as an archive of the given format; no component names a versionless default
 * or a direct download host, so versions come from the inventory.
 */
public enum ComponentId {
    BUSYBOX("busybox", "tar.gz"),
    CACERTS("cacerts", "tar.gz"),
    FENTATRA_DEV_HDD("fentatra-dev-hdd", "xz"),
    FREETYPE("freetype", "tar.gz"),
    GLIBC("glibc", "tar.gz"),
    LIBGCC("libgcc", "tar.gz"),
    LIBPNG("libpng", "tar.gz"),
    /**
     * The boot loader and the kernel.
     */
    LINUX("linux", "tar.gz"),
    NEWRELIC_JAVA("newrelic-java", "zip"),
    NEWRELIC_SYSMOND("newrelic-sysmond", "tar.gz"),
    NODEJS("nodejs", "tar.xz"),
    OPENJDK("openjdk", "tar.gz"),
    /**
     * A smaller JRE that takes the place of OPENJDK when configured.
     */
    OPENJDK_COMPACT3("openjdk-compact3", "tar.gz", "openjdk"),
    SPRINGLOADED("springloaded", "jar"),
    STRACE("strace", "tar.gz"),
    TOMCAT("tomcat", "zip"),
    TOMEE_PLUS("tomee-plus", "zip"),
    TOMEE_WEBPROFILE("tomee-webprofile", "zip"),
    TTF_BITSTREAM_VERA("ttf-bitstream-vera", "tar.gz"),
    VBOXSF("vboxsf", "tar.gz"),
    ZLIB("zlib", "tar.gz");

    private final String id;
    private final String format;
    private final String overriddenId;

    ComponentId(String id, String format) {
        this(id, format, null);
    }

    ComponentId(String id, String format, String overriddenId) {
        this.id = id;
        this.format = format;
        this.overriddenId = overriddenId;
    }

    /**
     * Null yields null; an unknown id throws.
     */
    public static ComponentId of(String id) {
        return of(id, true);
    }

    /**
     * Null yields null; an unknown id throws when strict and yields null otherwise.
     */
    public static ComponentId of(String id, boolean strict) {
        if (id == null) {
            return null;
        }
        for (ComponentId componentId : values()) {
            if (componentId.id.equals(id)) {
                return componentId;
            }
        }
        if (!strict) {
            return null;
        }
        throw new FentatraException("Unknown component: " + id + " (possible choices: " + StringUtils.collectionToDelimitedString(Arrays.asList(values()), ", ") + ")");
    }

    @JsonValue
    public String getId() {
        return id;
    }

    /**
     * The archive format, sent as the file extension to inventory/download.
     */
    public String getFormat() {
        return format;
    }

    /**
     * Always null: versions are listed by the Console's inventory.
     */
    public Version getDefaultVersion() {
        return null;
    }

    /**
     * Always null: every component is fetched through the Console's inventory/download.
     */
    public String getDirectFetchUrl(Version version) {
        return null;
    }

    /**
     * The components this one replaces when both are asked for.
     */
    public Collection<ComponentId> getOverridenComponents() {
        return overriddenId == null ? Collections.<ComponentId>emptyList() : Collections.singletonList(of(overriddenId));
    }

    @Override
    public String toString() {
        return id;
    }
}
