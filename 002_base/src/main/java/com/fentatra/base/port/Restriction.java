package com.fentatra.base.port;

/**
 * Who may reach a port.
 */
public enum Restriction {
    /**
     * Anyone.
     */
    NONE,
    /**
     * Only the user's own IP address (debug and JMX ports).
     */
    OWN_IP
}
