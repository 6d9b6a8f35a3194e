// Stand-in for the IDE platform's settings serialization annotation (the console host saves settings as JSON).
package com.intellij.util.xmlb.annotations;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface OptionTag {
  String value() default "";
  String tag() default "option";
  String nameAttribute() default "name";
  String valueAttribute() default "value";
}
