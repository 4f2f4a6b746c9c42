/*
 * Runs a security group operation chosen by name. checkParam requires a group, and it requires an
 * existing instance only when a UUID is given. The define walks every host that has a VM
 * controller service and records one entry per host, which callers read through getDefineResult
 * after process. Any other operation goes to the instance's own host and then saves the group id
 * on the instance.
 */
package appcloud.vmscheduler.vmservice.impl;

import appcloud.common.exception.IllegalRpcArgumentException;
import appcloud.common.model.RpcExtra;
import appcloud.common.model.VmSecurityGroup;
import appcloud.common.model.VmSecurityGroupRule;
import appcloud.rpc.tools.RpcException;
import appcloud.vmscheduler.vmservice.AbstractVMService;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * "defineSecurityGroup" defines the group and its rules on every VM controller;
 * "attachSecurityGroup" binds the group to the instance.
 */
public class SecurityGroupService extends AbstractVMService {
	private static Logger logger = Logger.getLogger(SecurityGroupService.class);
	private VmSecurityGroup securityGroup;
	private List<VmSecurityGroupRule> rules;
	private String operation;
	// each host's result of the define
	private List<String> defineResult = new ArrayList<String>();

	public SecurityGroupService(String instanceUUID, VmSecurityGroup securityGroup, List<VmSecurityGroupRule> rules,
			String operation) {
		super(instanceUUID);
		this.securityGroup = securityGroup;
		this.rules = rules;
		this.operation = operation;
	}

	@Override
	public void checkParam() throws IllegalRpcArgumentException {
		// A null instanceUUID passes, because the define needs no instance; a UUID with no
		// instance row fails.
		if (securityGroup == null || (instanceUUID != null && instance == null)) {
			paramErrorHandler("security group or instance is null: " + instanceUUID);
		}
	}

	@Override
	public void process(RpcExtra rpcExtra) throws Exception {
		if (operation.equals("defineSecurityGroup")) {
			boolean failed = false;
			// Makes one pass over the host UUIDs from the database, so a host with two controller
			// services is called twice.
			for (String hostUuid : vmcService.getHostRoutingKeyByType()) {
				try {
					// Only RpcException is caught, so the loop carries on past a host that fails
					// that way. Any other exception stops the loop, and the later hosts are not
					// called.
					vmcService.call(hostUuid, operation, securityGroup, rules, rpcExtra);
					// Entries read like "h1: success" or "h4: " plus the error message, in host
					// order.
					defineResult.add(hostUuid + ": success");
				} catch (RpcException e) {
					defineResult.add(hostUuid + ": " + e.getMessage());
					failed = true;
				}
			}
			// Thrown only after every host was tried, so defineResult holds each host's entry when
			// the caller sees the error.
			if (failed) {
				throw new RpcException("define security group failed on some host");
			}
		} else {
			// Every operation other than the define comes here, with the arguments (instanceUUID,
			// group, rpcExtra).
			vmcService.call(instance.getHostUuid(), operation, instanceUUID, securityGroup, rpcExtra);
			instance.setSecurityGroupId(securityGroup.getId());
			// Saved only after the controller call returns.
			dbAgent.updateVmInstance(instance);
		}
	}

	/**
	 * Returns the live list, which is never cleared, so a second process on the same object adds
	 * to the first run's entries.
	 */
	public List<String> getDefineResult() {
		return defineResult;
	}

	@Override
	public Logger getLogger() {
		return logger;
	}
}
