/*
 * Holds only the Lansavio it was created with and has no other state or behaviour.
 */
package lansavio.saori;

import lansavio.Lansavio;

/***************************************************************************
	SaoriManager
***************************************************************************/
public class SaoriManager
{
	Lansavio lansavio;

	public SaoriManager(Lansavio lansavio)
	{
		this.lansavio = lansavio;
	}
}
