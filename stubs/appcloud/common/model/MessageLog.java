package appcloud.common.model;

/**
 * Replacement for the cloud's model class MessageLog: only the module names.
 */
public class MessageLog {
	public enum ModuleEnum {
		VM_SCHDULER
	}
}
