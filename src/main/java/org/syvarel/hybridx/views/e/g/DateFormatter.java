package org.syvarel.hybridx.views.e.g;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The picker's date hint: the month an item was taken in. */
public class DateFormatter {
    public static String format(long time) {
        return new SimpleDateFormat("yyyy/MM", Locale.getDefault()).format(new Date(time));
    }
}
