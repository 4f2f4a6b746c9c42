/*
 * Picks candidate hosts for an instance by reading the running VM-controller services in the
 * instance's availability zone and keeping each one's host unless that host is in CRASH status.
 * The hostNum, instanceType and clusterID arguments do not affect the result, and the list is
 * returned in the order the services came back.
 */
package appcloud.vmscheduler.strategy;

import appcloud.common.model.Host;
import appcloud.common.model.Service;
import appcloud.common.model.VmInstance;
import appcloud.common.model.VmInstanceType;
import appcloud.vmscheduler.impl.DBAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class LoadBalanceSelector implements SelectorService {
	private static DBAgent dbAgent = DBAgent.getInstance();
	private static Logger logger = Logger.getLogger(LoadBalanceSelector.class);
	
	@Override
	public List<Host> selectNodes(int hostNum, VmInstance instance,
			VmInstanceType instanceType,Integer clusterID) {
		List<Host> selectedHosts=new ArrayList<Host>();
		 List<Service> vmcList =  dbAgent.getRunningServiceList(instance.getAvailabilityZoneId(), Service.ServiceTypeEnum.VM_CONTROLLER);
		 logger.debug("selected service before filtering:"+ vmcList );
		 // A host is added once per matching service, so two running controllers on one host put
		 // that host in the list twice.
		 for(Service service:vmcList){
			 if(!service.getHost().getStatus().equals(Host.HostStatusEnum.CRASH))
				 selectedHosts.add(service.getHost());
		 }
		logger.debug("selectedHosts before sort:"+selectedHosts);
		return selectedHosts;
	}
}
