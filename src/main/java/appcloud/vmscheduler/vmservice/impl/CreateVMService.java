/*
 * Creates one instance on its host. checkParam loads the instance type named by the numeric id
 * string and validates every input. It must run before process, which sends the loaded type.
 * process asks the host's controller to create the VM, and only after that records the security
 * group on the instance and saves it.
 */
package appcloud.vmscheduler.vmservice.impl;

import appcloud.common.exception.IllegalRpcArgumentException;
import appcloud.common.model.RpcExtra;
import appcloud.common.model.VmInstanceMetadata;
import appcloud.common.model.VmInstanceType;
import appcloud.common.model.VmSecurityGroup;
import appcloud.common.model.VmVirtualInterface;
import appcloud.common.model.VmVolume;
import appcloud.vmscheduler.vmservice.AbstractVMService;

import java.util.List;

import org.apache.log4j.Logger;

public class CreateVMService extends AbstractVMService {
	private static Logger logger = Logger.getLogger(CreateVMService.class);
	private String instanceTypeID;
	private VmInstanceType instanceType;
	private List<VmInstanceMetadata> instanceMetadata;
	private List<VmVolume> volumes;
	private VmSecurityGroup securityGroup;
	private List<VmVirtualInterface> vifs;

	public CreateVMService(String instanceUUID, String instanceTypeID, List<VmInstanceMetadata> instanceMetadata,
			List<VmVolume> volumes, VmSecurityGroup securityGroup, List<VmVirtualInterface> vifs) {
		super(instanceUUID);
		this.instanceTypeID = instanceTypeID;
		this.instanceMetadata = instanceMetadata;
		this.volumes = volumes;
		this.securityGroup = securityGroup;
		this.vifs = vifs;
	}

	@Override
	public void checkParam() throws IllegalRpcArgumentException {
		try {
			// A non-numeric id such as "x" throws NumberFormatException, which the last catch
			// reports as a wrong instance type id.
			instanceType = dbAgent.getVmInstanceTypeByID(Integer.valueOf(instanceTypeID));
			checkParam(instance, instanceType, instanceMetadata, volumes, securityGroup, vifs);
		} catch (IllegalRpcArgumentException e) {
			throw e;
		} catch (Exception e) {
			paramErrorHandler("wrong instance type id: " + instanceTypeID);
		}
	}

	@Override
	public void process(RpcExtra rpcExtra) throws Exception {
		// If the controller call throws, nothing below runs, and the database row keeps its old
		// security group.
		vmcService.call(instance.getHostUuid(), "createVM", instanceUUID, instanceType, instanceMetadata, volumes,
				securityGroup, vifs, rpcExtra);
		instance.setSecurityGroupId(securityGroup == null ? null : securityGroup.getId());
		// updateVmInstance also writes hostUuid, vmStatus and vncPort from this in-memory
		// instance, not only the group id.
		dbAgent.updateVmInstance(instance);
	}

	@Override
	public Logger getLogger() {
		return logger;
	}
}
