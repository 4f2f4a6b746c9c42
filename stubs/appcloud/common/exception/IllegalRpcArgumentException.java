package appcloud.common.exception;

import appcloud.rpc.tools.RpcException;

/**
 * Replacement for the cloud's common library: a remote call got a wrong argument.
 */
public class IllegalRpcArgumentException extends RpcException {
	public IllegalRpcArgumentException(String message) {
		super(message);
	}
}
