package appcloud.common.model;

import java.io.Serializable;

/**
 * Replacement for the cloud's model class VmSecurityGroupRule: a plain bean.
 */
public class VmSecurityGroupRule implements Serializable {
}
