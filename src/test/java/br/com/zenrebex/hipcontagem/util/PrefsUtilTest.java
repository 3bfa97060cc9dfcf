/*
 * Checks PrefsUtil's static validators and its saved settings under Robolectric. These cover CNPJ
 * check digits and length, the allowed scale barcode sizes and the scale check digit, the
 * dd/MM/yyyy date pattern, and values written to preferences that read back as strings.
 */
package br.com.zenrebex.hipcontagem.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class PrefsUtilTest {

    @Test
    public void cnpjCheckDigits() {
        // Under the standard mod-11 rule, weights 5,4,3,2,9,8,7,6,5,4,3,2 over 112223330001 sum to
        // 102. The remainder is 3, so the first digit is 8, and the second, computed the same way,
        // is 1.
        assertTrue(PrefsUtil.validaCNPJ("11222333000181"));
        assertFalse(PrefsUtil.validaCNPJ("11222333000182"));
        // Equal digits are refused even though their check digits would add up.
        assertFalse(PrefsUtil.validaCNPJ("11111111111111"));
        // Thirteen digits are refused.
        assertFalse(PrefsUtil.validaCNPJ("1122233300018"));
    }

    @Test
    public void scaleBarcodeChecks() {
        assertTrue(PrefsUtil.tamanhosPermitidosCodigosBarrasBalanca.contains(13));
        assertFalse(PrefsUtil.tamanhosPermitidosCodigosBarrasBalanca.contains(8));
        assertTrue(PrefsUtil.validacaoCodigoBalanca("2012340015000"));
        // Weights 1 and 3 alternating over the first twelve digits sum to 40, so an EAN-13 check
        // digit of 0 is expected and the ending 5 fails.
        assertFalse(PrefsUtil.validacaoCodigoBalanca("2012340015005"));
        assertFalse(PrefsUtil.validacaoCodigoBalanca("20123400150A0"));
    }

    @Test
    public void dateRegex() {
        assertTrue(Pattern.matches(PrefsUtil.regexData, "25/12/2030"));
        // Day 32 and month 13 are out of range, and slashes are required.
        assertFalse(Pattern.matches(PrefsUtil.regexData, "32/12/2030"));
        assertFalse(Pattern.matches(PrefsUtil.regexData, "25/13/2030"));
        assertFalse(Pattern.matches(PrefsUtil.regexData, "25122030"));
    }

    @Test
    public void savedSettingsReadBack() {
        Context context = RuntimeEnvironment.getApplication();
        // The first run has no saved preferences yet.
        assertTrue(PrefsUtil.semPreferencias(context));
        PrefsUtil.saveLoja(context, 12, 3);
        PrefsUtil.saveReenvaPreContagem(context, true);
        PrefsUtil.saveDigitoBalanca(context, 7);
        assertFalse(PrefsUtil.semPreferencias(context));
        // The getters return strings, so numbers and booleans are compared as text or parsed back.
        assertEquals("12", PrefsUtil.getLoja(context));
        assertEquals("3", PrefsUtil.getLojaPosition(context));
        assertTrue(Boolean.parseBoolean(PrefsUtil.getReenviaPreContagem(context)));
        assertEquals(7, Integer.parseInt(PrefsUtil.getDigitoBalanca(context)));
    }
}
