/*
 * Contract for sorters that receive a host list and a parameter string, then score single hosts.
 */
package appcloud.vmscheduler.strategy;

import appcloud.common.model.Host;

import java.util.List;

public interface IHostSorter {
	
	public int scoreHost(Host host) throws Exception;
	
	public  void setHosts(List<Host> hosts);
	
	public void setParams(String params);

}
