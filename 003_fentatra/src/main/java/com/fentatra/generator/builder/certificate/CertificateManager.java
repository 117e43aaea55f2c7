/*
 * Declares a single lookup that returns PKCS#12 bytes for an app's coordinates.
 */
package com.fentatra.generator.builder.certificate;

import com.fentatra.base.coordinates.AppCoordinates;

public interface CertificateManager {

    byte[] getPkcs12ForApp(AppCoordinates appCoordinates);

}
