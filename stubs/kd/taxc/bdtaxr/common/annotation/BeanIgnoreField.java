// Stand-in for the shared tax library's "skip this field when copying beans" marker (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BeanIgnoreField {
}
