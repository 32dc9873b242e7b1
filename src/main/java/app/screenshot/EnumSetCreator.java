package app.screenshot;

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
            throw new JsonParseFailure("Invalid EnumSet type: " + elementType.toString());
        }
        Type elementType = ((ParameterizedType) this.elementType).getActualTypeArguments()[0];
        if (!(elementType instanceof Class)) {
            throw new JsonParseFailure("Invalid EnumSet type: " + this.elementType.toString());
        }
        return EnumSet.noneOf((Class) elementType);
    }
}
