package pl.com.galnolix.retail.loyalty;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.HashMap;

/**
 * Test helper: an implementation of a project interface whose methods return the values given by
 * name (a Throwable given as value is thrown); any other method returns false, 0, "", an empty
 * array or null.
 */
public final class Fakes {

    private Fakes() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T of(Class<T> type, Object... nameValue) {
        final HashMap<String, Object> values = new HashMap<String, Object>();
        for (int i = 0; i < nameValue.length; i += 2) {
            values.put((String) nameValue[i], nameValue[i + 1]);
        }
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, m, args) -> {
            if (values.get(m.getName()) instanceof Throwable) {
                throw (Throwable) values.get(m.getName());
            }
            if (values.containsKey(m.getName())) {
                return values.get(m.getName());
            }
            Class<?> r = m.getReturnType();
            if (m.getName().equals("equals") && r == boolean.class && args != null && args.length == 1) {
                return proxy == args[0];
            } else if (m.getName().equals("hashCode") && r == int.class) {
                return System.identityHashCode(proxy);
            } else if (r == boolean.class) {
                return false;
            } else if (r == int.class) {
                return 0;
            } else if (r == String.class) {
                return "";
            } else if (r.isArray()) {
                return Array.newInstance(r.getComponentType(), 0);
            }
            return null;
        });
    }
}
