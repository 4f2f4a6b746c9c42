package appcloud.vmcontroller;

import appcloud.common.model.RpcExtra;
import appcloud.common.model.VmInstance;
import appcloud.common.model.VmInstanceMetadata;
import appcloud.common.model.VmInstanceType;
import appcloud.common.model.VmSecurityGroup;
import appcloud.common.model.VmSecurityGroupRule;
import appcloud.common.model.VmVirtualInterface;
import appcloud.common.model.VmVolume;
import appcloud.common.service.VMControllerService;
import appcloud.common.util.RoutingKeyGenerator;
import appcloud.rpc.tools.RpcException;
import appcloud.rpc.tools.RpcServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the VM controller, the host agent that drives a hypervisor, which is not rebuilt:
 * one object a host keeps that host's VMs in memory. main serves one for each host UUID given.
 */
public class VMControllerImpl implements VMControllerService {
	private static Map<String, VMControllerImpl> hosts = new ConcurrentHashMap<String, VMControllerImpl>();
	private static AtomicInteger vncPorts = new AtomicInteger(5900);
	private Map<String, VM> vms = new ConcurrentHashMap<String, VM>();
	private Map<String, List<VmSecurityGroupRule>> securityGroups = new HashMap<String, List<VmSecurityGroupRule>>();

	/**
	 * What the stand-in keeps of a VM.
	 */
	private static class VM {
		VmInstance.VmStatusEnum status;
		String vncPort;
		List<VmVolume> volumes = new ArrayList<VmVolume>();
		List<VmSecurityGroup> securityGroups = new ArrayList<VmSecurityGroup>();
	}

	public VMControllerImpl(String hostUuid) {
		hosts.put(hostUuid, this);
	}

	public static void main(String[] args) throws Exception {
		for (String hostUuid : args) {
			RpcServer.serve(new VMControllerImpl(hostUuid), RoutingKeyGenerator.getRoutingKey("vm_controller", hostUuid));
		}
	}

	private VM getVM(String instanceUUID) throws RpcException {
		VM vm = vms.get(instanceUUID);
		if (vm == null) {
			throw new RpcException("no such VM on this host: " + instanceUUID);
		}
		return vm;
	}

	private void setStatus(String instanceUUID, VmInstance.VmStatusEnum status) throws RpcException {
		VM vm = getVM(instanceUUID);
		vm.status = status;
		// the VNC port is given out when the VM first becomes ACTIVE
		if (status == VmInstance.VmStatusEnum.ACTIVE && vm.vncPort == null) {
			vm.vncPort = String.valueOf(vncPorts.getAndIncrement());
		}
	}

	private void migrate(String instanceUUID, String anotherHostUUID) throws RpcException {
		VMControllerImpl target = hosts.get(anotherHostUUID);
		if (target == null) {
			throw new RpcException("no such host: " + anotherHostUUID);
		}
		VM vm = getVM(instanceUUID);
		vms.remove(instanceUUID);
		target.vms.put(instanceUUID, vm);
	}

	@Override
	public String KeepAlive(String routingKey) {
		return "success";
	}

	@Override
	public void createVM(String routingKey, String instanceUUID, VmInstanceType instanceType,
			List<VmInstanceMetadata> instanceMetadata, List<VmVolume> volumes, VmSecurityGroup securityGroup,
			List<VmVirtualInterface> vifs, RpcExtra rpcExtra) throws RpcException {
		VM vm = new VM();
		vm.volumes.addAll(volumes);
		if (securityGroup != null) {
			vm.securityGroups.add(securityGroup);
		}
		vms.put(instanceUUID, vm);
		setStatus(instanceUUID, VmInstance.VmStatusEnum.ACTIVE);
	}

	@Override
	public void startVM(String routingKey, String instanceUUID, RpcExtra rpcExtra) throws RpcException {
		setStatus(instanceUUID, VmInstance.VmStatusEnum.ACTIVE);
	}

	@Override
	public void stopVM(String routingKey, String instanceUUID, RpcExtra rpcExtra) throws RpcException {
		setStatus(instanceUUID, VmInstance.VmStatusEnum.STOPPED);
	}

	@Override
	public void forceStopVM(String routingKey, String instanceUUID, RpcExtra rpcExtra) throws RpcException {
		setStatus(instanceUUID, VmInstance.VmStatusEnum.STOPPED);
	}

	@Override
	public void rebootVM(String routingKey, String instanceUUID, RpcExtra rpcExtra) throws RpcException {
		setStatus(instanceUUID, VmInstance.VmStatusEnum.ACTIVE);
	}

	@Override
	public void suspendVM(String routingKey, String instanceUUID, RpcExtra rpcExtra) throws RpcException {
		setStatus(instanceUUID, VmInstance.VmStatusEnum.SUSPENDED);
	}

	@Override
	public void resumeVM(String routingKey, String instanceUUID, RpcExtra rpcExtra) throws RpcException {
		setStatus(instanceUUID, VmInstance.VmStatusEnum.ACTIVE);
	}

	@Override
	public void deleteVM(String routingKey, String instanceUUID, RpcExtra rpcExtra) throws RpcException {
		setStatus(instanceUUID, VmInstance.VmStatusEnum.DELETED);
	}

	@Override
	public void resizeVM(String routingKey, String instanceUUID, VmInstanceType instanceType,
			List<VmInstanceMetadata> instanceMetadata, RpcExtra rpcExtra) throws RpcException {
		// a resize keeps the VM's status
		getVM(instanceUUID);
	}

	@Override
	public VmInstance.VmStatusEnum getVMStatus(String routingKey, String instanceUUID, RpcExtra rpcExtra)
			throws RpcException {
		return getVM(instanceUUID).status;
	}

	@Override
	public String getVNCInfo(String routingKey, String instanceUUID, RpcExtra rpcExtra) throws RpcException {
		return getVM(instanceUUID).vncPort;
	}

	@Override
	public void offlineMigrate(String routingKey, String instanceUUID, String anotherHostUUID, RpcExtra rpcExtra)
			throws RpcException {
		migrate(instanceUUID, anotherHostUUID);
	}

	@Override
	public void onlineMigrate(String routingKey, String instanceUUID, String anotherHostUUID, RpcExtra rpcExtra)
			throws RpcException {
		migrate(instanceUUID, anotherHostUUID);
	}

	@Override
	public void attachVolume(String routingKey, String instanceUUID, VmVolume volume, RpcExtra rpcExtra)
			throws RpcException {
		getVM(instanceUUID).volumes.add(volume);
	}

	@Override
	public void detachVolume(String routingKey, String instanceUUID, VmVolume volume, RpcExtra rpcExtra)
			throws RpcException {
		if (!getVM(instanceUUID).volumes.removeIf(v -> Objects.equals(v.getProviderLocation(), volume.getProviderLocation()))) {
			throw new RpcException("volume not attached: " + volume.getProviderLocation());
		}
	}

	@Override
	public void defineSecurityGroup(String routingKey, VmSecurityGroup securityGroup,
			List<VmSecurityGroupRule> rules, RpcExtra rpcExtra) {
		securityGroups.put(securityGroup.getName(), rules);
	}

	@Override
	public void attachSecurityGroup(String routingKey, String instanceUUID, VmSecurityGroup securityGroup,
			RpcExtra rpcExtra) throws RpcException {
		getVM(instanceUUID).securityGroups.add(securityGroup);
	}
}
