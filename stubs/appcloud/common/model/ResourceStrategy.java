package appcloud.common.model;

import java.io.Serializable;

/**
 * Replacement for the cloud's model class ResourceStrategy: a plain bean.
 */
public class ResourceStrategy implements Serializable {
	public enum StrategyTypeEnum {
		CPU_MEMORY
	}

	private StrategyTypeEnum type;
	private String clazzs;

	public StrategyTypeEnum getType() {
		return type;
	}

	public void setType(StrategyTypeEnum type) {
		this.type = type;
	}

	public String getClazzs() {
		return clazzs;
	}

	public void setClazzs(String clazzs) {
		this.clazzs = clazzs;
	}
}
