/*
 * A Vector of strings that holds one sentence block or word list. get() picks an entry through
 * Lansavio.selectStringAtRandom, and getFirst() gives the first entry or null when empty.
 */
package lansavio;

import java.util.Vector;

/***************************************************************************
	LinedDataBlock
	センテンスブロックまたは単語群。要素はString。
***************************************************************************/
public class LinedDataBlock extends Vector
{
	public String get()
	{
		return Lansavio.selectStringAtRandom(this);
	}

	public String getFirst()
	{
		if(size() == 0) { return null; }
		return (String)elementAt(0);
	}
}
