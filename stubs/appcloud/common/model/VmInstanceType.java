package appcloud.common.model;

import java.io.Serializable;

/**
 * Replacement for the cloud's model class VmInstanceType: a plain bean.
 */
public class VmInstanceType implements Serializable {
}
