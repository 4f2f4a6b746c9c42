package appcloud.common.model;

import java.io.Serializable;

/**
 * Replacement for the cloud's model class VmVolume: a plain bean.
 */
public class VmVolume implements Serializable {
	public enum VmVolumeTypeEnum {
		ISO
	}

	private VmVolumeTypeEnum volumeType;
	private String providerLocation;

	public VmVolumeTypeEnum getVolumeType() {
		return volumeType;
	}

	public void setVolumeType(VmVolumeTypeEnum volumeType) {
		this.volumeType = volumeType;
	}

	public String getProviderLocation() {
		return providerLocation;
	}

	public void setProviderLocation(String providerLocation) {
		this.providerLocation = providerLocation;
	}
}
