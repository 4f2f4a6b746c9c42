package appcloud.common.model;

import java.io.Serializable;

/**
 * Replacement for the cloud's model class HostLoad: a plain bean.
 */
public class HostLoad implements Serializable {
}
