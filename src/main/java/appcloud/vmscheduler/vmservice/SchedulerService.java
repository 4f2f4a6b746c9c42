package appcloud.vmscheduler.vmservice;

import appcloud.common.exception.IllegalRpcArgumentException;
import appcloud.common.model.RpcExtra;
import appcloud.rpc.tools.RpcException;

/**
 * Entry point for a scheduled VM operation, plus the hooks that update state after it succeeds or
 * fails.
 */
public interface SchedulerService {
	public void VMOperationProcess(RpcExtra rpcExtra) throws IllegalRpcArgumentException, RpcException;
	public void processSuccess(RpcExtra rpcExtra);
	public void processError(RpcExtra rpcExtra);
}
