package app.model.json;

import app.util.ObjectUtils;

import java.util.Map;

/**
 * Base class for objects that hold a map of attributes.
 */
public abstract class AttributeHolder extends JsonBase {

    /**
     * key-value pairs of attributes associated with entity
     */
    private Map<String, Object> attributes;

    /**
     * Compares the {@link AttributeHolder#attributes} of this holder with those of another one.
     *
     * @param obj
     *         holder to compare to
     * @return true if both hold equal attributes or both hold none; false otherwise.
     */
    boolean hasSameAttributes(AttributeHolder obj) {
        // obj itself must not be null. Two null maps count as equal, but a null map and an empty
        // map do not.
        return ObjectUtils.equalsSafe(this.attributes, obj.attributes);
    }
}
