package app.screenshot;

import java.util.ArrayDeque;

public class DequeCreator implements ObjectConstructor {
    public DequeCreator(ConstructorConstructor constructorConstructor)  {

    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public Object construct() {
        return new ArrayDeque<>();
    }
}
