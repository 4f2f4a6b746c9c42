package appcloud.common.model;

import java.io.Serializable;

/**
 * Replacement for the cloud's model class Host: a plain bean.
 */
public class Host implements Serializable {
	public enum HostStatusEnum {
		NORMAL_LOAD, LOW_LOAD, CRASH
	}

	private String uuid;
	private String ip;
	private HostStatusEnum status;
	private Integer clusterId;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public HostStatusEnum getStatus() {
		return status;
	}

	public void setStatus(HostStatusEnum status) {
		this.status = status;
	}

	public Integer getClusterId() {
		return clusterId;
	}

	public void setClusterId(Integer clusterId) {
		this.clusterId = clusterId;
	}
}
