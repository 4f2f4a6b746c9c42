package appcloud.rpc.tools;

/**
 * Replacement for the cloud's RPC library: no reply came within the timeout.
 */
public class RpcTimeoutException extends RpcException {
	public RpcTimeoutException(String message) {
		super(message);
	}
}
