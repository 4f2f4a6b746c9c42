/*
 * Host filter that passes a host only when its cluster id equals the requested cluster id.
 */
package appcloud.vmscheduler.strategy.filter;

import appcloud.common.model.Host;
import appcloud.common.model.VmInstance;
import appcloud.common.model.VmInstanceType;

import java.util.Objects;

public class AvailablityClusterFilter extends BaseHostFilter{
	
	@Override
	public boolean hostPass(Host host, VmInstance instance,
			VmInstanceType instanceType,Integer clusterID) {
		// Objects.equals makes nulls safe: a null host cluster and a null clusterID pass, while
		// cluster 3 against null fails.
		if(Objects.equals(host.getClusterId(), clusterID))
		    return true;
		return false;
	}
	
	
}
