package com.fentatra.client.core.internal.platform;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.port.Port;
import com.fentatra.base.types.IpAddress;

/**
 * Represents the Development Virtual Machine
 */
public interface DevVM {

    /**
     * Gets the ip through which connection to virtual machine is possible
     *
     * @return the ip
     */
    IpAddress getInstanceAccessibleIpAddress();

    /**
     * Gets the access port for the given database type, if available.
     *
     * @return the local instance port if available
     */
    Port getLocalPort(DbType port);

    /**
     * Gets the tcp port used by the dev instance, that connects to a particular database
     * @param port which port do you want to get - db
     *
     * @return the Instance port
     */
    Port getInstancePort(DbType port);

    /**
     * Will start the VM or create it if it is missing
     */
    void createOrStart();

    /**
     * Stop the VM if running and accessible.
     */
    void stop();

    /**
     * Checks if the VM is running and accessible
     *
     * @return true if running and accessible, else false
     */
    boolean isRunning();

    /**
     * Returns the platform that the vm belongs to.
     *
     * @return the platform
     */
    Platform getPlatform();

    /**
     * Obliterate the VMs hard disk reclaiming the disk space
     */
    void destroy();
}
