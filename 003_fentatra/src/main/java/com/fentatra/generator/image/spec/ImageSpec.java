/*
 * A read-only view of an image's settings: where it is published (coordinates), which platforms it
 * targets, its payload and the path and port used to serve it, its ports and healthcheck, its
 * debug flags, its component versions and its Linux, JVM and temp settings.
 */
package com.fentatra.generator.image.spec;

import com.fentatra.base.coordinates.ImageCoordinates;
import com.fentatra.base.enums.AppType;
import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.LogsType;
import com.fentatra.base.enums.PlatformType;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.types.HealthcheckTimeout;
import com.fentatra.base.types.Path;
import com.fentatra.base.types.TmpGB;
import com.fentatra.base.types.Version;
import com.fentatra.generator.payload.Payload;

import java.util.Map;

/**
 * What an image is made of: a spec to fuse, or the description of a fused image.
 */
public interface ImageSpec {
    ImageCoordinates getCoordinates();

    PlatformType[] getPlatforms();

    boolean isLive();

    Payload getPayload();

    Path getPayloadPath();

    PortName getPayloadPort();

    AppType getAppType();

    DbType getDbType();

    LogsType getLogsType();

    /**
     * Keyed by port name; ImageSpecValidator looks up a healthcheck port name in this map.
     */
    Map<PortName, Port> getPorts();

    boolean isHealthcheck();

    Path getHealthcheckPath();

    /**
     * This name is valid only if it is a key of getPorts() whose port uses HTTP or HTTPS.
     */
    PortName getHealthcheckPort();

    HealthcheckTimeout getHealthcheckTimeout();

    boolean isDebug();

    boolean isDebugWait();

    boolean isStrace();

    Map<ComponentId, Version> getComponents();

    String getLinuxArgs();

    JvmSpec getJvm();

    TmpGB getTmp();
}
