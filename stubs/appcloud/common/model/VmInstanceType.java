package appcloud.common.model;

import java.io.Serializable;

/**
 * Replacement for the cloud's model class VmInstanceType: a plain bean.
 */
public class VmInstanceType implements Serializable {
	private Integer id;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}
}
