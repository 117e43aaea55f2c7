/*
 * Checks MacAddress built from six bytes or from dash-separated hex text. Both must give equal
 * values and hash codes, while other lengths and non-hex text throw.
 */
package com.fentatra.base.types;

import com.fentatra.base.exception.FentatraException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class MacAddressTest {
    @Test
    void textAndBytesGiveTheSameAddress() {
        MacAddress fromText = MacAddress.of("00-15-5D-01-0A-FF");
        MacAddress fromBytes = MacAddress.of(new byte[]{0x00, 0x15, 0x5d, 0x01, 0x0a, (byte) 0xff});
        assertEquals(fromBytes, fromText);
        assertEquals(fromBytes.hashCode(), fromText.hashCode());
        // The text form is lowercase and colon-separated whatever the input used. getBytes returns
        // the bytes of that text, not the six raw address bytes.
        assertEquals("00:15:5d:01:0a:ff", fromText.toString());
        assertArrayEquals("00:15:5d:01:0a:ff".getBytes(), fromBytes.getBytes());
    }

    @Test
    void refusesOtherLengthsAndText() {
        assertThrows(FentatraException.class, () -> MacAddress.of(new byte[8]));
        assertThrows(FentatraException.class, () -> MacAddress.of("00-15-5D-01-0A"));
        assertThrows(FentatraException.class, () -> MacAddress.of("MacAddress"));
    }
}
