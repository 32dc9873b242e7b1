/*
 * Feeds hand-built event maps, and one value that is not a map, to f.a, and checks the class and
 * fields of each result, for well-formed input and for malformed input.
 */
package com.startapp.sdk.f.a;

import static org.junit.Assert.assertEquals;

import com.startapp.sdk.adsbase.infoevents.InfoEventCategory;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class EventParserTest {

    /**
     * Both parts are typed Object, so a case can pass the wrong type of value, as the last checks
     * do.
     */
    private static Map<String, Object> event(Object type, Object params) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", type);
        map.put("params", params);
        return map;
    }

    @Test
    public void eachTypeGivesItsEventAndAnythingElseTheDefault() {
        assertEquals(7, ((a) f.a(event(1, 7))).value);

        c categories = (c) f.a(event(2, Arrays.asList("ERROR", "unknown", 5, "GENERAL")));
        assertEquals(Arrays.asList(InfoEventCategory.ERROR, InfoEventCategory.GENERAL), categories.categories);

        Map<Object, Object> extras = new HashMap<>();
        extras.put("count", 5);
        extras.put(3, "not a string key");
        Map<String, Object> params = new HashMap<>();
        params.put("action", "open");
        params.put("extras", extras);
        // The type here is the Double 3.7 rather than an Integer, and extras mixes a String key
        // with the Integer key 3.
        b action = (b) f.a(event(3.7, params));
        assertEquals("open", action.action);
        assertEquals(Collections.singletonMap("count", "5"), action.extras);

        assertEquals(e.class, f.a(event(2, Collections.singletonList("unknown"))).getClass());
        assertEquals(e.class, f.a(event(1, "7")).getClass());
        assertEquals(e.class, f.a("not a map").getClass());
    }
}
