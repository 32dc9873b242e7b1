package app.screenshot;

import com.google.gson.JsonParseException;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.ObjectConstructor;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.EnumSet;

public class EnumSetCreator implements ObjectConstructor {
    public final Type elementType;

    public EnumSetCreator(ConstructorConstructor constructorConstructor, Type elementType) {
        this.elementType = elementType;
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public Object construct() {
        if (!(elementType instanceof ParameterizedType)) {
            throw new JsonParseException("Invalid EnumSet type: " + elementType.toString());
        }
        Type elementType = ((ParameterizedType) this.elementType).getActualTypeArguments()[0];
        if (!(elementType instanceof Class)) {
            throw new JsonParseException("Invalid EnumSet type: " + this.elementType.toString());
        }
        return EnumSet.noneOf((Class) elementType);
    }
}
