/*
 * Gson JsonElement holding one boolean, number or string in value, with equality and hashing that
 * compare numbers by value rather than by boxed type. setValue, which every constructor calls,
 * stores a Character as a one-character String and rejects any value that is not a Number, String
 * or boxed primitive. Integral numbers (Byte, Short, Integer, Long, BigInteger) compare through
 * longValue, other numbers through doubleValue, and strings and booleans through equals.
 * getAsJsonPrimitive converts the value into Gson's own JsonPrimitive for writing.
 */
package app.screenshot;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.LazilyParsedNumber;

import java.math.BigInteger;

public final class   PrimitiveValue  extends  JsonElement  {

  public Object value;

    public void setValue(Object primitiveValue) {
        if (primitiveValue instanceof Character) {
            char c = ((Character) primitiveValue).charValue();
		    this.value = String.valueOf(c);
        }  else {
            boolean valid = primitiveValue instanceof Number;
            if(!valid) {
                valid = primitiveValue instanceof String || isAcceptable(primitiveValue);
            }
           // checkArgument throws IllegalArgumentException when valid is false, leaving value
           // unchanged.
           $Gson$Preconditions.checkArgument(valid);
		this.value = primitiveValue;
        }
    }

    public PrimitiveValue(Boolean bool) {
	setValue(bool);
    }

    public PrimitiveValue(Number number) {
	setValue(number);
    }

    public PrimitiveValue(String string) {
	setValue(string);
    }

    private static boolean isAcceptable(Object primitiveValue) {
        if (primitiveValue instanceof String) {
		return true;
	}
	Class<?> classOfPrimitive = primitiveValue.getClass();
	for (Class<?> standardPrimitive : primitiveTypes) {
		if (standardPrimitive.isAssignableFrom(classOfPrimitive)) {
		return true;
		}
	}
        return false;
    }

        @SuppressWarnings("rawtypes")
    public static final Class<?>[] primitiveTypes = { int.class, long.class, short.class, float.class, double.class, byte.class, boolean.class, char.class, Integer.class, Long.class, Short.class, Float.class, Double.class, Byte.class, Boolean.class, Character.class };

    public boolean getAsBoolean() {
        if (value instanceof Boolean) {
		return ((Boolean) value).booleanValue();
	}
        // A string gives true only for "true" in any letter case, as Boolean.parseBoolean does; a
        // numeric value such as 1 gives false.
        return Boolean.parseBoolean(getAsString());
    }

    public Number getAsNumber() {
        // A string is wrapped lazily, so text like "abc" fails only when a numeric getter is
        // called on the returned number.
        return (value instanceof String) ? new LazilyParsedNumber((String) value) : (Number) value;
    }

    public String getAsString() {
        if (value instanceof Number) {
		return getAsNumber().toString();
	}  else if (value instanceof Boolean) {
		return ((Boolean) value).toString();
	} else {
		return (String) value;
	}
    }

    @Override

    public int hashCode() {
        if (value == null) {
            return 31;
        }
        // Integer 5 and Long 5 both hash to 5, in line with equals, which compares integral values
        // through longValue.
        if (isIntegral(this)) {
            long value = getAsNumber().longValue();
            return (int) (value ^ (value >>> 32));
        }

        if (value instanceof Number) {
            // Non-integral numbers hash their double bit pattern, with the high and low 32 bits
            // folded together.
            long value = Double.doubleToLongBits(getAsNumber().doubleValue());
            return (int) (value ^ (value >>> 32));
        }

        return value.hashCode();
    }

    @Override
    public PrimitiveValue deepCopy() {
        // No copy is made: every caller of deepCopy shares this instance and its mutable value.
        return this;
    }

    /** Gson writes a JsonElement only as one of its own kinds: this one is written as a JsonPrimitive. */
    @Override
    public boolean isJsonPrimitive() {
        return true;
    }

    @Override
    public JsonPrimitive getAsJsonPrimitive() {
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        return value instanceof Boolean ? new JsonPrimitive((Boolean) value) : new JsonPrimitive((String) value);
    }

    public boolean isString() {
        return value instanceof String;
    }

    @Override

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        PrimitiveValue other = (PrimitiveValue) obj;
        if (value == null) {
            return other.value == null;
        }
        if (isIntegral(this) && isIntegral(other)) {
            return getAsNumber().longValue() == other.getAsNumber().longValue();
        }
        if (value instanceof Number && other.value instanceof Number) {
            double a = getAsNumber().doubleValue();
            double b = other.getAsNumber().doubleValue();
            // NaN is unequal to itself under ==, so two NaN values are matched explicitly; 0.0 and
            // -0.0 compare equal through ==.
            return a == b || (Double.isNaN(a) && Double.isNaN(b));
        }
        return value.equals(other.value);
    }

    public static boolean isIntegral(PrimitiveValue obj) {
        final Object primitive = obj.value;

        if (primitive instanceof Number) {
            Number number = (Number) primitive;
            // Only these types count as integral; a BigDecimal or LazilyParsedNumber holding a
            // whole number still takes the double path.
            return number instanceof BigInteger || number instanceof Long || number instanceof Integer || number instanceof Short || number instanceof Byte;
        }

        return false;
    }
}
