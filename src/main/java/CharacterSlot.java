import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * DESCRIPTION: One entry of the high score table: a name and a score.
 */
final class CharacterSlot
{
    public String name;
    public long score;

    public CharacterSlot()
    {
        name = "";
        score = 0L;
    }

    public CharacterSlot(CharacterSlot _other)
    {
        name = _other.name;
        score = _other.score;
    }

    public final void write(DataOutputStream _dos) throws Exception
    {
        _dos.writeUTF(name);
        _dos.writeLong(score);
    }

    public final void read(DataInputStream _dis) throws Exception
    {
        name = _dis.readUTF();
        score = _dis.readLong();
    }
}
