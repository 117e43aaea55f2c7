/*
 * Lists the EC2 instance types the program can offer, each with its API name, a readable CPU and
 * memory summary, and the regions it is excluded from. A caller turns a stored or typed name back
 * into a constant with fromName, and toString gives the same name back, so a value written with
 * toString can be read with fromName. Callers that filter by region read getUnavailableRegions.
 * The constants are fixed when the class loads and are never changed afterwards.
 */
package com.fentatra.base.aws;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Constants are grouped by family and listed from smallest to largest size. fromName lists them in
 * this same order when it rejects a name.
 */
public enum AwsInstanceType {
    /**
     * With no regions after the description, the varargs array is empty, so getUnavailableRegions
     * returns an empty list for this group.
     */
    T2_NANO     ("t2.nano",       "1 vCPU, 0.5 GB RAM"),
    T2_MICRO    ("t2.micro",      "1 vCPU, 1 GB RAM"),
    T2_SMALL    ("t2.small",      "1 vCPU, 2 GB RAM"),
    T2_MEDIUM   ("t2.medium",     "2 vCPU, 4 GB RAM"),
    T2_LARGE    ("t2.large",      "2 vCPU, 8 GB RAM"),
    T2_XLARGE   ("t2.xlarge",     "4 vCPU, 16 GB RAM"),
    T2_2XLARGE  ("t2.2xlarge",    "8 vCPU, 32 GB RAM"),

    /**
     * Each M5 constant lists the same eight regions. A region added to one size and not the others
     * would make sizes in this family differ in where they can be used.
     */
    M5_LARGE    ("m5.large",      "2 vCPU, 8 GB RAM",             AwsRegion.AP_NORTHEAST_1, AwsRegion.AP_NORTHEAST_2, AwsRegion.AP_SOUTH_1, AwsRegion.AP_SOUTHEAST_1, AwsRegion.AP_SOUTHEAST_2, AwsRegion.CA_CENTRAL_1, AwsRegion.EU_CENTRAL_1, AwsRegion.SA_EAST_1),
    M5_XLARGE   ("m5.xlarge",     "4 vCPU, 16 GB RAM",            AwsRegion.AP_NORTHEAST_1, AwsRegion.AP_NORTHEAST_2, AwsRegion.AP_SOUTH_1, AwsRegion.AP_SOUTHEAST_1, AwsRegion.AP_SOUTHEAST_2, AwsRegion.CA_CENTRAL_1, AwsRegion.EU_CENTRAL_1, AwsRegion.SA_EAST_1),
    M5_2XLARGE  ("m5.2xlarge",    "8 vCPU, 32 GB RAM",            AwsRegion.AP_NORTHEAST_1, AwsRegion.AP_NORTHEAST_2, AwsRegion.AP_SOUTH_1, AwsRegion.AP_SOUTHEAST_1, AwsRegion.AP_SOUTHEAST_2, AwsRegion.CA_CENTRAL_1, AwsRegion.EU_CENTRAL_1, AwsRegion.SA_EAST_1),
    M5_4XLARGE  ("m5.4xlarge",    "16vCPU, 64 GB RAM",            AwsRegion.AP_NORTHEAST_1, AwsRegion.AP_NORTHEAST_2, AwsRegion.AP_SOUTH_1, AwsRegion.AP_SOUTHEAST_1, AwsRegion.AP_SOUTHEAST_2, AwsRegion.CA_CENTRAL_1, AwsRegion.EU_CENTRAL_1, AwsRegion.SA_EAST_1),
    M5_12XLARGE ("m5.12xlarge",   "48 vCPU, 192 GB RAM",          AwsRegion.AP_NORTHEAST_1, AwsRegion.AP_NORTHEAST_2, AwsRegion.AP_SOUTH_1, AwsRegion.AP_SOUTHEAST_1, AwsRegion.AP_SOUTHEAST_2, AwsRegion.CA_CENTRAL_1, AwsRegion.EU_CENTRAL_1, AwsRegion.SA_EAST_1),
    M5_24XLARGE ("m5.24xlarge",   "96 vCPU, 384 GB RAM",          AwsRegion.AP_NORTHEAST_1, AwsRegion.AP_NORTHEAST_2, AwsRegion.AP_SOUTH_1, AwsRegion.AP_SOUTHEAST_1, AwsRegion.AP_SOUTHEAST_2, AwsRegion.CA_CENTRAL_1, AwsRegion.EU_CENTRAL_1, AwsRegion.SA_EAST_1),

    M4_LARGE    ("m4.large",      "2 vCPU, 8 GB RAM"),
    M4_XLARGE   ("m4.xlarge",     "4 vCPU, 16 GB RAM"),
    M4_2XLARGE  ("m4.2xlarge",    "8 vCPU, 32 GB RAM"),
    M4_4XLARGE  ("m4.4xlarge",    "16vCPU, 64 GB RAM"),
    M4_10XLARGE ("m4.10xlarge",   "40 vCPU, 160 GB RAM"),
    M4_16XLARGE ("m4.16xlarge",   "64 vCPU, 256 GB RAM"),

    /**
     * The M3 and C3 groups share one list of five regions.
     */
    M3_MEDIUM   ("m3.medium",     "1 vCPU, 3.75 GB RAM",          AwsRegion.AP_NORTHEAST_2, AwsRegion.AP_SOUTH_1, AwsRegion.CA_CENTRAL_1, AwsRegion.EU_WEST_2, AwsRegion.US_EAST_2),
    M3_LARGE    ("m3.large",      "2 vCPU, 7.5 GB RAM",           AwsRegion.AP_NORTHEAST_2, AwsRegion.AP_SOUTH_1, AwsRegion.CA_CENTRAL_1, AwsRegion.EU_WEST_2, AwsRegion.US_EAST_2),
    M3_XLARGE   ("m3.xlarge",     "4 vCPU, 15 GB RAM",            AwsRegion.AP_NORTHEAST_2, AwsRegion.AP_SOUTH_1, AwsRegion.CA_CENTRAL_1, AwsRegion.EU_WEST_2, AwsRegion.US_EAST_2),
    M3_2XLARGE  ("m3.2xlarge",    "8 vCPU, 30 GB RAM",            AwsRegion.AP_NORTHEAST_2, AwsRegion.AP_SOUTH_1, AwsRegion.CA_CENTRAL_1, AwsRegion.EU_WEST_2, AwsRegion.US_EAST_2),

    C5_LARGE    ("c5.large",      "2 vCPU, 4 GB RAM",             AwsRegion.AP_NORTHEAST_1, AwsRegion.AP_NORTHEAST_2, AwsRegion.AP_SOUTH_1, AwsRegion.AP_SOUTHEAST_1, AwsRegion.AP_SOUTHEAST_2, AwsRegion.CA_CENTRAL_1, AwsRegion.EU_CENTRAL_1, AwsRegion.SA_EAST_1),
    C5_XLARGE   ("c5.xlarge",     "4 vCPU, 8 GB RAM",             AwsRegion.AP_NORTHEAST_1, AwsRegion.AP_NORTHEAST_2, AwsRegion.AP_SOUTH_1, AwsRegion.AP_SOUTHEAST_1, AwsRegion.AP_SOUTHEAST_2, AwsRegion.CA_CENTRAL_1, AwsRegion.EU_CENTRAL_1, AwsRegion.SA_EAST_1),
    C5_2XLARGE  ("c5.2xlarge",    "8 vCPU, 16 GB RAM",            AwsRegion.AP_NORTHEAST_1, AwsRegion.AP_NORTHEAST_2, AwsRegion.AP_SOUTH_1, AwsRegion.AP_SOUTHEAST_1, AwsRegion.AP_SOUTHEAST_2, AwsRegion.CA_CENTRAL_1, AwsRegion.EU_CENTRAL_1, AwsRegion.SA_EAST_1),
    C5_4XLARGE  ("c5.4xlarge",    "16 vCPU, 32 GB RAM",           AwsRegion.AP_NORTHEAST_1, AwsRegion.AP_NORTHEAST_2, AwsRegion.AP_SOUTH_1, AwsRegion.AP_SOUTHEAST_1, AwsRegion.AP_SOUTHEAST_2, AwsRegion.CA_CENTRAL_1, AwsRegion.EU_CENTRAL_1, AwsRegion.SA_EAST_1),
    C5_9XLARGE  ("c5.9xlarge",    "36 vCPU, 72 GB RAM",           AwsRegion.AP_NORTHEAST_1, AwsRegion.AP_NORTHEAST_2, AwsRegion.AP_SOUTH_1, AwsRegion.AP_SOUTHEAST_1, AwsRegion.AP_SOUTHEAST_2, AwsRegion.CA_CENTRAL_1, AwsRegion.EU_CENTRAL_1, AwsRegion.SA_EAST_1),
    C5_18XLARGE ("c5.18xlarge",   "72 vCPU, 144 GB RAM",          AwsRegion.AP_NORTHEAST_1, AwsRegion.AP_NORTHEAST_2, AwsRegion.AP_SOUTH_1, AwsRegion.AP_SOUTHEAST_1, AwsRegion.AP_SOUTHEAST_2, AwsRegion.CA_CENTRAL_1, AwsRegion.EU_CENTRAL_1, AwsRegion.SA_EAST_1),

    C4_LARGE    ("c4.large",      "2 vCPU, 3.75 GB RAM"),
    C4_XLARGE   ("c4.xlarge",     "4 vCPU, 7.5 GB RAM"),
    C4_2XLARGE  ("c4.2xlarge",    "8 vCPU, 15 GB RAM"),
    C4_4XLARGE  ("c4.4xlarge",    "16 vCPU, 30 GB RAM"),
    C4_8XLARGE  ("c4.8xlarge",    "32 vCPU, 60 GB RAM"),

    C3_LARGE    ("c3.large",      "2 vCPU, 3.75 GB RAM",          AwsRegion.AP_NORTHEAST_2, AwsRegion.AP_SOUTH_1, AwsRegion.CA_CENTRAL_1, AwsRegion.EU_WEST_2, AwsRegion.US_EAST_2),
    C3_XLARGE   ("c3.xlarge",     "4 vCPU, 7.5 GB RAM",           AwsRegion.AP_NORTHEAST_2, AwsRegion.AP_SOUTH_1, AwsRegion.CA_CENTRAL_1, AwsRegion.EU_WEST_2, AwsRegion.US_EAST_2),
    C3_2XLARGE  ("c3.2xlarge",    "8 vCPU, 15 GB RAM",            AwsRegion.AP_NORTHEAST_2, AwsRegion.AP_SOUTH_1, AwsRegion.CA_CENTRAL_1, AwsRegion.EU_WEST_2, AwsRegion.US_EAST_2),
    C3_4XLARGE  ("c3.4xlarge",    "16 vCPU, 30 GB RAM",           AwsRegion.AP_NORTHEAST_2, AwsRegion.AP_SOUTH_1, AwsRegion.CA_CENTRAL_1, AwsRegion.EU_WEST_2, AwsRegion.US_EAST_2),
    C3_8XLARGE  ("c3.8xlarge",    "32 vCPU, 60 GB RAM",           AwsRegion.AP_NORTHEAST_2, AwsRegion.AP_SOUTH_1, AwsRegion.CA_CENTRAL_1, AwsRegion.EU_WEST_2, AwsRegion.US_EAST_2),

    /**
     * The R4 group, like the T2, M4 and C4 groups, passes no regions and so has an empty exclusion
     * list.
     */
    R4_LARGE    ("r4.large",      "2 vCPU, 15.25 GB RAM"),
    R4_XLARGE   ("r4.xlarge",     "4 vCPU, 30.5 GB RAM"),
    R4_2XLARGE  ("r4.2xlarge",    "8 vCPU, 61 GB RAM"),
    R4_4XLARGE  ("r4.4xlarge",    "16 vCPU, 122 GB RAM"),
    R4_8XLARGE  ("r4.8xlarge",    "32 vCPU, 244 GB RAM"),
    R4_16XLARGE ("r4.16xlarge",   "64 vCPU, 488 GB RAM"),

    /**
     * R3 excludes only two regions, the shortest non-empty list in the enum.
     */
    R3_LARGE    ("r3.large",      "2 vCPU, 15 GB RAM",             AwsRegion.CA_CENTRAL_1, AwsRegion.EU_WEST_2),
    R3_XLARGE   ("r3.xlarge",     "4 vCPU, 30.5 GB RAM",           AwsRegion.CA_CENTRAL_1, AwsRegion.EU_WEST_2),
    R3_2XLARGE  ("r3.2xlarge",    "8 vCPU, 61 GB RAM",             AwsRegion.CA_CENTRAL_1, AwsRegion.EU_WEST_2),
    R3_4XLARGE  ("r3.4xlarge",    "16 vCPU, 122 GB RAM",           AwsRegion.CA_CENTRAL_1, AwsRegion.EU_WEST_2),
    /**
     * The semicolon ends the constant list; fields and methods follow.
     */
    R3_8XLARGE  ("r3.8xlarge",    "32 vCPU, 244 GB RAM",           AwsRegion.CA_CENTRAL_1, AwsRegion.EU_WEST_2);

    private final String name;
    private final String description;
    /**
     * Fixed-size list made by Arrays.asList over the constructor's varargs array. Each constant
     * gets its own array, so the lists are not shared between constants.
     */
    private final Collection<AwsRegion> unavailableRegions;

    /**
     * Only the constants above call this. Java fills the varargs parameter with a new array, which
     * is empty when no regions are given.
     */
    AwsInstanceType(String name, String description, AwsRegion... unavailableRegions) {
        this.name = name;
        this.description = description;
        // Arrays.asList wraps the array without copying it and returns a fixed-size list. Calling
        // add or remove on the result throws UnsupportedOperationException.
        this.unavailableRegions = Arrays.asList(unavailableRegions);
    }

    /**
     * This returns the API name, so "" + T2_MICRO gives "t2.micro". Enum.valueOf still expects the
     * constant name "T2_MICRO", so parse strings with fromName instead.
     */
    @Override
    public final String toString() {
        return name;
    }

    public final String getName() {
        return name;
    }

    public final String getDescription() {
        return description;
    }

    /**
     * Every call returns the same list object. Its size cannot change, because it comes from
     * Arrays.asList.
     */
    public final Collection<AwsRegion> getUnavailableRegions() {
        return unavailableRegions;
    }

    /**
     * Scans the constants in declaration order and returns the first whose name equals the
     * argument exactly, case included. For example, "c5.large" returns C5_LARGE, while "C5.LARGE"
     * or " c5.large" falls through to the exception. A null argument matches nothing, since
     * equals(null) is false, so the exception message contains "null".
     */
    public static AwsInstanceType fromName(String name) {
        for (AwsInstanceType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }

        // This second pass runs only on failure. It collects every name in declaration order for
        // the error message, so the lookup itself does no extra work.
        List<String> names = new ArrayList<String>();
        for (AwsInstanceType type : values()) {
            names.add(type.getName());
        }
        // The message repeats the rejected input and the valid names joined with ", ". For
        // example, "x1.large" gives "Invalid AWS instance type: x1.large (Possible values:
        // t2.nano, t2.micro, ...)".
        throw new FentatraException("Invalid AWS instance type: " + name + " (Possible values: " + StringUtils.collectionToDelimitedString(names, ", ") + ")");
    }
}
