package com.fentatra.client.core.internal.platform;

import com.fentatra.base.logs.Logs;
import com.fentatra.base.types.IpAddress;
import com.fentatra.generator.config.InstanceId;
import com.fentatra.generator.image.Image;

import java.util.Date;

/**
 * Represents a running image instance.
 */
public interface Instance extends Comparable<Instance> {
    /**
     * Returns the instance id
     *
     * @return The instance id
     */
    InstanceId getId();

    /**
     * Returns the type specifier for the vm
     *
     * @return the vm type
     */
    String getType();

    /**
     * Returns the image used to create this instance
     *
     * @return the image
     */
    Image getImage();

    /**
     * Returns the payload ip address
     *
     * @return The payload ip address
     */
    IpAddress getIpAddress();

    /**
     * Returns the public url at which the instance may be accessed
     *
     * @return the url
     */
    String getPayloadUrl();

    /**
     * The time the instance was launched
     *
     * @return The time the instance was launched
     */
    Date getLaunchTime();

    /**
     * Returns the boot logs.
     * @return The boot logs.
     */
    Logs bootLogs();

    /**
     * Returns the platform that the instance belongs to.
     *
     * @return the platform
     */
    Platform getPlatform();

    /**
     * destroy this instance
     */
    void destroy();
}
