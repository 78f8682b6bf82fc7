// エントリーの一項目
public class SCESItem
{
	/**
	 * Weight read before the tab of a dictionary line; 1 when there is none.
	 */
	int prob;
	String data;
	
	public SCESItem(int prob, String data)
	{
		this.prob = prob;
		this.data = data;
	}
	
	public int getProb()
	{
		return prob;
	}
	
	public String getData()
	{
		return data;
	}
}
