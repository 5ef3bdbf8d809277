package com.ralvalor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用户在JWT中，保存布局文件的实体类中，
 * 将该注解标注在 实体类的成员变量类，
 * 主要用于该变量所对应的控件的id
 * 
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface JWTInjectView{
	/**
	 * 布局文件中的对应的id
	 */
	int value() default-1;
}
