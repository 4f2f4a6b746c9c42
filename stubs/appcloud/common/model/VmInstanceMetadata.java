package appcloud.common.model;

import java.io.Serializable;

/**
 * Replacement for the cloud's model class VmInstanceMetadata: a plain bean.
 */
public class VmInstanceMetadata implements Serializable {
}
