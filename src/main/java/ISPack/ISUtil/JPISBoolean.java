package ISPack.ISUtil;

/**
 * A boolean that several threads share: replication threads set it when a copy fails.
 */
public class JPISBoolean
{
	/**
	 * Volatile so that a value one replication thread sets is seen by the others without locking.
	 */
	private volatile boolean m_bValue;

	public JPISBoolean(boolean bValue)
	{
		m_bValue = bValue;
	}

	public boolean getValue()
	{
		return m_bValue;
	}

	public void setValue(boolean bValue)
	{
		m_bValue = bValue;
	}
}
