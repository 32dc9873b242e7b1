/*
 * Gson object constructor for EnumSet fields, which have no public constructor; it builds an empty
 * set for the enum named by the type's first type argument.
 */
package app.screenshot;

import com.google.gson.JsonParseException;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.ObjectConstructor;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.EnumSet;

public class EnumSetCreator implements ObjectConstructor {
    public final Type type;

    public EnumSetCreator(ConstructorConstructor constructorConstructor, Type type) {
        this.type = type;
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public Object construct() {
        // A raw EnumSet, or one whose argument is a wildcard or type variable rather than a Class,
        // names no enum for noneOf, so construction throws JsonParseException.
        if (!(type instanceof ParameterizedType)) {
            throw new JsonParseException("Invalid EnumSet type: " + type.toString());
        }
        Type elementType = ((ParameterizedType) type).getActualTypeArguments()[0];
        if (!(elementType instanceof Class)) {
            throw new JsonParseException("Invalid EnumSet type: " + type.toString());
        }
        return EnumSet.noneOf((Class) elementType);
    }
}
