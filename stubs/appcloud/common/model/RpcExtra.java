package appcloud.common.model;

import java.io.Serializable;

/**
 * Replacement for the cloud's model class RpcExtra: a plain bean.
 */
public class RpcExtra implements Serializable {
}
