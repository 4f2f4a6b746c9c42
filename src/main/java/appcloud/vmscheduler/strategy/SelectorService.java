package appcloud.vmscheduler.strategy;

import appcloud.common.model.Host;
import appcloud.common.model.VmInstance;
import appcloud.common.model.VmInstanceType;

import java.util.List;

/**
 * Strategy that picks candidate hosts for placing a VM instance. An implementation may return an
 * empty list.
 */
public interface SelectorService {
	/**
	 * Selects candidate hosts for the given instance.
	 * @param hostNum
	 * @param instance
	 * @param instanceType
	 * @param clusterID
	 * @return
	 */
	public List<Host> selectNodes(int hostNum,VmInstance instance,VmInstanceType instanceType,Integer clusterID);
}
