/*
 * Keeps request references by number, growing as needed. A reference that was never set reads as
 * null.
 */
package lansavio;

import java.util.Vector;

/***************************************************************************
	References
	リクエストのReference0〜をRnとして保持する。
***************************************************************************/
public class References
{
	Vector data = new Vector();

	public void setDataAt(String str, int n)
	{
		// Example: setting n = 3 on an empty store grows it to size 4, and slots 0 to 2 are left
		// null.
		if(data.size() <= n)
		{
			data.setSize(n + 1);
		}
		data.set(n, str);
	}

	/**
	 * Null when reference n was not in the request.
	 */
	public String getDataAt(int n)
	{
		if(n < 0 || n >= data.size()) { return null; }
		return (String)data.elementAt(n);
	}

	public void clearAll()
	{
		data.clear();
	}
}
