package appcloud.common.model;

import java.io.Serializable;
import java.util.List;

/**
 * Replacement for the cloud's model class Cluster: a plain bean.
 */
public class Cluster implements Serializable {
	private List<ResourceStrategy> resrcStrategys;

	public List<ResourceStrategy> getResrcStrategys() {
		return resrcStrategys;
	}

	public void setResrcStrategys(List<ResourceStrategy> resrcStrategys) {
		this.resrcStrategys = resrcStrategys;
	}
}
