package app.reflect.base;

import app.reflect.base.adapter.BaseAdapter;
import app.reflect.base.util.ReflectionUtils;

import java.util.Set;

/**
 * Subclasses list their supported classes. Callers must handle a null fallback.
 */
abstract class TypeRegistry extends BaseAdapter {

  /**
   * Returns the set of classes this registry covers.
   */
  abstract Set<Class<?>> getSupportedClasses();

  // no fallback by default
  ReflectionUtils.Options getFallback() {
    return null;
  }
  
  
}
