package ISPack;

/**
 * Creates objects of classes that are known only at run time.
 */
public class CPISReflectionUtility
{
	/** A new instance made with the no-argument constructor, or null for a null class. */
	public static <T> T newInstance(Class<T> clazz)
	{
		if(clazz == null)
			return null;
		try
		{
			return clazz.getDeclaredConstructor().newInstance();
		}
		catch(ReflectiveOperationException e)
		{
			// Reflective failures become unchecked, with the cause kept, so callers need no throws
			// clause.
			throw new RuntimeException("Cannot create an instance of " + clazz.getName(), e);
		}
	}
}
