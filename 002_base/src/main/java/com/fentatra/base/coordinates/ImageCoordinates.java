/*
 * Holds an image as app coordinates plus an optional version, parsed from owner/name:version text
 * or built from parts. Parsing hands the part before the first colon to AppCoordinates, which
 * applies the default-owner rule and all its checks, and the rest to Version. of maps null to
 * null, and validate turns FentatraException into false. Equality and hashing treat a null version
 * as a value of its own. Ordering puts a versionless image before every versioned image of the
 * same app.
 */
package com.fentatra.base.coordinates;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.types.Version;

/**
 * An image: owner/name:version. The version is optional (null) until it is known; a missing owner
 * takes the default owner.
 */
public final class ImageCoordinates implements Comparable<ImageCoordinates> {
    private final AppCoordinates app;
    private final Version version;

    /**
     * The text must name the owner.
     */
    public ImageCoordinates(String coordinates) {
        // With no default owner, the app part must be owner/name; a bare name throws.
        this(coordinates, null);
    }

    public ImageCoordinates(Owner owner, AppName name, Version version) {
        this(new AppCoordinates(owner, name), version);
    }

    public ImageCoordinates(AppCoordinates app, Version version) {
        this.app = app;
        this.version = version;
    }

    /**
     * Unlike the public path through of, null text throws here, so validate(null, owner) returns
     * false.
     */
    private ImageCoordinates(String coordinates, Owner defaultOwner) {
        if (coordinates == null) {
            throw new FentatraException("Missing image coordinates");
        }
        String text = coordinates.trim();
        // Splits at the first colon: acme/web:1.2 gives app acme/web and version 1.2, and anything
        // after that colon, further colons included, goes to Version. Text without a colon gets a
        // null version.
        int colon = text.indexOf(':');
        this.app = new AppCoordinates(colon < 0 ? text : text.substring(0, colon), defaultOwner);
        this.version = colon < 0 ? null : new Version(text.substring(colon + 1));
    }

    /**
     * Null yields null.
     */
    public static ImageCoordinates of(String coordinates, Owner defaultOwner) {
        return coordinates == null ? null : new ImageCoordinates(coordinates, defaultOwner);
    }

    public static boolean validate(String coordinates, Owner defaultOwner) {
        try {
            new ImageCoordinates(coordinates, defaultOwner);
            return true;
        } catch (FentatraException e) {
            return false;
        }
    }

    public AppCoordinates getAppCoordinates() {
        return app;
    }

    public Owner getOwner() {
        return app.getOwner();
    }

    public AppName getName() {
        return app.getName();
    }

    /**
     * Null when no version is given.
     */
    public Version getVersion() {
        return version;
    }

    /**
     * Same as toString().
     */
    public String getCoordinates() {
        return app + (version == null ? "" : ":" + version);
    }

    /**
     * By app, then by version, a missing version first; the latest image of an app sorts last.
     */
    @Override
    public int compareTo(ImageCoordinates o) {
        int result = app.compareTo(o.app);
        // Returns 0 when the apps match and both versions are null or the very same object, so
        // Version is never asked to compare with null.
        if (result != 0 || version == o.version) {
            return result;
        }
        // Only one side has no version here. The missing one sorts first, so acme/web comes before
        // acme/web:1.0.
        if (version == null || o.version == null) {
            return version == null ? -1 : 1;
        }
        // Both versions are present, so Version's own order decides.
        return version.compareTo(o.version);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ImageCoordinates)) {
            return false;
        }
        ImageCoordinates other = (ImageCoordinates) o;
        // Null-safe version check: two versionless images of one app are equal, but acme/web never
        // equals acme/web:1.0.
        return app.equals(other.app) && (version == null ? other.version == null : version.equals(other.version));
    }

    @Override
    public int hashCode() {
        // A null version hashes as 0, which matches the null handling in equals.
        return app.hashCode() * 31 + (version == null ? 0 : version.hashCode());
    }

    @Override
    public String toString() {
        return getCoordinates();
    }
}
