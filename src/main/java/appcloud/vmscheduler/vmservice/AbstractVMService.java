/*
 * Template for one VM operation on the instance whose UUID is given: the constructor loads the
 * instance from the database, and VMOperationProcess runs checkParam, then process, then
 * processSuccess. On failure it maps the exception to an RpcException, calling processError only
 * for errors other than bad arguments or vm-controller timeouts. Success and error handling both
 * refresh the stored status and VNC port from the vm-controller, and each step logs and swallows
 * its own failures.
 */
package appcloud.vmscheduler.vmservice;

import appcloud.common.exception.IllegalRpcArgumentException;
import appcloud.common.model.RpcExtra;
import appcloud.common.model.VmInstance;
import appcloud.common.model.VmInstanceMetadata;
import appcloud.common.model.VmInstanceType;
import appcloud.common.model.VmSecurityGroup;
import appcloud.common.model.VmVirtualInterface;
import appcloud.common.model.VmVolume;
import appcloud.rpc.tools.RpcException;
import appcloud.rpc.tools.RpcTimeoutException;
import appcloud.vmschduler.utils.VSUtil;
import appcloud.vmscheduler.impl.DBAgent;

import java.util.List;

import org.apache.log4j.Logger;

public abstract class AbstractVMService implements SchedulerService {
	
	private static Logger     logger = Logger.getLogger(AbstractVMService.class);
	public  DBAgent  dbAgent = DBAgent.getInstance();
	public  VMControllerAgent  vmcService = new VMControllerAgent();
	public  String  instanceUUID;
	public  VmInstance  instance;
	
	/**
	 * The instance is read once here, so later steps work on this loaded object rather than
	 * re-reading the database.
	 */
	public AbstractVMService(String instanceUUID){
		this.instanceUUID = instanceUUID;
		instance = dbAgent.getVmInstance(instanceUUID);
	}
	
	@Override
	public void VMOperationProcess(RpcExtra rpcExtra)
			throws IllegalRpcArgumentException, RpcException {
		try {
			logger.debug("begin check param");
			checkParam();
			logger.debug("begin process");
			process(rpcExtra);
			logger.debug("process success");
			processSuccess(rpcExtra);
		} catch (Exception e) {
			// Bad arguments and timeouts rethrow without processError, leaving the stored VM
			// status untouched; every other error first records status via processError.
			if(e instanceof IllegalRpcArgumentException ){
				logger.debug("check param error", e);
				throw new RpcException(e.getMessage() );
			}else if(e instanceof RpcTimeoutException ){
				logger.debug("no response from vm-controller"+instance.getHost().getIp(), e);
				throw new RpcException("vm-scheduler receive no resopnse from vm-contrller");
			}else{
				logger.error("process error", e);
				processError(rpcExtra);
				throw new RpcException(e.getMessage());
			}
		}
	}
	
	/**
	 * 参数检查
	 * @throws IllegalRpcArgumentException
	 */
	public abstract void checkParam() throws IllegalRpcArgumentException;
	
	/**
	 * 执行主要逻辑
	 */
	public abstract void process(RpcExtra rpcExtra) throws Exception;
	
	/**
	 * 处理成功后更新状态
	 */
	@Override
	public void processSuccess(RpcExtra rpcExtra) {
		// A null UUID skips all status work; the VNC step runs after the status step so it
		// branches on whatever status that step left on the instance.
		if(instanceUUID != null){
			setVMStatus(rpcExtra);
			setVNCInfo(rpcExtra);
		}
	}

	/**
	 * 处理失败"后"更新状态
	 */
	@Override
	public void processError(RpcExtra rpcExtra) {
		if(instanceUUID != null){
			// With no host UUID there is no vm-controller to ask, so the status is set straight to
			// ERROR.
			if(instance.getHostUuid() != null){
				setVMStatus(rpcExtra);
				setVNCInfo(rpcExtra);
			} else {
				dbAgent.setVMStatus(instance, VmInstance.VmStatusEnum.ERROR);
			}
		}
	}
	
	 private void setVNCInfo(RpcExtra rpcExtra) {
		try {
			// DELETED clears the port, ACTIVE fetches it from the vm-controller, and any other
			// status leaves the stored port as it was.
			if(instance.getVmStatus().equals(VmInstance.VmStatusEnum.DELETED)){
				instance.setVncPort(null);			
				dbAgent.updateVmInstance(instance);
				logger.info("vm deleted, set VM VNC port: null");
			} else if(instance.getVmStatus().equals(VmInstance.VmStatusEnum.ACTIVE)){
				String vncPort = vmcService.getVNCInfo(instanceUUID, rpcExtra);
				instance.setVncPort(vncPort);			
				dbAgent.updateVmInstance(instance);
				logger.info("set VM VNC port: " + vncPort);
			}
		} catch (Exception e) {
			logger.error("set VM VNC port error", e); 
		}	
	}
	
	private void setVMStatus(RpcExtra rpcExtra){
		try {
			// A deleted VM is not queried; if the query fails the stored status stays unchanged
			// and the error is only logged.
			if (!instance.getVmStatus().equals(VmInstance.VmStatusEnum.DELETED)){
				VmInstance.VmStatusEnum status = vmcService.getVMStatus(instanceUUID, rpcExtra);
				dbAgent.setVMStatus(instance, status);
				logger.debug("[setVMStatus]: " + instance);
			}	
		} catch (Exception e) {			
			String why = "[setVMStatus] process error: " + instanceUUID;
			logger.error(why, e);
		}			
	}
	
	/**
	 * Always throws after logging through the subclass logger, so a caller stops at the first
	 * failing check.
	 */
	public void paramErrorHandler(String msg) throws IllegalRpcArgumentException{
		this.getLogger().error(msg);
		throw new IllegalRpcArgumentException(msg);
	}
	
	abstract public Logger getLogger();
	
	public void checkParam(VmInstance instance, VmInstanceType instanceType,
			List<VmInstanceMetadata> mds, List<VmVolume> volumes,
			VmSecurityGroup securityGroup, List<VmVirtualInterface> vifs) throws Exception {
		
		logger.info("check vm config: ");
		// Checks run in order: missing core arguments (as judged by VSUtil.isEmpty), then a null
		// host UUID, then each volume's provider location; the first volume lacking one ends the
		// loop by throwing.
		if(VSUtil.isEmpty(instance) || VSUtil.isEmpty(instanceType) || VSUtil.isEmpty(volumes) || VSUtil.isEmpty(vifs)){
			String why = "check Params error, instance or type or volumes or vifs is null";
			paramErrorHandler(why);
		} else {
			if(instance.getHostUuid() == null){
				String why = "host uuid is null: " + instance;
				paramErrorHandler(why);
			} else {
				for(VmVolume vo : volumes){
					if(vo.getProviderLocation() == null){
						String why = "volume provider location is null: " + vo;
						paramErrorHandler(why);
					}
				}
			}
		}
		logger.info("check vm config OK!");
	}
}
