/*
 * Checks that BarcodeDecoder.decodificar returns the number held in a code only when its check
 * digits match, and an empty string otherwise.
 */
package ar.com.mineren.mobile.model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BarcodeDecoderTest {

    @Test
    public void codeGivesItsNumberOnlyWhenItsCheckDigitsFit() {
        assertEquals("4508321", new BarcodeDecoder().decodificar("8760362444"));
        // Only the last digit differs from the code above, so the check digits no longer match and
        // decodificar returns an empty string instead of a number.
        assertEquals("", new BarcodeDecoder().decodificar("8760362445"));
    }
}
