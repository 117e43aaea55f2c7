/*
 * Parses and holds an app's owner/name pair; a bare name falls back to an owner the caller
 * supplies. The public constructor does all validation and throws FentatraException. of maps null
 * to null, and validate turns that exception into false. The package-private constructor skips
 * parsing for callers that already hold both parts. Equality, hashing and ordering all go by
 * owner, then name.
 */
package com.fentatra.base.coordinates;

import com.fentatra.base.exception.FentatraException;

/**
 * An app: owner/name. A bare name takes the default owner.
 */
public final class AppCoordinates implements Comparable<AppCoordinates> {
    private final Owner owner;
    private final AppName name;

    /**
     * Throws FentatraException for malformed text, or for a bare name when defaultOwner is null.
     */
    public AppCoordinates(String coordinates, Owner defaultOwner) {
        // Null becomes an empty bare name, which then fails, either because there is no default
        // owner or in AppName.of.
        String text = coordinates == null ? "" : coordinates.trim();
        // The limit -1 keeps trailing empty parts. "acme/" splits into "acme" and "", and
        // AppName.of then rejects the empty name; without the limit it would be read as the bare
        // name acme.
        String[] parts = text.split("/", -1);
        // Rejects three or more parts (a/b/c), an owner that is empty or contains whitespace or
        // ':' (as in "/web"), and a bare name when there is no default owner to supply.
        if (parts.length > 2 || (parts.length == 2 && !parts[0].matches("[^\\s:]+")) || (parts.length == 1 && defaultOwner == null)) {
            throw new FentatraException("Invalid app coordinates: " + coordinates + " (expected " + (defaultOwner == null ? "owner/name" : "name or owner/name") + ")");
        }
        this.owner = parts.length == 2 ? new Owner(parts[0]) : defaultOwner;
        this.name = AppName.of(parts[parts.length - 1]);
    }

    AppCoordinates(Owner owner, AppName name) {
        this.owner = owner;
        this.name = name;
    }

    /**
     * Null yields null.
     */
    public static AppCoordinates of(String coordinates, Owner defaultOwner) {
        return coordinates == null ? null : new AppCoordinates(coordinates, defaultOwner);
    }

    public static boolean validate(String coordinates, Owner defaultOwner) {
        try {
            new AppCoordinates(coordinates, defaultOwner);
            return true;
        } catch (FentatraException e) {
            return false;
        }
    }

    public Owner getOwner() {
        return owner;
    }

    public AppName getName() {
        return name;
    }

    /**
     * Same as toString().
     */
    public String getCoordinates() {
        return owner + "/" + name;
    }

    @Override
    public int compareTo(AppCoordinates o) {
        int result = owner.getOwner().compareTo(o.owner.getOwner());
        // Owner text is compared first and the name only breaks ties, so acme/zeta sorts before
        // bravo/alpha.
        return result != 0 ? result : name.getName().compareTo(o.name.getName());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AppCoordinates && owner.equals(((AppCoordinates) o).owner) && name.equals(((AppCoordinates) o).name);
    }

    @Override
    public int hashCode() {
        return owner.hashCode() * 31 + name.hashCode();
    }

    @Override
    public String toString() {
        return getCoordinates();
    }
}
