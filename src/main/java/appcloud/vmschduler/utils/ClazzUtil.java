/*
 * Builds an object from a class name given as text, using reflection, and turns any reflection
 * failure into an IllegalArgumentException that keeps the cause.
 */
package appcloud.vmschduler.utils;

public class ClazzUtil {
	/**
	 * A new object of the named class, made by its no-argument constructor.
	 */
	public static Object getInstance(String className) {
		try {
			return Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("cannot create " + className, e);
		}
	}
}
