/*
 * Builds a candidate host list from every running VM-controller service in the instance's
 * availability zone, across all clusters, and returns the host of each service in service order.
 * The hostNum, instanceType and clusterID arguments do not change the result. The private helpers
 * for load checks and index picking are not reached from selectNodes.
 */
package appcloud.vmscheduler.strategy;

import appcloud.common.model.Host;
import appcloud.common.model.HostLoad;
import appcloud.common.model.Service;
import appcloud.common.model.VmInstance;
import appcloud.common.model.VmInstanceType;
import appcloud.vmscheduler.impl.DBAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;

public class RandomSelector implements SelectorService{
	private static DBAgent dbAgent = DBAgent.getInstance();
	private static Random randomIndex=new Random();
	private static Logger logger = Logger.getLogger(RandomSelector.class);

	@Override
	public List<Host> selectNodes(int hostNum, VmInstance instance,
			VmInstanceType instanceType,Integer clusterID) {
		List<Host> selectedHosts=new ArrayList<Host>();
		// Unlike the zone query in LoadBalanceSelector, this one spans all clusters and keeps
		// crashed hosts; an empty service list yields an empty host list.
		List<Service> services =dbAgent.getRunningServiceListAllCluster(instance.getAvailabilityZoneId(), Service.ServiceTypeEnum.VM_CONTROLLER);
		if(services.size()>0){
		    for(int i=0;i<services.size();i++){
			selectedHosts.add(services.get(i).getHost());
		        logger.debug("select the host: "+services.get(i));
		    }
		}
		return selectedHosts;
	}
	
	/**
	 * True only when the service's host reports LOW_LOAD or NORMAL_LOAD; any other status, such as
	 * CRASH, gives false.
	 */
	private boolean ServiceMeetTheNeeds(Service service){
		if(service.getHost().getStatus().equals(Host.HostStatusEnum.LOW_LOAD)||
		   service.getHost().getStatus().equals(Host.HostStatusEnum.NORMAL_LOAD))
			return true;
		return false;
	}
	
	private int randomSelect(int index){
		return Math.abs(randomIndex.nextInt())%index;
	}
	
	/**
	 * Returns true whatever load and type are passed in.
	 */
	private boolean HostLoadMeetTheNeeds(HostLoad hostLoad,VmInstanceType instanceType){
		return true;
	}
	
	public static void main(String args[]){
		RandomSelector sr=new RandomSelector();
		VmInstance vmInstance=new VmInstance();
		vmInstance.setAvailabilityZoneId(1);
		VmInstanceType vmInstanceType=new VmInstanceType();
	}

}
