/*
 * Checks a spec's settings and throws FentatraException when one is invalid.
 */
package com.fentatra.generator.image.spec;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.port.Protocol;
import com.fentatra.base.util.StringUtils;

public class ImageSpecValidator {
    private final ImageSpec spec;

    public ImageSpecValidator(ImageSpec spec) {
        this.spec = spec;
    }

    /**
     * The healthcheck is an HTTP(S) request, so the port must be one of the spec's ports and speak
     * http or https.
     */
    public void validateHealthcheckPort(PortName port) {
        // Returns null for a name that is not a key of the spec's ports.
        Port healthcheckPort = spec.getPorts().get(port);
        if (healthcheckPort == null) {
            // The message lists every accepted name, e.g. "Unknown healthcheck port: x (Should be
            // one of: http, admin)".
            throw new FentatraException("Unknown healthcheck port: " + port + " (Should be one of: " + StringUtils.collectionToDelimitedString(spec.getPorts().keySet(), ", ") + ")");
        }
        // A port that exists is still rejected when it uses any protocol other than these two.
        if (Protocol.HTTP != healthcheckPort.getProtocol() && Protocol.HTTPS != healthcheckPort.getProtocol()) {
            throw new FentatraException("Invalid healthcheck port: " + port + " uses " + healthcheckPort.getProtocol() + " => the healthcheck port must be an http or https port");
        }
    }
}
