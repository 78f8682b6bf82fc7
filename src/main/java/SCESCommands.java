// コマンドクラスの基底
public class SCESCommands
{
	/**
	 * The module every command works on; subclasses reach it here.
	 */
	protected SCEseShiori eseshiori;
	
	public SCESCommands(SCEseShiori eseshiori)
	{
		this.eseshiori = eseshiori;
	}
}
