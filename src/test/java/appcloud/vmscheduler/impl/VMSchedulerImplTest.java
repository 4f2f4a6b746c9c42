/*
 * Tests the scheduler end to end through an RPC proxy on "vm_scheduler". The scheduler and the
 * controllers for hosts h1 to h4 are served in this JVM once per class. data.sql is replayed
 * before every test, so each test starts from the same rows. Results are checked by reading the
 * instance back through DBAgent, not through the scheduler. h1's controller keeps its last resize
 * arguments in static fields, and h4's server is kept so one test can stop and restart it.
 */
package appcloud.vmscheduler.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import appcloud.common.errorcode.VMSEC;
import appcloud.common.model.Host;
import appcloud.common.model.RpcExtra;
import appcloud.common.model.VmInstance;
import appcloud.common.model.VmInstance.VmStatusEnum;
import appcloud.common.model.VmInstanceMetadata;
import appcloud.common.model.VmInstanceType;
import appcloud.common.model.VmSecurityGroup;
import appcloud.common.model.VmSecurityGroupRule;
import appcloud.common.model.VmVirtualInterface;
import appcloud.common.model.VmVolume;
import appcloud.common.service.VMSchedulerService;
import appcloud.common.util.RoutingKeyGenerator;
import appcloud.rpc.tools.RpcException;
import appcloud.rpc.tools.RpcProxy;
import appcloud.rpc.tools.RpcServer;
import appcloud.vmcontroller.VMControllerImpl;
import appcloud.vmscheduler.strategy.filter.AvailablityClusterFilter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each job called over RPC on "vm_scheduler", against the servers that setup-servers.sh starts,
 * with VM controller stand-ins for the hosts of data.sql served in this JVM.
 */
public class VMSchedulerImplTest {
	/**
	 * The routing key is fixed here, unlike VMControllerAgent's null, so every call goes to the
	 * scheduler served in serve().
	 */
	private static VMSchedulerService scheduler = RpcProxy.create(VMSchedulerService.class, "vm_scheduler");
	/**
	 * Static so keepAliveAndDefineSecurityGroup can close it and put a fresh server back for the
	 * tests that follow.
	 */
	private static RpcServer h4;
	private RpcExtra extra = new RpcExtra();
	/**
	 * Group 5 is the id that createVM expects to find saved on vm1.
	 */
	private VmSecurityGroup group = group(5);
	private List<VmSecurityGroupRule> rules = Arrays.asList(new VmSecurityGroupRule());

	@BeforeClass
	public static void serve() throws Exception {
		// Runs once per class: the servers persist across tests, and only the database is reset.
		RpcServer.serve(new VMSchedulerImpl(), "vm_scheduler");
		// h1 gets ResizeRecorder instead of a plain controller, so resizeVMAndGetVMState can see
		// what the resize received.
		RpcServer.serve(new ResizeRecorder(), RoutingKeyGenerator.getRoutingKey("vm_controller", "h1"));
		serveController("h2");
		serveController("h3");
		h4 = serveController("h4");
	}

	/**
	 * h1's controller stand-in, keeping what its last resize was given.
	 */
	public static class ResizeRecorder extends VMControllerImpl {
		/**
		 * Static because the served object is not kept. The server side writes these and the test
		 * reads them after resizeVM returns; only the last call's values remain.
		 */
		static VmInstanceType instanceType;
		static List<VmInstanceMetadata> instanceMetadata;

		public ResizeRecorder() {
			super("h1");
		}

		@Override
		public void resizeVM(String routingKey, String instanceUUID, VmInstanceType instanceType,
				List<VmInstanceMetadata> instanceMetadata, RpcExtra rpcExtra) throws RpcException {
			// The values are stored only after the parent resize returns, so a resize that throws
			// leaves the earlier values in place.
			super.resizeVM(routingKey, instanceUUID, instanceType, instanceMetadata, rpcExtra);
			ResizeRecorder.instanceType = instanceType;
			ResizeRecorder.instanceMetadata = instanceMetadata;
		}
	}

	private static RpcServer serveController(String host) throws Exception {
		return RpcServer.serve(new VMControllerImpl(host), RoutingKeyGenerator.getRoutingKey("vm_controller", host));
	}

	@Before
	public void loadData() throws Exception {
		ResourceBundle settings = ResourceBundle.getBundle("vmscheduler");
		// Plain JDBC with the same bundle and keys as DBAgent, so the test and the scheduler work
		// on the same database.
		try (Connection db = DriverManager.getConnection(settings.getString("db.url"), settings.getString("db.user"),
				settings.getString("db.password"))) {
			// Sends the whole script in one execute call, so every test starts from the rows it
			// sets up.
			db.createStatement().execute(new String(getClass().getResourceAsStream("/data.sql").readAllBytes()));
		}
	}

	private static VmSecurityGroup group(int id) {
		VmSecurityGroup group = new VmSecurityGroup();
		group.setId(id);
		group.setName("group" + id);
		return group;
	}

	/**
	 * An ISO volume; wrongParamsAndFailedOperations passes a null location to get a parameter
	 * error.
	 */
	private VmVolume volume(String location) {
		VmVolume volume = new VmVolume();
		volume.setVolumeType(VmVolume.VmVolumeTypeEnum.ISO);
		volume.setProviderLocation(location);
		return volume;
	}

	/**
	 * Uses instance type "1", no metadata, group 5 and one interface; only the volumes vary.
	 */
	private void create(String uuid, VmVolume... volumes) throws Exception {
		scheduler.createVM(uuid, "1", new ArrayList<>(), Arrays.asList(volumes), group,
				Arrays.asList(new VmVirtualInterface()), extra);
	}

	/**
	 * Reads the row, with its host, straight from the database, not through the scheduler.
	 */
	private VmInstance vm(String uuid) {
		return DBAgent.getInstance().getVmInstance(uuid);
	}

	private List<String> uuids(List<Host> hosts) {
		return hosts.stream().map(Host::getUuid).collect(Collectors.toList());
	}

	@Test
	public void createVM() throws Exception {
		// After a create, vm1 must be ACTIVE with a VNC port, and group 5 must be saved on it.
		create("vm1", volume("/v/1"));
		assertEquals(VmStatusEnum.ACTIVE, vm("vm1").getVmStatus());
		assertNotNull(vm("vm1").getVncPort());
		assertEquals(Integer.valueOf(5), vm("vm1").getSecurityGroupId());
	}

	@Test
	public void wrongParamsAndFailedOperations() throws Exception {
		// a parameter error leaves the status as it was
		assertThrows(RpcException.class, () -> create("vm1"));
		// A volume with no location is refused, just as no volumes at all is refused.
		assertThrows(RpcException.class, () -> create("vm1", volume(null)));
		// vm2 has no host in the data, so its create fails as well.
		assertThrows(RpcException.class, () -> create("vm2", volume("/v/1")));
		// An unknown UUID fails the parameter check.
		assertThrows(RpcException.class, () -> scheduler.stopVM("unknown", extra));
		// STOPPED is vm1's status as the data loads it, so none of the failed creates above
		// changed it.
		assertEquals(VmStatusEnum.STOPPED, vm("vm1").getVmStatus());
		// an operation that fails on an instance with no host marks it ERROR
		assertThrows(RpcException.class, () -> scheduler.stopVM("vm2", extra));
		assertEquals(VmStatusEnum.ERROR, vm("vm2").getVmStatus());
	}

	@Test
	public void lifecycle() throws Exception {
		create("vm1", volume("/v/1"));
		String vncPort = vm("vm1").getVncPort();
		scheduler.stopVM("vm1", extra);
		assertEquals(VmStatusEnum.STOPPED, vm("vm1").getVmStatus());
		// startVM takes an instance object, and only its uuid is filled in here.
		VmInstance instance = new VmInstance();
		instance.setUuid("vm1");
		scheduler.startVM(instance, extra);
		assertEquals(VmStatusEnum.ACTIVE, vm("vm1").getVmStatus());
		scheduler.suspendVM("vm1", extra);
		assertEquals(VmStatusEnum.SUSPENDED, vm("vm1").getVmStatus());
		scheduler.resumeVM("vm1", extra);
		assertEquals(VmStatusEnum.ACTIVE, vm("vm1").getVmStatus());
		scheduler.forceStopVM("vm1", extra);
		assertEquals(VmStatusEnum.STOPPED, vm("vm1").getVmStatus());
		scheduler.rebootVM("vm1", extra);
		assertEquals(VmStatusEnum.ACTIVE, vm("vm1").getVmStatus());
		// The VNC port must stay the same through stop, start, suspend, resume, force stop and
		// reboot.
		assertEquals(vncPort, vm("vm1").getVncPort());
		scheduler.deleteVM("vm1", extra);
		assertEquals(VmStatusEnum.DELETED, vm("vm1").getVmStatus());
		assertNull(vm("vm1").getVncPort());
	}

	@Test
	public void resizeVMAndGetVMState() throws Exception {
		create("vm1", volume("/v/1"));
		// Type "2" differs from the "1" used by create, so the recorded id shows that the new type
		// reached h1.
		scheduler.resizeVM("vm1", "2", Arrays.asList(new VmInstanceMetadata()), extra);
		// the controller is given the requested type and metadata
		assertEquals(Integer.valueOf(2), ResizeRecorder.instanceType.getId());
		assertEquals(1, ResizeRecorder.instanceMetadata.size());
		assertEquals(VmStatusEnum.ACTIVE, scheduler.getVMState("vm1", extra));
	}

	@Test
	public void migrate() throws Exception {
		create("vm1", volume("/v/1"));
		// Checks the hostUuid saved after the move; the online migrate then brings vm1 back to h1.
		scheduler.offlineMigrate("vm1", "h2", extra);
		assertEquals("h2", vm("vm1").getHostUuid());
		scheduler.onlineMigrate("vm1", "h1", extra);
		assertEquals("h1", vm("vm1").getHostUuid());
		assertEquals(VmStatusEnum.ACTIVE, scheduler.getVMState("vm1", extra));
		// An unknown target host is rejected, and the stored host stays h1.
		assertThrows(RpcException.class, () -> scheduler.offlineMigrate("vm1", "unknown", extra));
		assertEquals("h1", vm("vm1").getHostUuid());
	}

	@Test
	public void selectHost() throws Exception {
		// cluster 1 takes LoadBalanceSelector, which leaves out the CRASH host; cluster 2 RandomSelector
		assertEquals(Arrays.asList("h1"), uuids(scheduler.selectHost("vm1", 1, 1, 1, extra)));
		assertEquals(Arrays.asList("h1", "h2"), uuids(scheduler.selectHost("vm1", 1, 1, 2, extra)));
		// selectSpecificHost is called by method name with its parameter types spelled out, and
		// must return a list holding just h4.
		@SuppressWarnings("unchecked")
		List<Host> hosts = (List<Host>) RpcProxy.call("vm_scheduler", "selectSpecificHost",
				new Class<?>[] { String.class, RpcExtra.class }, new Object[] { "h4", extra });
		assertEquals(Arrays.asList("h4"), uuids(hosts));
	}

	@Test
	public void attachAndDetachVolume() throws Exception {
		create("vm1", volume("/v/1"));
		scheduler.attachVolume("vm1", volume("/v/iso"), extra);
		// After the attach, the stored status must be REBUILDING.
		assertEquals(VmStatusEnum.REBUILDING, vm("vm1").getVmStatus());
		scheduler.detachVolume("vm1", volume("/v/iso"), extra);
		// A second detach of the same ISO is expected to fail.
		assertThrows(RpcException.class, () -> scheduler.detachVolume("vm1", volume("/v/iso"), extra));
	}

	@Test
	public void delAndAttachSecurityGroup() throws Exception {
		// While no instance uses group 5 the delete is allowed; once vm1 is created with the
		// group, the answer becomes denied.
		assertEquals(VMSEC.DELSG_PERMISSION, scheduler.delSecurityGroup(group, extra));
		create("vm1", volume("/v/1"));
		assertEquals(VMSEC.DELSG_PERMISSION_DENIED, scheduler.delSecurityGroup(group, extra));
		// Attaching group 6 must replace the saved id 5.
		scheduler.attachSecurityGroup("vm1", group(6), extra);
		assertEquals(Integer.valueOf(6), vm("vm1").getSecurityGroupId());
	}

	@Test
	public void keepAliveAndDefineSecurityGroup() throws Exception {
		// KeepAlive answers "success" while every controller is served, and "fail" once h4's
		// server is closed.
		assertEquals("success", scheduler.KeepAlive());
		// With all four hosts up, the define must not throw.
		scheduler.defineSecurityGroup(group, rules, extra);
		h4.close();
		try {
			assertEquals("fail", scheduler.KeepAlive());
			// The error message must still carry per-host entries such as "h1: success", which
			// shows the reachable hosts were called even though h4 failed.
			RpcException e = assertThrows(RpcException.class, () -> scheduler.defineSecurityGroup(group, rules, extra));
			assertTrue(e.getMessage(), e.getMessage().contains("h1: success"));
		} finally {
			// Restores h4 even when an assertion fails, because all tests of the class share these
			// servers.
			h4 = serveController("h4");
		}
	}

	@Test
	public void availablityClusterFilter() {
		Host host = new Host();
		host.setClusterId(1);
		// A host in cluster 1 passes only when cluster 1 is asked for; this filter needs no
		// instance or instance type.
		assertTrue(new AvailablityClusterFilter().hostPass(host, null, null, 1));
		assertFalse(new AvailablityClusterFilter().hostPass(host, null, null, 2));
	}
}
