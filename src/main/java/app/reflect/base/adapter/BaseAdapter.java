package app.reflect.base.adapter;

/**
 * Base type of TypeRegistry.
 */
public abstract class BaseAdapter {
}
