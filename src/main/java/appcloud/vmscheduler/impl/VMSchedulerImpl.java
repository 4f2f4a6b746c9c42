/*
 * Serves the VM scheduler RPC interface by wrapping each call in an operation object
 * (CreateVMService, VMBasicOperation, VolumeService or SecurityGroupService) and running its
 * VMOperationProcess with the caller's RpcExtra. Most lifecycle calls pass through handleOP, and
 * volume calls pass through handleVolume; both take the operation name from the public method that
 * called them. Failures are written to log4j and to the module's LolLogUtil, then rethrown as new
 * exceptions whose message carries a bracketed operation prefix. Host selection, the
 * security-group delete check and the ISO attach path read and write state through the DBAgent
 * held by each instance. KeepAlive pings every VM controller by routing key.
 */
package appcloud.vmscheduler.impl;

import appcloud.common.errorcode.VMSEC;
import appcloud.common.exception.IllegalRpcArgumentException;
import appcloud.common.model.Host;
import appcloud.common.model.MessageLog;
import appcloud.common.model.ResourceStrategy;
import appcloud.common.model.RpcExtra;
import appcloud.common.model.VmInstance;
import appcloud.common.model.VmInstanceMetadata;
import appcloud.common.model.VmSecurityGroup;
import appcloud.common.model.VmSecurityGroupRule;
import appcloud.common.model.VmVirtualInterface;
import appcloud.common.model.VmVolume;
import appcloud.common.service.VMSchedulerService;
import appcloud.common.util.LolLogUtil;
import appcloud.common.util.RoutingKeyGenerator;
import appcloud.rpc.tools.RpcException;
import appcloud.vmschduler.utils.ClazzUtil;
import appcloud.vmscheduler.strategy.SelectorService;
import appcloud.vmscheduler.vmservice.AbstractVMService;
import appcloud.vmscheduler.vmservice.VMControllerAgent;
import appcloud.vmscheduler.vmservice.impl.CreateVMService;
import appcloud.vmscheduler.vmservice.impl.SecurityGroupService;
import appcloud.vmscheduler.vmservice.impl.VMBasicOperation;
import appcloud.vmscheduler.vmservice.impl.VolumeService;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class VMSchedulerImpl implements VMSchedulerService {
    private static Logger logger = Logger.getLogger(VMSchedulerImpl.class);
    // the number of returned hosts while selecting
    private static final int HOST_NUM = 2;

    /**
     * Module-level event log shared by every instance. It is built once in the static block below;
     * if that constructor throws RpcException, only the message is logged and the field stays
     * null.
     */
    private static LolLogUtil loller = null;

    static {
        try {
            loller = new LolLogUtil(MessageLog.ModuleEnum.VM_SCHDULER, VMSchedulerImpl.class, "");
        } catch (RpcException e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * Source of instance types, clusters, hosts, instances and status updates. Every method that
     * reads or writes stored state uses it.
     */
    private DBAgent dbAgent = null;

    /**
     * Fetches the agent once at construction, so all later calls on this object go through the
     * same DBAgent reference.
     */
    public VMSchedulerImpl() {
        dbAgent = DBAgent.getInstance();
    }

    @Override
    public void createVM(String instanceUUID, String instanceTypeID, List<VmInstanceMetadata> instanceMetadata,
            List<VmVolume> volumes, VmSecurityGroup securityGroup, List<VmVirtualInterface> vifs, RpcExtra rpcExtra)
            throws IllegalRpcArgumentException, RpcException {
        logger.info("create VM: " + instanceUUID);

        logger.info("instanceTypeID: " + instanceTypeID);
        logger.info("instanceMetadata: " + instanceMetadata);
        logger.info("volumes: " + volumes);
        logger.info("securityGroup: " + securityGroup);
        logger.info("vifs: " + vifs);

        // CreateVMService receives every request parameter. rpcExtra is not passed to the
        // constructor; it is handed to VMOperationProcess instead.
        AbstractVMService createService = new CreateVMService(instanceUUID, instanceTypeID, instanceMetadata, volumes,
                securityGroup, vifs);
        try {
            createService.VMOperationProcess(rpcExtra);
            loller.info("create_vm", "create VM: " + instanceUUID, rpcExtra);
        } catch (RpcException e) {
            String why = "create error: " + instanceUUID;
            logger.error(why);
            loller.error("create_vm", "create VM error: " + e.getMessage(), rpcExtra);
            // The rethrown exception keeps the original as its cause. IllegalRpcArgumentException
            // is not caught here, so it reaches the caller without the "create_vm" error log
            // entry.
            throw new RpcException(e.getMessage(), e);
        }
        return;
    }

    /**
     * Shared path for operations keyed by instance UUID, any args going to the controller after it.
     * Each public caller must call this method directly so that its own name is picked up as the
     * operation.
     */
    private void handleOP(String instanceUUID, RpcExtra rpcExtra, Object... args)
            throws IllegalRpcArgumentException, RpcException {
        // Index 0 of the stack trace is getStackTrace itself, index 1 is handleOP and index 2 is
        // the caller. For example, stopVM calling handleOP yields the name "stopVM", which
        // VMBasicOperation then receives as its operation. Calling through a wrapper would shift
        // the index and pass the wrapper's name instead.
        String name = Thread.currentThread().getStackTrace()[2].getMethodName();
        // Any args are forwarded in the order given. Calls such as startVM pass none, while
        // resizeVM passes a type object and a metadata list.
        AbstractVMService service = new VMBasicOperation(instanceUUID, name, rpcExtra, args);
        try {
            service.VMOperationProcess(rpcExtra);
            loller.info("handle_op", "Successfully handleOp:" + name, rpcExtra);
        } catch (IllegalRpcArgumentException e) {
            String why = "[" + name + "]: check param wrong, " + e.getMessage();
            logger.error(why);
            loller.error("handle_op", why + e.getMessage(), rpcExtra);
            // The new exception carries only the prefixed message, not the original as its cause.
            // The LolLogUtil entry repeats e.getMessage(), because the prefix already contains it.
            throw new IllegalRpcArgumentException(why);
        } catch (RpcException e) {
            String why = "[" + name + "]: process wrong, " + e.getMessage();
            logger.error(why);
            loller.error("handle_op", why + e.getMessage(), rpcExtra);
            throw new RpcException(why);
        }
        return;
    }

    @Override
    public void startVM(VmInstance instance, RpcExtra rpcExtra) throws IllegalRpcArgumentException, RpcException {
        logger.info("start VM: " + instance.getUuid());
        // Only the UUID is taken from the instance object. Through the stack lookup in handleOP,
        // the operation name becomes "startVM".
        handleOP(instance.getUuid(), rpcExtra);
    }

    @Override
    public void deleteVM(String instanceUUID, RpcExtra rpcExtra)
            throws IllegalRpcArgumentException, RpcException {
        logger.info("delete VM: " + instanceUUID);
        handleOP(instanceUUID, rpcExtra);
    }

    @Override
    public void stopVM(String instanceUUID, RpcExtra rpcExtra) throws IllegalRpcArgumentException, RpcException {
        logger.info("stop VM: " + instanceUUID);
        handleOP(instanceUUID, rpcExtra);
    }

	@Override
	public void forceStopVM(String instanceUUID, RpcExtra rpcExtra) throws IllegalRpcArgumentException, RpcException {
		logger.info("forcestop VM: " + instanceUUID);
		handleOP(instanceUUID, rpcExtra);
	}

    @Override
    public void rebootVM(String instanceUUID, RpcExtra rpcExtra) throws IllegalRpcArgumentException, RpcException {
        logger.info("reboot VM: " + instanceUUID);
        handleOP(instanceUUID, rpcExtra);
    }

    @Override
    public void suspendVM(String instanceUUID, RpcExtra rpcExtra) throws IllegalRpcArgumentException, RpcException {
        logger.info("suspend VM: " + instanceUUID);
        handleOP(instanceUUID, rpcExtra);
    }

    @Override
    public void resumeVM(String instanceUUID, RpcExtra rpcExtra) throws IllegalRpcArgumentException, RpcException {
        logger.info("resume VM: " + instanceUUID);
        handleOP(instanceUUID, rpcExtra);
    }

    @Override
    public void resizeVM(String instanceUUID, String instanceTypeID, List<VmInstanceMetadata> instanceMetadata,
            RpcExtra rpcExtra) throws IllegalRpcArgumentException, RpcException {
        logger.info("resize VM: " + instanceUUID);

        logger.info("instanceTypeID: " + instanceTypeID);
        logger.info("instanceMetadata: " + instanceMetadata);
        // The string type ID is parsed with Integer.valueOf, so a non-numeric ID throws
        // NumberFormatException before any operation runs. The controller receives the looked-up
        // type object first and the metadata list second.
        handleOP(instanceUUID, rpcExtra, this.dbAgent.getVmInstanceTypeByID(Integer.valueOf(instanceTypeID)),
                instanceMetadata);
    }

    @Override
    public VmInstance.VmStatusEnum getVMState(String instanceUUID, RpcExtra rpcExtra)
            throws IllegalRpcArgumentException, RpcException {
        logger.info("get VM State: " + instanceUUID);
        // This call builds the service directly instead of using handleOP, because the caller
        // needs getStatusResult from this same service object after processing. The operation name
        // is therefore written out here rather than taken from the stack.
        VMBasicOperation service = new VMBasicOperation(instanceUUID, "getVMState", rpcExtra);
        try {
            service.VMOperationProcess(rpcExtra);
            loller.info("get_vm_state", "get VM State: " + instanceUUID, rpcExtra);
            // The status is read only after VMOperationProcess returns normally. If it throws, no
            // state is returned and the catch blocks rethrow instead.
            return service.getStatusResult();
        } catch (IllegalRpcArgumentException e) {
            String why = "[getVMState]: check param wrong, " + e.getMessage();
            logger.error(why);
            loller.error("get_vm_state", why + e.getMessage(), rpcExtra);
            throw new IllegalRpcArgumentException(why);
        } catch (RpcException e) {
            String why = "[getVMState]: process wrong, " + e.getMessage();
            logger.error(why);
            loller.error("get_vm_state", why + e.getMessage(), rpcExtra);
            throw new RpcException(why);
        }
    }

    @Override
    public void offlineMigrate(String instanceUUID, String anotherHostUUID, RpcExtra rpcExtra) throws RpcException {
        logger.info("offline migrate: " + instanceUUID);

        // The target host UUID comes before rpcExtra here, which is the reverse of the order in
        // the handleOP path's constructor call.
        VMBasicOperation service = new VMBasicOperation(instanceUUID, "offlineMigrate", anotherHostUUID, rpcExtra);
        try {
            service.VMOperationProcess(rpcExtra);
            logger.info("offline migrate: " + instanceUUID +  "success!!!");
            loller.info("offline_migration", "offline migrate: " + instanceUUID + " suceess!!!", rpcExtra);
        } catch (IllegalRpcArgumentException e) {
            String why = "[offlineMigrate]: check param wrong, " + e.getMessage();
            logger.error(why);
            loller.error("offline_migration", why + e.getMessage(), rpcExtra);
            throw new IllegalRpcArgumentException(why);
        } catch (RpcException e) {
            String why = "[offlineMigrate]: process wrong, " + e.getMessage();
            logger.error(why);
            loller.error("offline_migration", why + e.getMessage(), rpcExtra);
            throw new RpcException(why);
        }

        return;
    }

    @Override
    public void onlineMigrate(String instanceUUID, String anotherHostUUID, RpcExtra rpcExtra) throws RpcException {
        logger.info("online migrate: " + instanceUUID);

        // Same flow as offlineMigrate, differing only in the operation name and the log tags.
        VMBasicOperation service = new VMBasicOperation(instanceUUID, "onlineMigrate", anotherHostUUID, rpcExtra);
        try {
            service.VMOperationProcess(rpcExtra);
            logger.info("online migrate: " + instanceUUID +  " success!!!");
            loller.info("online_migration", "online migrate: " + instanceUUID + " suceess!!!", rpcExtra);
        } catch (IllegalRpcArgumentException e) {
            String why = "[onlineMigrate]: check param wrong, " + e.getMessage();
            logger.error(why);
            loller.error("online_migration", why + e.getMessage(), rpcExtra);
            throw new IllegalRpcArgumentException(why);
        } catch (RpcException e) {
            String why = "[onlineMigrate]: process wrong, " + e.getMessage();
            logger.error(why);
            loller.error("online_migration", why + e.getMessage(), rpcExtra);
            throw new RpcException(why);
        }

        return;
    }

    @Override
    public List<Host> selectHost(String instanceUUID, Integer instanceTypeId, Integer availabilityZoneID,
            Integer clusterID, RpcExtra rpcExtra) throws RpcException {
        logger.info("select host: " + instanceUUID);
        List<ResourceStrategy> strategys = null;
        VmInstance instance = null;
        ResourceStrategy cpuMemStrategy = null;

        // getClusterById is called twice, once for this log line and once below. Both calls must
        // return the same cluster for the logged value to match the one used.
        logger.info(this.dbAgent.getClusterById(clusterID));
        strategys = this.dbAgent.getClusterById(clusterID).getResrcStrategys();
        // The first strategy whose type is CPU_MEMORY wins, and any later ones are ignored.
        // Strategies of other types have no effect on which hosts are picked.
        for (ResourceStrategy stg : strategys) {
            if (stg.getType().equals(ResourceStrategy.StrategyTypeEnum.CPU_MEMORY)) {
                cpuMemStrategy = stg;
                break;
            }
        }
        logger.info(cpuMemStrategy);
        if (cpuMemStrategy == null) {
            throw new RpcException("no CPU_MEMORY resource strategy in cluster: " + clusterID);
        }
        // The selector class comes from the strategy's getClazzs value through ClazzUtil. Its
        // result must be a SelectorService, or the cast throws ClassCastException.
        SelectorService hostSelector = (SelectorService) ClazzUtil.getInstance(cpuMemStrategy.getClazzs());
        instance = this.dbAgent.getVmInstance(instanceUUID);
        // Asks the selector for HOST_NUM (2) candidate hosts for this instance and type within the
        // given cluster. Note that instanceTypeId is used here, not the type stored on the
        // instance.
        List<Host> selectedhost = hostSelector.selectNodes(HOST_NUM, instance,
                this.dbAgent.getVmInstanceTypeByID(instanceTypeId), clusterID);
        logger.info("completed select host: " + selectedhost);
        loller.info("select_host", "completed select host: " + selectedhost, rpcExtra);
        return selectedhost;
    }
    
    /**
     * Bypasses strategy selection for a host chosen by the caller. Whatever getHostByUuid returns,
     * including null, becomes the single element of the returned list.
     */
    public List<Host> selectSpecificHost(String hostUuid, RpcExtra rpcExtra)
            throws RpcException {
        Host host = this.dbAgent.getHostByUuid(hostUuid);
        logger.info("completed select host: " + host);
        loller.info("select_host", "completed select host: " + host, rpcExtra);
        List<Host> selectedhost = new ArrayList<Host>();
        selectedhost.add(host);
        return selectedhost;
    }

    private void handleVolume(String instanceUUID, VmVolume volume, RpcExtra rpcExtra)
            throws IllegalRpcArgumentException, RpcException {
        // Uses the same stack-depth rule as handleOP. attachVolume yields "attachVolume" and
        // detachVolume yields "detachVolume", which is how VolumeService tells attach from detach.
        String name = Thread.currentThread().getStackTrace()[2].getMethodName();
        AbstractVMService service = new VolumeService(instanceUUID, volume, name);
        try {
            service.VMOperationProcess(rpcExtra);
            loller.info("handle_volume", "handle_volume " + name, rpcExtra);
        } catch (IllegalRpcArgumentException e) {
            String why = "[" + name + "]: check param wrong, " + e.getMessage();
            logger.error(why);
            loller.error("handle_volume", why + e.getMessage(), rpcExtra);
            throw new IllegalRpcArgumentException(why);
        } catch (RpcException e) {
            String why = "[" + name + "]: process wrong, " + e.getMessage();
            logger.error(why);
            loller.error("handle_volume", why + e.getMessage(), rpcExtra);
            throw new RpcException(why);
        }
        return;
    }

    @Override
    public void attachVolume(String instanceUUID, VmVolume volume, RpcExtra rpcExtra)
            throws IllegalRpcArgumentException, RpcException {
        logger.info("attach volume: " + volume);
        logger.info("instanceUUID: " + instanceUUID);
        // The volume operation runs first. If it throws, the ISO branch below never runs.
        handleVolume(instanceUUID, volume, rpcExtra);
        // For an ISO volume, the instance is reloaded and started, and only then marked
        // REBUILDING. If startVM throws, the status is left unchanged. startVM calls handleOP
        // directly, so its operation name is "startVM".
        if (volume.getVolumeType().equals(VmVolume.VmVolumeTypeEnum.ISO)) {
            VmInstance instance = this.dbAgent.getVmInstance(instanceUUID);
            this.startVM(instance, rpcExtra);
            this.dbAgent.setVMStatus(instanceUUID, VmInstance.VmStatusEnum.REBUILDING);
        }
    }

    @Override
    public void detachVolume(String instanceUUID, VmVolume volume, RpcExtra rpcExtra)
            throws IllegalRpcArgumentException, RpcException {
        logger.info("detach volume: " + volume);
        logger.info("instanceUUID: " + instanceUUID);
        handleVolume(instanceUUID, volume, rpcExtra);
        return;
    }

    @Override
    public void defineSecurityGroup(VmSecurityGroup securityGroup, List<VmSecurityGroupRule> SGRules, RpcExtra rpcExtra)
            throws IllegalRpcArgumentException, RpcException {
        logger.info("define security group: " + securityGroup.getName());
        logger.info("security group rules: " + SGRules);
        // Defining a group is not tied to an instance, so the instance UUID is null. Only this
        // path passes the rule list.
        SecurityGroupService service = new SecurityGroupService(null, securityGroup, SGRules, "defineSecurityGroup");
        List<String> errorList = null;
        try {
            service.VMOperationProcess(rpcExtra);
            loller.info("define_security_group", "successfully define security group: " + securityGroup.getName(),
                    rpcExtra);
        } catch (IllegalRpcArgumentException e) {
            String why = "[defineSecurityGroup]: check param wrong, " + e.getMessage();
            logger.error(why);
            loller.error("define_security_group", why + e.getMessage(), rpcExtra);
            throw new IllegalRpcArgumentException(why);
        } catch (RpcException e) {
            // On a processing failure, the service's per-item error list is appended to the
            // message. This branch writes only to LolLogUtil, not to log4j.
            errorList = service.getDefineResult();
            String why = "[defineSecurityGroup]: process wrong, " + e.getMessage() + errorList;
            loller.error("define_security_group", why + e.getMessage(), rpcExtra);
            throw new RpcException(why);
        }
        return;
    }

    @Override
    public VMSEC delSecurityGroup(VmSecurityGroup securityGroup, RpcExtra rpcExtra) throws RpcException {
        logger.info("delSecurityGroup: " + securityGroup);
        VMSEC result = null;
        List<VmInstance> instanceList = this.dbAgent.getVmInstanceListForSG(securityGroup);
        logger.info("instanceList (use SecurityGroup): " + instanceList);
        if (instanceList != null && instanceList.size() > 0) {
            result = VMSEC.DELSG_PERMISSION_DENIED;
            loller.warn("del_security_group", "delete premission denied", rpcExtra);
        } else {
            result = VMSEC.DELSG_PERMISSION;
            loller.info("del_security_group", "delete premission successfully", rpcExtra);
        }
        return result;
    }

    @Override
    public void attachSecurityGroup(String instanceUUID, VmSecurityGroup securityGroup, RpcExtra rpcExtra)
            throws IllegalRpcArgumentException, RpcException {
        logger.info("attach SG for instance: " + instanceUUID);
        logger.info("securityGroup: " + securityGroup);
        // Attaching needs no rules, so the rule list is null and the operation name is fixed as
        // "attachSecurityGroup".
        AbstractVMService service = new SecurityGroupService(instanceUUID, securityGroup, null, "attachSecurityGroup");
        try {
            service.VMOperationProcess(rpcExtra);
            loller.info("attatch security group", "attach SG for instance: " + instanceUUID + "securityGroup: " + securityGroup, rpcExtra);
        } catch (IllegalRpcArgumentException e) {
            String why = "check param error";
            // Argument errors here are logged at debug level with the stack trace, and rethrown
            // with the original message and no bracketed prefix.
            logger.debug(why, e);
            loller.error("attatch security group", why + e.getMessage(), rpcExtra);
            throw new IllegalRpcArgumentException(e.getMessage());
        } catch (RpcException e) {
            String why = "process error";
            logger.error(why, e);
            loller.error("attatch security group", why + e.getMessage(), rpcExtra);
            throw new RpcException(e.getMessage());
        }
        return;
    }

    /**
     * Reports "success" only when every VM controller answers. An empty routing-key list also
     * gives "success", because allAlive starts true.
     */
    @Override
    public String KeepAlive() throws Exception {
        logger.info("---------------------keepalive-------------------");
        logger.info("---------------------" + this.getClass() + ":success-------------------");
        boolean allAlive = true;
        VMControllerAgent vmcService = new VMControllerAgent();
        // One routing key is returned per host, and each is combined with "vm_controller" to
        // address that host's controller.
        List<String> routingkeylist = vmcService.getHostRoutingKeyByType();
        for (int i = 0; i < routingkeylist.size(); i++) {
            String routingKey = RoutingKeyGenerator.getRoutingKey("vm_controller", routingkeylist.get(i));
            // A failed ping marks the result as failed but does not stop the loop, so every
            // remaining host is still checked and logged.
            try {
                VMControllerAgent.service.KeepAlive(routingKey);
            } catch (Exception e) {
                logger.info("---------------------keepalive-------------------");
                logger.info("---------------------" + routingKey + ":fail-------------------");
                allAlive = false;
            }
        }
        if (allAlive) {
            return "success";
        } else {
            return "fail";
        }
    }

}
