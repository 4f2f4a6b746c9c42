package appcloud.common.service;

import appcloud.common.model.RpcExtra;
import appcloud.common.model.VmInstance;
import appcloud.common.model.VmInstanceMetadata;
import appcloud.common.model.VmInstanceType;
import appcloud.common.model.VmSecurityGroup;
import appcloud.common.model.VmSecurityGroupRule;
import appcloud.common.model.VmVirtualInterface;
import appcloud.common.model.VmVolume;
import appcloud.rpc.tools.RpcException;

import java.util.List;

/**
 * Replacement for the cloud's common library: the RPC interface of the VM controller of a host.
 * Each method takes the routing key of that host's controller first.
 */
public interface VMControllerService {
	public String KeepAlive(String routingKey) throws RpcException;

	public void createVM(String routingKey, String instanceUUID, VmInstanceType instanceType,
			List<VmInstanceMetadata> instanceMetadata, List<VmVolume> volumes, VmSecurityGroup securityGroup,
			List<VmVirtualInterface> vifs, RpcExtra rpcExtra) throws RpcException;

	public void startVM(String routingKey, String instanceUUID, RpcExtra rpcExtra) throws RpcException;

	public void stopVM(String routingKey, String instanceUUID, RpcExtra rpcExtra) throws RpcException;

	public void forceStopVM(String routingKey, String instanceUUID, RpcExtra rpcExtra) throws RpcException;

	public void rebootVM(String routingKey, String instanceUUID, RpcExtra rpcExtra) throws RpcException;

	public void suspendVM(String routingKey, String instanceUUID, RpcExtra rpcExtra) throws RpcException;

	public void resumeVM(String routingKey, String instanceUUID, RpcExtra rpcExtra) throws RpcException;

	public void deleteVM(String routingKey, String instanceUUID, RpcExtra rpcExtra) throws RpcException;

	public void resizeVM(String routingKey, String instanceUUID, VmInstanceType instanceType,
			List<VmInstanceMetadata> instanceMetadata, RpcExtra rpcExtra) throws RpcException;

	public VmInstance.VmStatusEnum getVMStatus(String routingKey, String instanceUUID, RpcExtra rpcExtra)
			throws RpcException;

	public String getVNCInfo(String routingKey, String instanceUUID, RpcExtra rpcExtra) throws RpcException;

	public void offlineMigrate(String routingKey, String instanceUUID, String anotherHostUUID, RpcExtra rpcExtra)
			throws RpcException;

	public void onlineMigrate(String routingKey, String instanceUUID, String anotherHostUUID, RpcExtra rpcExtra)
			throws RpcException;

	public void attachVolume(String routingKey, String instanceUUID, VmVolume volume, RpcExtra rpcExtra)
			throws RpcException;

	public void detachVolume(String routingKey, String instanceUUID, VmVolume volume, RpcExtra rpcExtra)
			throws RpcException;

	public void defineSecurityGroup(String routingKey, VmSecurityGroup securityGroup,
			List<VmSecurityGroupRule> rules, RpcExtra rpcExtra) throws RpcException;

	public void attachSecurityGroup(String routingKey, String instanceUUID, VmSecurityGroup securityGroup,
			RpcExtra rpcExtra) throws RpcException;
}
