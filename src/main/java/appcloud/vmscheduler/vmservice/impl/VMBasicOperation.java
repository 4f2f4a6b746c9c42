/*
 * Runs one instance operation, named by text, on the instance's current host. checkParam must run
 * before process: for any operation whose name ends in "Migrate" it looks up the target host.
 * process takes the migrate path only when that host was found. Other operations either read the
 * status into statusResult or pass the extra arguments through unchanged.
 */
package appcloud.vmscheduler.vmservice.impl;

import appcloud.common.exception.IllegalRpcArgumentException;
import appcloud.common.model.Host;
import appcloud.common.model.RpcExtra;
import appcloud.common.model.VmInstance;
import appcloud.vmscheduler.vmservice.AbstractVMService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Runs the named operation, such as "startVM" or "offlineMigrate", on the instance's controller.
 */
public class VMBasicOperation extends AbstractVMService {
	private static Logger logger = Logger.getLogger(VMBasicOperation.class);
	private String operation;
	private String anotherHostUUID;
	private Host anotherHost;
	private VmInstance.VmStatusEnum statusResult;
	/**
	 * Empty by default, so the four-argument constructor sends only the instance UUID and
	 * rpcExtra.
	 */
	private Object[] args = {};

	/**
	 * The args go to the controller between the instance UUID and rpcExtra.
	 */
	public VMBasicOperation(String instanceUUID, String operation, RpcExtra rpcExtra, Object... args) {
		// anotherHostUUID stays null here, so a "Migrate" operation built with this constructor
		// reaches the "no such host" check.
		this(instanceUUID, operation, null, rpcExtra);
		this.args = args;
	}

	public VMBasicOperation(String instanceUUID, String operation, String anotherHostUUID, RpcExtra rpcExtra) {
		super(instanceUUID);
		this.operation = operation;
		this.anotherHostUUID = anotherHostUUID;
	}

	@Override
	public void checkParam() throws IllegalRpcArgumentException {
		if (instance == null) {
			paramErrorHandler("no such instance: " + instanceUUID);
		}
		// A suffix match, so both "offlineMigrate" and "onlineMigrate" need a target host that
		// exists.
		if (operation.endsWith("Migrate")) {
			anotherHost = dbAgent.getHostByUuid(anotherHostUUID);
			if (anotherHost == null) {
				paramErrorHandler("no such host: " + anotherHostUUID);
			}
		}
	}

	@Override
	public void process(RpcExtra rpcExtra) throws Exception {
		if (operation.equals("getVMState")) {
			// Maps "getVMState" to the controller's getVMStatus, which reads the instance from the
			// database again to find its host.
			statusResult = vmcService.getVMStatus(instanceUUID, rpcExtra);
		} else if (anotherHost != null) {
			// the source host's controller moves the VM, then the instance records its new host
			vmcService.call(instance.getHostUuid(), operation, instanceUUID, anotherHostUUID, rpcExtra);
			// The record changes only after the source host's call returns, so a migrate that
			// throws leaves the old host stored.
			instance.setHostUuid(anotherHostUUID);
			instance.setHost(anotherHost);
			dbAgent.updateVmInstance(instance);
		} else {
			// Arrays.asList gives a fixed-size list, so it is copied before adding to it. Example:
			// args {"x"} for "vm1" becomes {"vm1", "x", rpcExtra}.
			List<Object> params = new ArrayList<Object>(Arrays.asList(args));
			params.add(0, instanceUUID);
			params.add(rpcExtra);
			vmcService.call(instance.getHostUuid(), operation, params.toArray());
		}
	}

	/**
	 * Null unless process ran the "getVMState" operation.
	 */
	public VmInstance.VmStatusEnum getStatusResult() {
		return statusResult;
	}

	@Override
	public Logger getLogger() {
		return logger;
	}
}
