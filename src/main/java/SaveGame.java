import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * DESCRIPTION: The game in progress: where the player is, who plays and how
 * far the run has come. Stored in slot 0.
 */
final class SaveGame
{
    public int level;            // Level to load, counted from 1
    public int checkpoint;       // Checkpoint id to start at; every level starts at id 1
    public byte status;          // 0 normal, 1 hard mode
    public PlayerData player;
    public String playerName;
    public int musicTrack;            // Music track chosen in the options
    public int character;        // 0 or 1
    public int maxDoor;          // Highest stage reached, 0 to 6
    public boolean facingRight;

    public SaveGame()
    {
        player = new PlayerData();
        status = 0;
        musicTrack = 0;
        resetProgress();
    }

    /**
     * Starts over from the first level with a fresh player.
     */
    public final void resetProgress()
    {
        level = 1;
        checkpoint = 1;
        maxDoor = 0;
        character = 0;
        facingRight = true;
        playerName = "KDE";
        player.reset();
    }

    /**
     * Makes the player ready to play again at the same place: full health,
     * all lives, no weapon, no score and the default name.
     */
    public final void restore()
    {
        int health = player.maxHealth;
        player.reset();
        player.maxHealth = health;
        player.health = health;
        playerName = "KDE";
    }

    public final byte[] toBytes() throws Exception
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeInt(level);
        dos.writeInt(checkpoint);
        dos.writeByte(status);
        dos.writeUTF(playerName);
        dos.writeInt(musicTrack);
        dos.writeInt(character);
        dos.writeInt(maxDoor);
        dos.writeBoolean(facingRight);
        player.write(dos);
        dos.flush();
        byte[] data = baos.toByteArray();
        dos.close();
        return data;
    }

    public final void fromBytes(byte[] _data) throws Exception
    {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(_data));
        level = dis.readInt();
        checkpoint = dis.readInt();
        status = dis.readByte();
        playerName = dis.readUTF();
        musicTrack = dis.readInt();
        character = dis.readInt();
        maxDoor = dis.readInt();
        facingRight = dis.readBoolean();
        player.read(dis);
        dis.close();
    }
}
