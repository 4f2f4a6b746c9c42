package appcloud.common.model;

import java.io.Serializable;

/**
 * Replacement for the cloud's model class VmInstance: a plain bean.
 */
public class VmInstance implements Serializable {
	public enum VmStatusEnum {
		ACTIVE, STOPPED, SUSPENDED, REBUILDING, DELETED, ERROR
	}

	private String uuid;
	private String hostUuid;
	private Host host;
	private Integer availabilityZoneId;
	private VmStatusEnum vmStatus;
	private String vncPort;
	private Integer securityGroupId;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getHostUuid() {
		return hostUuid;
	}

	public void setHostUuid(String hostUuid) {
		this.hostUuid = hostUuid;
	}

	public Host getHost() {
		return host;
	}

	public void setHost(Host host) {
		this.host = host;
	}

	public Integer getAvailabilityZoneId() {
		return availabilityZoneId;
	}

	public void setAvailabilityZoneId(Integer availabilityZoneId) {
		this.availabilityZoneId = availabilityZoneId;
	}

	public VmStatusEnum getVmStatus() {
		return vmStatus;
	}

	public void setVmStatus(VmStatusEnum vmStatus) {
		this.vmStatus = vmStatus;
	}

	public String getVncPort() {
		return vncPort;
	}

	public void setVncPort(String vncPort) {
		this.vncPort = vncPort;
	}

	public Integer getSecurityGroupId() {
		return securityGroupId;
	}

	public void setSecurityGroupId(Integer securityGroupId) {
		this.securityGroupId = securityGroupId;
	}
}
