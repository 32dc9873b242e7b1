/*
 * Gson object constructor that always builds an empty ArrayDeque, whatever element type was
 * requested; the ConstructorConstructor argument is not kept.
 */
package app.screenshot;

import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.ObjectConstructor;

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
