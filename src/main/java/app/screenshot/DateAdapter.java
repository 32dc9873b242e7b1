/*
 * Converts java.util.Date values to and from JSON strings for Gson. FACTORY gives out a new
 * adapter only when the requested raw type is exactly Date, so subclasses are not matched. Reading
 * tries each entry of formats in list order and keeps the first that parses. If none does, it
 * falls back to ISO 8601 and throws JsonSyntaxException only when that fails too. Writing always
 * uses the first format, so output does not depend on the device locale, and both directions are
 * synchronized because the shared DateFormat objects hold mutable parse state.
 */
package app.screenshot;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.bind.util.ISO8601Utils;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class DateAdapter extends TypeAdapter<Date> {
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @SuppressWarnings("unchecked") // we use a runtime check to guarantee that 'T' is Date
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            return typeToken.getRawType() == Date.class ? (TypeAdapter<T>) new DateAdapter() : null;
        }
    };

    /**
     * List of 1 or more different date formats used for de-serialization attempts.
     * The first of them (default US format) is used for serialization as well.
     */
    public final List<DateFormat> formats
            = new ArrayList<>();

    public DateAdapter() {
        // Index 0 is the US medium date-time style, which write uses on every device.
        formats.add(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.US));
        if (!Locale.getDefault().equals(Locale.US)) {
            // The device-locale style is added only when it differs from US, so the same style is
            // never tried twice.
            formats.add(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM));
        }
        if (JavaVersion.majorVersion >= 9) {
            // On runtime version 9 and later, this fixed US pattern is also tried, for text such
            // as "Jan 5, 2020 3:04:05 PM".
            formats.add(new SimpleDateFormat("MMM d, yyyy" + " " + "h:mm:ss a", Locale.US));
        }
    }


    /** {@inheritDoc} */
    @Override
    public Date read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        return parse(in.nextString());
    }

    public final synchronized Date parse(String json) {
        for (DateFormat format : formats) {
            try {
                // A DateFormat accepts text whose beginning matches and ignores the rest; a
                // ParseException just moves on to the next format.
                return format.parse(json);
            } catch (ParseException ignored) {
            }
        }
        try {
            return ISO8601Utils.parse(json, new ParsePosition(0));
        } catch (ParseException e) {
            throw new JsonSyntaxException(json, e);
        }
    }


    /** {@inheritDoc} */
    @Override
    public synchronized void write(JsonWriter out, Date value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        DateFormat dateFormat = formats.get(0);
        String dateFormatAsString = dateFormat.format(value);
        out.value(dateFormatAsString);
    }
}
