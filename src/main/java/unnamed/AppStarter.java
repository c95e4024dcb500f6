package unnamed;

/**
 * Holds no state. Its constructor only builds one HashDigest.
 */
public final class AppStarter
{

	public AppStarter()
	{
		new HashDigest(); // constructed only for its side effects
	}
	
	
}
