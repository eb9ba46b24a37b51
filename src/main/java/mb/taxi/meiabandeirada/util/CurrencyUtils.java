/*
 * Formats numeric strings as Brazilian real amounts with one pt-BR currency formatter set up once
 * in a static block.
 */
package mb.taxi.meiabandeirada.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class CurrencyUtils {

    /** Single shared pt-BR currency formatter — built once, reused by every format call. */
    public static final DecimalFormat FORMATTER;

    static {
        FORMATTER = (DecimalFormat) NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
        String brCurrencySymbol = FORMATTER.getCurrency().getSymbol();
        // These prefixes replace the locale defaults so the symbol is always followed by a space,
        // for example "1234.5" becomes "R$ 1.234,50" and "-3" becomes "-R$ 3,00".
        FORMATTER.setNegativePrefix("-" + brCurrencySymbol + " ");
        FORMATTER.setNegativeSuffix("");
        FORMATTER.setPositivePrefix(brCurrencySymbol + " ");
    }

    public static String format(final String value) {
        // A string BigDecimal cannot parse throws NumberFormatException here.
        return FORMATTER.format(new BigDecimal(value));
    }
}
