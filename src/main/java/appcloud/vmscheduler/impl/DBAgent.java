/*
 * Loads and saves the scheduler's cloud records through one QueryRunner over a PostgreSQL data
 * source. That data source is built once, when the class loads, from the vmscheduler resource
 * bundle. Every read goes through query and every write through update, so each SQL error is
 * logged with its statement and rethrown as an IllegalStateException. Rows are mapped onto model
 * beans by column name. Some reads run a second query to fill a linked object, such as a cluster's
 * strategies or an instance's host. Status columns hold enum names, which is why the SQL filters
 * compare against text such as 'DELETED'.
 */
package appcloud.vmscheduler.impl;

import appcloud.common.model.Cluster;
import appcloud.common.model.Host;
import appcloud.common.model.ResourceStrategy;
import appcloud.common.model.Service;
import appcloud.common.model.VmInstance;
import appcloud.common.model.VmInstanceType;
import appcloud.common.model.VmSecurityGroup;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.BeanHandler;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.dbutils.handlers.ColumnListHandler;
import org.apache.log4j.Logger;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * The scheduler's access to the cloud's database. A database error is thrown unchecked.
 */
public class DBAgent {
	private static Logger logger = Logger.getLogger(DBAgent.class);
	/**
	 * Created eagerly when the class loads. A missing bundle or key makes the first use of DBAgent
	 * fail with an ExceptionInInitializerError, and later uses fail as well.
	 */
	private static DBAgent instance = new DBAgent();
	/**
	 * Shared by all callers; a QueryRunner built on a DataSource opens and closes a connection for
	 * each call.
	 */
	private QueryRunner runner;

	private DBAgent() {
		// getBundle and getString throw MissingResourceException when the bundle or one of the
		// three keys is missing.
		ResourceBundle settings = ResourceBundle.getBundle("vmscheduler");
		PGSimpleDataSource dataSource = new PGSimpleDataSource();
		dataSource.setURL(settings.getString("db.url"));
		dataSource.setUser(settings.getString("db.user"));
		dataSource.setPassword(settings.getString("db.password"));
		runner = new QueryRunner(dataSource);
	}

	public static DBAgent getInstance() {
		return instance;
	}

	/**
	 * Returns whatever the handler builds: null from BeanHandler when no row matches, and an empty
	 * list from the list handlers. Only the SQL text is logged, not the parameters.
	 */
	private <T> T query(String sql, ResultSetHandler<T> handler, Object... params) {
		try {
			return runner.query(sql, handler, params);
		} catch (SQLException e) {
			logger.error(sql, e);
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The count of changed rows is dropped, so an update whose uuid matches no row changes nothing
	 * and raises no error.
	 */
	private void update(String sql, Object... params) {
		try {
			runner.update(sql, params);
		} catch (SQLException e) {
			logger.error(sql, e);
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Strategies are loaded only when the cluster row exists, in id order, and they replace the
	 * bean's list. A null id matches no row, so the method returns null.
	 */
	public Cluster getClusterById(Integer id) {
		Cluster cluster = query("SELECT * FROM cluster WHERE id = ?", new BeanHandler<Cluster>(Cluster.class), id);
		if (cluster != null) {
			cluster.setResrcStrategys(query("SELECT * FROM resource_strategy WHERE clusterId = ? ORDER BY id",
					new BeanListHandler<ResourceStrategy>(ResourceStrategy.class), id));
		}
		return cluster;
	}

	/**
	 * Runs two queries: the instance row, then its host by hostUuid. An instance with a null
	 * hostUuid gets a null host, because "uuid = NULL" matches no row in SQL.
	 */
	public VmInstance getVmInstance(String uuid) {
		VmInstance vm = query("SELECT * FROM vm_instance WHERE uuid = ?", new BeanHandler<VmInstance>(VmInstance.class),
				uuid);
		if (vm != null) {
			vm.setHost(getHostByUuid(vm.getHostUuid()));
		}
		return vm;
	}

	public VmInstanceType getVmInstanceTypeByID(Integer id) {
		return query("SELECT * FROM vm_instance_type WHERE id = ?", new BeanHandler<VmInstanceType>(VmInstanceType.class),
				id);
	}

	public Host getHostByUuid(String uuid) {
		return query("SELECT * FROM host WHERE uuid = ?", new BeanHandler<Host>(Host.class), uuid);
	}

	public void setVMStatus(String uuid, VmInstance.VmStatusEnum status) {
		update("UPDATE vm_instance SET vmStatus = ? WHERE uuid = ?", status.name(), uuid);
	}

	/**
	 * The row is written first, so if the update throws, the in-memory status keeps its old value.
	 */
	public void setVMStatus(VmInstance vm, VmInstance.VmStatusEnum status) {
		setVMStatus(vm.getUuid(), status);
		vm.setVmStatus(status);
	}

	/**
	 * Writes the bean's four values as they are, so a null host, port or group clears the stored
	 * value. A null vmStatus throws NullPointerException before any SQL runs.
	 */
	public void updateVmInstance(VmInstance vm) {
		update("UPDATE vm_instance SET hostUuid = ?, vmStatus = ?, vncPort = ?, securityGroupId = ? WHERE uuid = ?",
				vm.getHostUuid(), vm.getVmStatus().name(), vm.getVncPort(), vm.getSecurityGroupId(), vm.getUuid());
	}

	/**
	 * The instances, deleted ones left out, that use the security group.
	 */
	public List<VmInstance> getVmInstanceListForSG(VmSecurityGroup securityGroup) {
		// A null group throws NullPointerException; a group with a null id matches no row and
		// gives an empty list.
		return query("SELECT * FROM vm_instance WHERE securityGroupId = ? AND vmStatus <> 'DELETED'",
				new BeanListHandler<VmInstance>(VmInstance.class), securityGroup.getId());
	}

	/**
	 * The running services of the type whose hosts are in the zone, each with its host.
	 */
	public List<Service> getRunningServiceList(Integer zoneId, Service.ServiceTypeEnum type) {
		// The join drops services whose host row is missing. Rows come back in service id order,
		// so two running services on one host return that host twice.
		List<Host> hosts = query("SELECT h.* FROM service s JOIN host h ON h.uuid = s.hostUuid"
				+ " WHERE h.availabilityZoneId = ? AND s.type = ? AND s.status = 'RUNNING' ORDER BY s.id",
				new BeanListHandler<Host>(Host.class), zoneId, type.name());
		List<Service> services = new ArrayList<Service>();
		for (Host host : hosts) {
			// Each Service carries only its host; no other service column is read.
			Service service = new Service();
			service.setHost(host);
			services.add(service);
		}
		return services;
	}

	/**
	 * The same as getRunningServiceList: a zone's query already spans all of its clusters.
	 */
	public List<Service> getRunningServiceListAllCluster(Integer zoneId, Service.ServiceTypeEnum type) {
		return getRunningServiceList(zoneId, type);
	}

	/**
	 * The UUIDs of the hosts that have a service of the type.
	 */
	public List<String> getHostUuidListByServiceType(Service.ServiceTypeEnum type) {
		// Unlike getRunningServiceList, this has no status filter, so services of any status
		// count. A host with two services of the type appears twice.
		return query("SELECT hostUuid FROM service WHERE type = ? ORDER BY id", new ColumnListHandler<String>(),
				type.name());
	}
}
