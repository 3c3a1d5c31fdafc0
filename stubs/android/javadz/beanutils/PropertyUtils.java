/*
 * Stand-in for javadz.beanutils.PropertyUtils of the Android port of commons-beanutils (javadz),
 * which no registry serves. Hands on to org.apache.commons.beanutils.PropertyUtils; only the
 * members the application calls.
 */
package javadz.beanutils;

import java.lang.reflect.InvocationTargetException;

import javadz.beans.PropertyDescriptor;

public class PropertyUtils {

    /**
     * Value of a (possibly nested, "a.b") property of a bean.
     */
    public static Object getProperty(Object bean, String name)
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        return org.apache.commons.beanutils.PropertyUtils.getProperty(bean, name);
    }

    public static PropertyDescriptor[] getPropertyDescriptors(Object bean) {
        java.beans.PropertyDescriptor[] descriptors = org.apache.commons.beanutils.PropertyUtils.getPropertyDescriptors(bean);
        PropertyDescriptor[] result = new PropertyDescriptor[descriptors.length];
        for (int i = 0; i < descriptors.length; i++) {
            result[i] = new PropertyDescriptor(descriptors[i]);
        }
        return result;
    }
}
