/*
 * Sends VM operations to the controller on an instance's host, over one shared RPC proxy. The host
 * comes from the database: getVMStatus and getVNCInfo look up the instance's hostUuid. call then
 * builds the controller's routing key from that UUID and invokes the service method of the same
 * name by reflection.
 */
package appcloud.vmscheduler.vmservice;

import appcloud.common.model.RpcExtra;
import appcloud.common.model.Service;
import appcloud.common.model.VmInstance;
import appcloud.common.service.VMControllerService;
import appcloud.common.util.RoutingKeyGenerator;
import appcloud.rpc.tools.RpcException;
import appcloud.rpc.tools.RpcProxy;
import appcloud.vmscheduler.impl.DBAgent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Client of the VM controllers: each call goes to the controller of one host.
 */
public class VMControllerAgent {
	// the routing key of each call is its first argument
	public static VMControllerService service = RpcProxy.create(VMControllerService.class, null);
	private DBAgent dbAgent = DBAgent.getInstance();

	/**
	 * The host part of the routing key of each host that has a VM controller service.
	 */
	public List<String> getHostRoutingKeyByType() {
		// Returns bare host UUIDs; call turns each one into a full routing key. The service's
		// status is not checked.
		return dbAgent.getHostUuidListByServiceType(Service.ServiceTypeEnum.VM_CONTROLLER);
	}

	public VmInstance.VmStatusEnum getVMStatus(String instanceUUID, RpcExtra rpcExtra) throws Exception {
		return (VmInstance.VmStatusEnum) call(dbAgent.getVmInstance(instanceUUID).getHostUuid(), "getVMStatus",
				instanceUUID, rpcExtra);
	}

	public String getVNCInfo(String instanceUUID, RpcExtra rpcExtra) throws Exception {
		return (String) call(dbAgent.getVmInstance(instanceUUID).getHostUuid(), "getVNCInfo", instanceUUID, rpcExtra);
	}

	/**
	 * Calls the VMControllerService method of that name on the controller of the host; the
	 * routing key goes before the arguments.
	 */
	public Object call(String hostUuid, String operation, Object... args) throws Exception {
		// Example: call("h1", "getVNCInfo", "vm1", extra) builds {key for vm_controller and h1,
		// "vm1", extra}. This array must fit the method's parameter list, or invoke throws
		// IllegalArgumentException.
		Object[] params = new Object[args.length + 1];
		params[0] = RoutingKeyGenerator.getRoutingKey("vm_controller", hostUuid);
		System.arraycopy(args, 0, params, 1, args.length);
		// Methods are matched by name only and the first one found is used, so overloaded names
		// are not told apart; getMethods gives no fixed order.
		for (Method method : VMControllerService.class.getMethods()) {
			if (method.getName().equals(operation)) {
				try {
					return method.invoke(service, params);
				} catch (InvocationTargetException e) {
					// Unwraps the controller's own exception, such as an RpcException, so callers
					// can catch it by its type.
					throw (Exception) e.getCause();
				}
			}
		}
		throw new RpcException("no such operation: " + operation);
	}
}
