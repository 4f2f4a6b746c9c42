package appcloud.rpc.tools;

/**
 * Replacement for the cloud's RPC library: the error of a remote call.
 */
public class RpcException extends Exception {
	public RpcException(String message) {
		super(message);
	}

	public RpcException(String message, Throwable cause) {
		super(message, cause);
	}
}
