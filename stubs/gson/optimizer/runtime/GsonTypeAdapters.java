// Stand-in for the gson.optimizer runtime: picks the Gson adapter the generated code writes a
// field value with.
package gson.optimizer.runtime;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

public final class GsonTypeAdapters {

    private GsonTypeAdapters() {
    }

    /**
     * The adapter of the declared type, or of the value's own class when the declared type is a
     * reference type and the value is of a subclass.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static TypeAdapter adapterFor(Gson gson, Class<?> declaredType, Object value) {
        if (value != null && !declaredType.isPrimitive() && value.getClass() != declaredType
                && declaredType.isAssignableFrom(value.getClass())) {
            return gson.getAdapter((Class) value.getClass());
        }
        return gson.getAdapter(declaredType);
    }
}
