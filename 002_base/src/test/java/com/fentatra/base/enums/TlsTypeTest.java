/*
 * Checks that ACM TLS accepts a load-balanced app and throws for a single-instance one, while NONE
 * accepts a single instance.
 */
package com.fentatra.base.enums;

import com.fentatra.base.exception.FentatraException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertThrows;

class TlsTypeTest {
    @Test
    void acmNeedsALoadBalancedApp() {
        TlsType.ACM.ensureSupports(AppType.LOAD_BALANCED);
        TlsType.NONE.ensureSupports(AppType.SINGLE_INSTANCE);
        assertThrows(FentatraException.class, () -> TlsType.ACM.ensureSupports(AppType.SINGLE_INSTANCE));
    }
}
