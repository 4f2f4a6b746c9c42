package appcloud.common.model;

import java.io.Serializable;

/**
 * Replacement for the cloud's model class VmSecurityGroup: a plain bean.
 */
public class VmSecurityGroup implements Serializable {
	private Integer id;
	private String name;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
