package ISPack.ISUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This  class contains the variable that determines
 * the name of cabinet on which a particular operation will be performed.
 * This class is basically used as a session variable.
 * This variable is set by calling setCabinetName() method
 * and be got by calling getCabinetName() method
 */
public class JPISCabinetName
{
	/**
	 * Holds the value last read by getCabinetName on any thread, so it is shared across threads.
	 */
	public static String CabinetName;
	/**
	 * Keyed by thread id, so each thread sees only the cabinet name it set itself; synchronized, as
	 * every thread writes it.
	 */
	public static Map<Long, String> cabhash = Collections.synchronizedMap(new HashMap<Long, String>());

	public static void setCabinetName(String cabinetName)
	{

		cabhash.put(Thread.currentThread().getId(), cabinetName);

	}

	public JPISCabinetName()
	{
		CabinetName = "";
	}

	public static String getCabinetName()
	{

		// Returns null when the current thread never called setCabinetName or has cleared its
		// entry.
		String name = cabhash.get(Thread.currentThread().getId());
		CabinetName = name;
		return name;
	}

	/**
	 * Call when a thread's work ends; otherwise its entry stays in the map.
	 */
	public static void clearCabinetHashMap()
	{

		cabhash.remove(Long.valueOf(Thread.currentThread().getId()));
	}
}
