package appcloud.common.util;

import appcloud.common.model.MessageLog;
import appcloud.common.model.RpcExtra;
import appcloud.rpc.tools.RpcException;

import org.apache.log4j.Logger;

/**
 * Replacement for the cloud's audit log: each entry is one log4j line with the module and the
 * operation.
 */
public class LolLogUtil {
	private Logger logger;
	private MessageLog.ModuleEnum module;

	public LolLogUtil(MessageLog.ModuleEnum module, Class<?> clazz, String name) throws RpcException {
		this.module = module;
		this.logger = Logger.getLogger(clazz);
	}

	public void info(String operation, String message, RpcExtra rpcExtra) {
		logger.info(module + " [" + operation + "] " + message);
	}

	public void warn(String operation, String message, RpcExtra rpcExtra) {
		logger.warn(module + " [" + operation + "] " + message);
	}

	public void error(String operation, String message, RpcExtra rpcExtra) {
		logger.error(module + " [" + operation + "] " + message);
	}
}
