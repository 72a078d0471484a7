// Stand-in for the shared tax library's marker of whole-report dynamic-row plugins (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GlobalDynamicRowPluginFlag {
}
