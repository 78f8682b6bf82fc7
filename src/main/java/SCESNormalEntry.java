/*
 * Holds the items of one named dictionary entry and hands out one per call, either by weighted
 * random choice or in turn.
 */
import java.util.Vector;

// 通常エントリー（%name）を記憶するクラス
public class SCESNormalEntry
{
	String name;
	Vector items;
	int mode = 1;
	int pos = 0;
	
	public SCESNormalEntry(String name)
	{
		this.name = name;
		items = new Vector();
	}
	
	public String getName()
	{
		return name;
	}
	
	public void add(int prob, String data)
	{
		items.add(new SCESItem(prob, data));
	}
	
	/**
	 * 1: weighted random pick, 2: the items in turn from pos.
	 */
	public void setMode(int mode)
	{
		this.mode = mode;
	}
	
	public void setPos(int pos)
	{
		this.pos = pos;
	}
	
	public String getNextItem()
	{
		int n_items = items.size();
		if(n_items == 0)
			return null;
		
		if(mode == 2)
		{
			// Wraps to the first item, so with three items and pos 2 the calls give items 2, 0, 1.
			if(pos >= n_items)
				pos = 0;
			return ((SCESItem)items.elementAt(pos++)).getData();
		}
		
		return SCESSpecialEntry.getWeightedItem(items);
	}
}
