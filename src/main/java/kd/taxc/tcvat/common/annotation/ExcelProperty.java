package kd.taxc.tcvat.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kd.taxc.tcvat.common.enums.ExcelHeaderEnum;

import org.apache.poi.ss.usermodel.HorizontalAlignment;

/**
 * excel注解，标志字段
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface ExcelProperty {
    /**
    * 对应导出excel的表头
    */
    ExcelHeaderEnum name();

    /**
    * 对应在第几列
    */
    int columnIndex();

    /**
    * 对齐方式，默认左对齐
    */
    HorizontalAlignment horizontalAlignment() default HorizontalAlignment.LEFT;


}
