/*
 * Turns a loosely typed value made of maps, lists, numbers and strings into an event object. The
 * kind of event is chosen by the numeric "type" entry, and "params" is read in the shape that kind
 * needs. Any input that does not fit gives a plain e, so callers never receive null.
 */
package com.startapp.sdk.f.a;

import com.startapp.sdk.adsbase.infoevents.InfoEventCategory;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parses map based event descriptions into event objects.
 */
public final class f {

	public int a;
	public String b;

	/**
	 * Parses the given object and returns the matching event object.
	 * Falls back to a default event when the object cannot be parsed.
	 *
	 * @param json - object to be parsed.
	 * @return parsed event object.
	 */
	public static e a(Object json) {
		if (json instanceof Map) {
			Map map = (Map) json;
			Object typeObj = map.get("type");
			Object params = map.get("params");
			if (typeObj instanceof Number) {
				// A fractional type truncates to its integer part, so 3.7 is handled as type 3.
				int type = ((Number) typeObj).intValue();
				// Type 3 needs a map with a string "action" and optional "extras", type 2 needs a
				// list of category names, and type 1 needs a number. A shape mismatch breaks out
				// to the default, and so does any other type.
				switch (type) {
					case 3:
						if (params instanceof Map) {
							Map actionParams = (Map) params;
							Object action = actionParams.get("action");
							if (action instanceof String) {
								Object extras = actionParams.get("extras");
								Map<String, String> finalExtras = new HashMap<>();
								// If extras are missing or are not a map, the map stays empty and
								// b is still built, with no extras.
								if (extras instanceof Map) {
									Set<Map.Entry> entries = ((Map) extras).entrySet();
									for (Map.Entry entry : entries) {
										Object key = entry.getKey();
										if (key instanceof String) {
											// Values of any type are kept as their string form, so
											// a null value becomes the text "null"; entries whose
											// keys are not strings are dropped.
											finalExtras.put((String) key, String.valueOf(entry.getValue()));
										}
									}
								}
								return new b((String) action, finalExtras);
							}
						}

						break;
					case 2:
						if (params instanceof List) {

							List<InfoEventCategory> categories = new LinkedList<>();
							List array = (List) params;
							for (Object o : array) {
								if (o instanceof String) {
									// Entries that are not strings are skipped, and so are names
									// for which InfoEventCategory.a returns null.
									InfoEventCategory category = InfoEventCategory.a((String) o);
									if (category != null) {
										categories.add(category);
									}
								}
							}

							// If no name matched a known category, fall through to the default
							// instead of returning an empty list.
							if (categories.size() > 0) {
								return new c(categories);
							}
						}
						break;
					case 1:
						if (params instanceof Number) {
							// A fractional params value is truncated, so 2.9 becomes 2.
							return new a(((Number) params).intValue());
						}
						break;
				}
			}
		}
		// Reached for a non-map input, a missing or unhandled type, or params of the wrong shape.
		return new e();
	}
}
