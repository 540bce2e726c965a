package app.model.json;

/**
 * Common base type of the JSON model classes.
 */
public abstract class JsonBase {

}
