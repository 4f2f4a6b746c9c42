package appcloud.common.errorcode;

/**
 * Replacement for the cloud's security group error codes.
 */
public enum VMSEC {
	DELSG_PERMISSION, DELSG_PERMISSION_DENIED
}
