import java.util.HashMap;

class TVMModuleInfo
{
	public void getTVMModuleInfo(Object attributes)
	{
		// Object reference to the module info hash map
		HashMap moduleInfo = (HashMap)attributes;

		moduleInfo.put("Version","1.0");

		moduleInfo.put("Module", "Token Vault Manager for ORACLE");

		// Key names used for data retrieval
		moduleInfo.put("KeyCount","2");
		// Entries are numbered from 1 up to KeyCount, and each Key.n goes with the Class.n that
		// has the same n.
		moduleInfo.put("Key." + 1,"Oracle"); moduleInfo.put("Class." + 1,"TVMOracle");
		moduleInfo.put("Key." + 2,"GenericOracle"); moduleInfo.put("Class." + 2,"TVMGenericOracle");
	}
}
