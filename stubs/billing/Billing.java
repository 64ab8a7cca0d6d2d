// Stand-in for the operator's billing (premium SMS) service, which is not rebuilt.
package billing;

/**
 * Answers unpaid. Only a test's own call to setPaid changes that.
 */
public final class Billing
{
	private static boolean paid = false;

	public static boolean pay()
	{
		return paid;
	}

	/**
	 * For tests only.
	 */
	public static void setPaid(boolean value)
	{
		paid = value;
	}
}
