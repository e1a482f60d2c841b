package com.selmetix.qfsdk.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * JSON序列化方式
 * 注释在字段上，表示该字段可以被序列化成JSON
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Expose {
    /**
     * 序列化后的名称，默认为字段名称
     * @return 返回字段名称
     */
    String SerializedName() default "";
}
