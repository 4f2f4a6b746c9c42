/*
 * Passes a volume operation to the controller on the instance's host. checkParam rejects a missing
 * instance or volume. process sends the operation name unchanged with (instanceUUID, volume,
 * rpcExtra) and writes nothing to the database.
 */
package appcloud.vmscheduler.vmservice.impl;

import appcloud.common.exception.IllegalRpcArgumentException;
import appcloud.common.model.RpcExtra;
import appcloud.common.model.VmVolume;
import appcloud.vmscheduler.vmservice.AbstractVMService;

import org.apache.log4j.Logger;

/**
 * Runs "attachVolume" or "detachVolume" on the instance's controller.
 */
public class VolumeService extends AbstractVMService {
	private static Logger logger = Logger.getLogger(VolumeService.class);
	private VmVolume volume;
	private String operation;

	public VolumeService(String instanceUUID, VmVolume volume, String operation) {
		super(instanceUUID);
		this.volume = volume;
		this.operation = operation;
	}

	@Override
	public void checkParam() throws IllegalRpcArgumentException {
		if (instance == null || volume == null) {
			paramErrorHandler("instance or volume is null: " + instanceUUID);
		}
	}

	@Override
	public void process(RpcExtra rpcExtra) throws Exception {
		// Any operation name is passed on; a name that VMControllerService lacks fails inside call
		// with an RpcException.
		vmcService.call(instance.getHostUuid(), operation, instanceUUID, volume, rpcExtra);
	}

	@Override
	public Logger getLogger() {
		return logger;
	}
}
