/*
 * Stand-in for javadz.beans.PropertyDescriptor of the Android port of commons-beanutils
 * (javadz), which no registry serves. Wraps a java.beans.PropertyDescriptor; only the members
 * the application calls.
 */
package javadz.beans;

import java.lang.reflect.Method;

public class PropertyDescriptor {

    private final java.beans.PropertyDescriptor descriptor;

    public PropertyDescriptor(java.beans.PropertyDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public String getName() {
        return descriptor.getName();
    }

    public Method getReadMethod() {
        return descriptor.getReadMethod();
    }
}
