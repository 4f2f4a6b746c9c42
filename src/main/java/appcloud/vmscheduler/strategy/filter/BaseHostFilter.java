package appcloud.vmscheduler.strategy.filter;

import appcloud.common.model.Host;
import appcloud.common.model.VmInstance;
import appcloud.common.model.VmInstanceType;

/**
 * Decides whether a host may take an instance.
 */
public abstract class BaseHostFilter {
	public abstract boolean hostPass(Host host, VmInstance instance, VmInstanceType instanceType, Integer clusterID);
}
