// Stand-in for the shared tax library's Excel column annotation (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ExcelProperty {
    /** Header texts of the column, one per header row. */
    String[] value() default {};

    /** Column position, -1 when not fixed. */
    int index() default -1;
}
