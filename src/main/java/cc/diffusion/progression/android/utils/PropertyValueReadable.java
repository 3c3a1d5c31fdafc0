package cc.diffusion.progression.android.utils;

/**
 * An object whose values can be read by property name, one step of a property path such as
 * "clientRef.label".
 */
public interface PropertyValueReadable {

    Object getPropertyValue(String propName);
}
