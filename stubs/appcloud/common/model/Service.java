package appcloud.common.model;

import java.io.Serializable;

/**
 * Replacement for the cloud's model class Service: a plain bean.
 */
public class Service implements Serializable {
	public enum ServiceTypeEnum {
		VM_CONTROLLER
	}

	private Host host;

	public Host getHost() {
		return host;
	}

	public void setHost(Host host) {
		this.host = host;
	}
}
