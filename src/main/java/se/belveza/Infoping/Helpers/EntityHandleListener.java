package se.belveza.Infoping.Helpers;

/**
 * Handler for cases where an entity needs to be handled in some way.
 */
public interface EntityHandleListener<T> {
	/**
	 * Called with the entity that needs handling, typed as T.
	 */
	void onHandle(T entity);
}
