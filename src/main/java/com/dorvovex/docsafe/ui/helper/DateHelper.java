/*
 * Converts between backend date strings ("yyyy-MM-dd" and "yyyy-MM-dd'T'HH:mm:ss") and the dotted
 * display formats, and formats Date values for display. As a singleton, it keeps five
 * SimpleDateFormat instances that every method reuses. Parse failures are logged and returned as
 * null rather than thrown, and the string methods that check their input return null for null.
 */
package com.dorvovex.docsafe.ui.helper;

import com.google.inject.Singleton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import roboguice.util.Ln;

@Singleton
public final class DateHelper {
    private final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd",
            Locale.getDefault());
    private final SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss",
            Locale.getDefault());
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy",
            Locale.getDefault());
    private final SimpleDateFormat shortDateFormat = new SimpleDateFormat("dd.MM.yy",
            Locale.getDefault());
    private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
            "dd.MM.yyyy HH:mm",
            Locale.getDefault());

    /**
     * Takes a display date in "dd.MM.yyyy" form and returns the backend "yyyy-MM-dd" form of it,
     * or null if it cannot be parsed.
     */
    public final String toBackendDate(final String date) {
        try {
            return isoDateFormat.format(dateFormat.parse(date));
        } catch (final ParseException e) {
            Ln.e(e, "Could not parse the date %s", date);
            return null;
        }
    }

    public final String formatDateTime(final Date date) {
        return dateTimeFormat.format(date);
    }

    /**
     * Goes the other way from toBackendDate: a backend date is reparsed and printed in the
     * "dd.MM.yyyy" display form.
     */
    public final String toLocalDate(final String backendDate) {
        if (backendDate != null) {
            try {
                return dateFormat.format(isoDateFormat.parse(backendDate));
            } catch (final ParseException e) {
                Ln.e(e, "Could not format the backendDate %s", backendDate);
                return null;
            }
        } else {
            return null;
        }
    }

    public final String formatDate(final Date date) {
        return dateFormat.format(date);
    }

    public final String toShortLocalDate(final String backendDate) {
        if (backendDate != null) {
            try {
                // Same as toLocalDate, but the year is printed with only two digits.
                return shortDateFormat.format(isoDateFormat.parse(backendDate));
            } catch (final ParseException e) {
                Ln.e(e, "Could not format the backendDate %s", backendDate);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Expects the full backend date-time with the 'T' separator and seconds; a date-only backend
     * string fails to parse here and yields null.
     */
    public final String toLocalDateTime(final String backendDate) {
        if (backendDate != null) {
            try {
                return dateTimeFormat.format(isoDateTimeFormat.parse(backendDate));
            } catch (final ParseException e) {
                Ln.e(e, "Could not format the backendDateTime %s", backendDate);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Parses the display format, not the backend format, so a "yyyy-MM-dd" input is not read as
     * intended.
     */
    public final Date parseDate(final String date) {
        if (date != null) {
            try {
                return dateFormat.parse(date);
            } catch (final ParseException e) {
                Ln.e(e, "Could not format the backendDateTime %s", date);
                return null;
            }
        } else {
            return null;
        }
    }
}
