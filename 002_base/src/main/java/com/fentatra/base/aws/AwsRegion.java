package com.fentatra.base.aws;

/**
 * AWS regions, as far as instance type availability names them.
 */
public enum AwsRegion {
    AP_NORTHEAST_1,
    AP_NORTHEAST_2,
    AP_SOUTH_1,
    AP_SOUTHEAST_1,
    AP_SOUTHEAST_2,
    CA_CENTRAL_1,
    EU_CENTRAL_1,
    EU_WEST_2,
    SA_EAST_1,
    US_EAST_2
}
