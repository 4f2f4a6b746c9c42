/*
 * Entry point that ignores its arguments: it builds one scheduler and hands it to the RPC server,
 * which answers calls on that routing key.
 */
package appcloud.vmscheduler;

import appcloud.rpc.tools.RpcServer;
import appcloud.vmscheduler.impl.VMSchedulerImpl;

/**
 * Starts the VM scheduler: serves VMSchedulerImpl on the routing key "vm_scheduler".
 */
public class VMSchedulerMain {
	public static void main(String[] args) throws Exception {
		RpcServer.serve(new VMSchedulerImpl(), "vm_scheduler");
	}
}
