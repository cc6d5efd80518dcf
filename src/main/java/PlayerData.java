/*
 * Holds the player's running stats, with reset defaults of 100 health, 6 lives, 250 money and a
 * fire delay of 250. Only health, maxHealth and score are serialized, as 4 + 4 + 8 = 16 bytes, and
 * read must consume them in the same order that write produces them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * DESCRIPTION: Player statistics that are
 * saved with the game.
 */
 final class PlayerData implements InputHandler
{
	public int health;
	public int maxHealth;
	public long score;
	public int lives;
	public byte sinceBirth;
	public byte sinceRest;
    public int money;
    public boolean alive;
    public byte weapon;
    public byte lastWeapon;
    public int fireDelay;
    public boolean autoFire;
	
	public PlayerData()
	{
		reset();
	}
	
	/**
	 * The constructor calls this, so a new object already carries these defaults; maxHealth copies
	 * health, giving 100.
	 */
	public final void reset()
	{
		health = 100;
		maxHealth = health;
		score = 0;
		lives = 6;
		sinceBirth = 0;
		sinceRest = 0;
        money = 250;
        alive = true;
        weapon = 0;
        lastWeapon = 0;
        fireDelay = 250;
        autoFire = true;
	}
	
    //===============================================================
    public final void write( DataOutputStream _dos ) throws Exception
    {
        _dos.writeInt( health );
        _dos.writeInt( maxHealth );
        _dos.writeLong( score );
    }

    //===============================================================
    final public void read( DataInputStream _dis ) throws Exception
    {
        health = _dis.readInt();
        maxHealth = _dis.readInt();
        score = _dis.readLong();
    }
}
