package appcloud.common.util;

/**
 * Replacement for the cloud's common library: the routing key of a service's queue.
 */
public class RoutingKeyGenerator {
	public static String getRoutingKey(String type, String key) {
		return type + "." + key;
	}
}
