/*
 * Exercises the JSON helpers of app.screenshot the way Gson code uses them. DateAdapter.FACTORY
 * writes dates, reads them back and reads the older text form. DequeCreator and EnumSetCreator act
 * as InstanceCreators whose collections Gson then fills. JsonAdapterFactory builds an adapter from
 * a @JsonAdapter annotation. The tests also cover PrimitiveValue's equality and output, and how an
 * IO failure inside a TypeAdapter surfaces from toJson.
 */
package app.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import org.junit.Test;

import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.EnumSet;
import java.util.GregorianCalendar;

/** The JSON helpers of app.screenshot as a Gson user meets them. */
public class JsonHelpersTest {
    enum Color { RED, GREEN, BLUE }

    @Test
    public void datesRoundTripAndOlderJavaDatesKeepTheirTime() {
        // JavaVersion.majorVersion must match the running JVM's feature release, the number
        // Runtime.version() gives.
        assertEquals(Runtime.version().feature(), JavaVersion.majorVersion);
        Gson gson = new GsonBuilder().registerTypeAdapterFactory(DateAdapter.FACTORY).create();
        // Calendar months count from zero, hence Calendar.JANUARY. The fields are in the default
        // time zone with milliseconds 0, and both parses must reproduce them exactly, because
        // Date.equals compares milliseconds.
        Date date = new GregorianCalendar(2020, Calendar.JANUARY, 5, 13, 2, 3).getTime();

        assertEquals(date, gson.fromJson(gson.toJson(date), Date.class));
        // the form Java 8 wrote
        assertEquals(date, gson.fromJson("\"Jan 5, 2020 1:02:03 PM\"", Date.class));
    }

    @Test
    public void creatorsGiveTheCollectionsGsonFills() {
        ConstructorConstructor constructors = new ConstructorConstructor(Collections.emptyMap());
        // Gson looks up InstanceCreators by the requested type and then by its raw class, so these
        // raw registrations serve Deque<Integer> and EnumSet<Color>. EnumSetCreator gets the full
        // type because an EnumSet needs its element class.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Deque.class, (InstanceCreator<Deque<?>>) type ->
                        (Deque<?>) new DequeCreator(constructors).construct())
                .registerTypeAdapter(EnumSet.class, (InstanceCreator<EnumSet<?>>) type ->
                        (EnumSet<?>) new EnumSetCreator(constructors, type).construct())
                .create();

        Deque<Integer> deque = gson.fromJson("[1,2]", new TypeToken<Deque<Integer>>() {}.getType());
        assertEquals(Arrays.asList(1, 2), Arrays.asList(deque.toArray()));
        assertTrue(deque instanceof ArrayDeque);
        EnumSet<Color> colors = gson.fromJson("[\"BLUE\",\"RED\"]", new TypeToken<EnumSet<Color>>() {}.getType());
        assertEquals(EnumSet.of(Color.RED, Color.BLUE), colors);
    }

    @JsonAdapter(PointJson.class)
    static class Point {
        int x, y;
    }

    static class PointJson implements JsonSerializer<Point>, JsonDeserializer<Point> {
        @Override
        public JsonElement serialize(Point p, Type type, JsonSerializationContext context) {
            // A Point with x 3 and y 4 becomes the JSON string "3,4".
            return new JsonPrimitive(p.x + "," + p.y);
        }

        @Override
        public Point deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            Point p = new Point();
            String[] parts = json.getAsString().split(",");
            p.x = Integer.parseInt(parts[0]);
            p.y = Integer.parseInt(parts[1]);
            return p;
        }
    }

    static class Failing extends TypeAdapter<Object> {
        @Override
        public void write(JsonWriter out, Object value) throws JsonIoFailure {
            throw new JsonIoFailure("cannot write " + value);
        }

        @Override
        public Object read(JsonReader in) {
            return null;
        }
    }

    @Test
    public void annotatedAdaptersPrimitivesAndIoFailures() {
        Gson gson = new Gson();
        // The factory reads Point's @JsonAdapter, finds PointJson and returns an adapter that goes
        // through its serialize and deserialize.
        TypeAdapter<Point> points = new JsonAdapterFactory(new ConstructorConstructor(Collections.emptyMap()))
                .create(gson, TypeToken.get(Point.class));
        Point point = points.fromJsonTree(new JsonPrimitive("3,4"));
        assertEquals("\"3,4\"", points.toJson(point));
        // A null Point never reaches PointJson.serialize, which would read p.x. The adapter writes
        // JSON null itself.
        assertEquals("null", points.toJson(null));

        // An int 1 and a long 1 compare equal, so equality follows the numeric value rather than
        // the boxed type.
        assertEquals(new PrimitiveValue(1), new PrimitiveValue(1L));
        assertEquals("\"a\"", gson.toJson(new PrimitiveValue("a")));
        assertEquals("2.5", gson.toJson(new PrimitiveValue(2.5)));

        try {
            // Gson's toJson wraps an IOException thrown by an adapter in JsonIOException, whose
            // cause is the original failure.
            new GsonBuilder().registerTypeAdapter(Point.class, new Failing()).create().toJson(point);
            throw new AssertionError("no failure");
        } catch (JsonIOException e) {
            assertTrue(e.getCause() instanceof JsonIoFailure);
        }
    }
}
