package appcloud.common.service;

import appcloud.common.errorcode.VMSEC;
import appcloud.common.exception.IllegalRpcArgumentException;
import appcloud.common.model.Host;
import appcloud.common.model.RpcExtra;
import appcloud.common.model.VmInstance;
import appcloud.common.model.VmInstanceMetadata;
import appcloud.common.model.VmSecurityGroup;
import appcloud.common.model.VmSecurityGroupRule;
import appcloud.common.model.VmVirtualInterface;
import appcloud.common.model.VmVolume;
import appcloud.rpc.tools.RpcException;

import java.util.List;

/**
 * Replacement for the cloud's common library: the VM scheduler's RPC interface.
 */
public interface VMSchedulerService {
	public void createVM(String instanceUUID, String instanceTypeID, List<VmInstanceMetadata> instanceMetadata,
			List<VmVolume> volumes, VmSecurityGroup securityGroup, List<VmVirtualInterface> vifs, RpcExtra rpcExtra)
			throws IllegalRpcArgumentException, RpcException;

	public void startVM(VmInstance instance, RpcExtra rpcExtra) throws IllegalRpcArgumentException, RpcException;

	public void deleteVM(String instanceUUID, RpcExtra rpcExtra) throws IllegalRpcArgumentException, RpcException;

	public void stopVM(String instanceUUID, RpcExtra rpcExtra) throws IllegalRpcArgumentException, RpcException;

	public void forceStopVM(String instanceUUID, RpcExtra rpcExtra) throws IllegalRpcArgumentException, RpcException;

	public void rebootVM(String instanceUUID, RpcExtra rpcExtra) throws IllegalRpcArgumentException, RpcException;

	public void suspendVM(String instanceUUID, RpcExtra rpcExtra) throws IllegalRpcArgumentException, RpcException;

	public void resumeVM(String instanceUUID, RpcExtra rpcExtra) throws IllegalRpcArgumentException, RpcException;

	public void resizeVM(String instanceUUID, String instanceTypeID, List<VmInstanceMetadata> instanceMetadata,
			RpcExtra rpcExtra) throws IllegalRpcArgumentException, RpcException;

	public VmInstance.VmStatusEnum getVMState(String instanceUUID, RpcExtra rpcExtra)
			throws IllegalRpcArgumentException, RpcException;

	public void offlineMigrate(String instanceUUID, String anotherHostUUID, RpcExtra rpcExtra) throws RpcException;

	public void onlineMigrate(String instanceUUID, String anotherHostUUID, RpcExtra rpcExtra) throws RpcException;

	public List<Host> selectHost(String instanceUUID, Integer instanceTypeId, Integer availabilityZoneID,
			Integer clusterID, RpcExtra rpcExtra) throws RpcException;

	public void attachVolume(String instanceUUID, VmVolume volume, RpcExtra rpcExtra)
			throws IllegalRpcArgumentException, RpcException;

	public void detachVolume(String instanceUUID, VmVolume volume, RpcExtra rpcExtra)
			throws IllegalRpcArgumentException, RpcException;

	public void defineSecurityGroup(VmSecurityGroup securityGroup, List<VmSecurityGroupRule> SGRules, RpcExtra rpcExtra)
			throws IllegalRpcArgumentException, RpcException;

	public VMSEC delSecurityGroup(VmSecurityGroup securityGroup, RpcExtra rpcExtra) throws RpcException;

	public void attachSecurityGroup(String instanceUUID, VmSecurityGroup securityGroup, RpcExtra rpcExtra)
			throws IllegalRpcArgumentException, RpcException;

	public String KeepAlive() throws Exception;
}
