/*
 * Declares the entity and label accessors of a JsonBase model item.
 */
package app.model.json;

public class JsonItem extends JsonBase {

    public AttributeHolder getEntity() {
        throw null;
    }

    public String getLabel() {
        throw null;
    }
}
