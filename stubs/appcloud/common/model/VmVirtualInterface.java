package appcloud.common.model;

import java.io.Serializable;

/**
 * Replacement for the cloud's model class VmVirtualInterface: a plain bean.
 */
public class VmVirtualInterface implements Serializable {
}
