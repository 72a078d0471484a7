// Stand-in for the shared tax library's tax-service call helper (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Calls a method of a tax base service. Here the services run in process: each service name maps
 * to the library's data service helper that answers it, whose static method of the same name is
 * called with the arguments (the leading ones, when the helper takes fewer).
 */
public class ServiceInvokeUtils {
    private static final Map<String, String> SERVICES = new HashMap<>();

    static {
        SERVICES.put("TaxcMainMService", "kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper");
    }

    /**
     * The service method's result (entity and fields name what the rows hold; the helper gives full
     * rows). An unknown service or method gives a failed result with the reason.
     */
    @SuppressWarnings("unchecked")
    public static <T> TaxResult<T> invokeTaxcTctbServiceWithObj(String entityName, String fields, String serviceName,
            String methodName, Object[] args) {
        String helper = SERVICES.get(serviceName);
        if (helper == null) {
            return new TaxResult<>(false, "Unknown service " + serviceName, null);
        }
        Object[] given = args == null ? new Object[0] : args;
        try {
            Class<?> type = Class.forName(helper);
            for (int count = given.length; count >= 0; count--) {
                for (Method m : type.getMethods()) {
                    if (m.getName().equals(methodName) && Modifier.isStatic(m.getModifiers())
                            && m.getParameterCount() == count && fits(m.getParameterTypes(), given)) {
                        Object result = m.invoke(null, Arrays.copyOf(given, count));
                        if (result instanceof TaxResult) {
                            return (TaxResult<T>) result;
                        }
                        return new TaxResult<>(true, null, (T) result);
                    }
                }
            }
        } catch (ClassNotFoundException | IllegalAccessException e) {
            return new TaxResult<>(false, e.toString(), null);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            return new TaxResult<>(false, String.valueOf(cause), null);
        }
        return new TaxResult<>(false, "Unknown method " + serviceName + "." + methodName, null);
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        return Object.class;
    }
}
