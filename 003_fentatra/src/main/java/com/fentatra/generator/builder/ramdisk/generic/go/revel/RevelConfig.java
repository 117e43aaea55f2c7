/*
 * Parses the text of a Revel app.conf with ini4j and turns its HTTP settings into at most one
 * named port. Any parse or port error is logged as a warning and adds nothing, so callers then
 * just see an empty map.
 */
package com.fentatra.generator.builder.ramdisk.generic.go.revel;

import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.port.Protocol;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.ini4j.Wini;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents Revel config file (parsed).
 *
 */
public class RevelConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(RevelConfig.class);

    private final Map<PortName, Port> ports = new HashMap<>();

    public RevelConfig(String appConfString) {
        try {
            // A "[default]" header is prepended so that keys appearing before any section header
            // fall into a section that can be read.
            Wini ini = new Wini(new StringReader("[default]\n" + appConfString));
            // Only the exact string "true" selects HTTPS; a missing or differently spelled value
            // means HTTP.
            boolean isHttps = "true".equals(ini.get("default", "http.ssl"));

            addPort(isHttps? PortName.HTTPS : PortName.HTTP, isHttps? Protocol.HTTPS : Protocol.HTTP, ini.get("default", "http.port"));
        } catch (Exception ex) { LOGGER.warn("Unable to parse app.conf: " + ex.getMessage()); }
    }

    /**
     * A missing or non-numeric port makes parseInt throw, which is caught here, so the map stays
     * empty.
     */
    private void addPort(PortName portName, Protocol protocol, String port) { try { ports.put(portName, Port.of(Integer.parseInt(port) + "/" + protocol)); } catch (Exception ex) { LOGGER.warn("Invalid port definition in app.conf (" + portName + " -> " + port + "): " + ex.getMessage()); } }

    public Map<PortName, Port> getPorts() { return ports; }
}
