// Stand-in for the IDE platform's bean copying: copies every property with a getter and a setter.
package com.intellij.util.xmlb;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;

public final class XmlSerializerUtil {
  public static <T> void copyBean(T from, T to) {
    try {
      BeanInfo info = Introspector.getBeanInfo(from.getClass());
      for (PropertyDescriptor p : info.getPropertyDescriptors()) {
        if (p.getReadMethod() == null || p.getWriteMethod() == null) continue;
        if (p.getReadMethod().isAnnotationPresent(com.intellij.util.xmlb.annotations.Transient.class)) continue;
        p.getWriteMethod().invoke(to, p.getReadMethod().invoke(from));
      }
    }
    catch (Exception e) {
      throw new IllegalStateException("Cannot copy " + from.getClass().getName(), e);
    }
  }
}
