/*
 * Packs the preferences into a byte array and back: a 12-byte header of version, coins and
 * totalDeaths as ints, then each of the ten character slots in index order through the slot's own
 * write and read. fromBytes must see exactly the order toBytes produced, and data that runs short
 * makes DataInputStream throw, which is passed on to the caller.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

final class SaveData
{
    int version;
    int coins;
    int totalDeaths;
    // Kept in memory only; the stored layout above does not include it.
    int difficulty;

    // fixed number of character slots
    final static int MAX_CHARACTERS = 10;
    CharacterSlot[] characters;

	public SaveData()
    {
        // Every slot is created up front, so toBytes and fromBytes never meet a null entry.
        characters = new CharacterSlot[MAX_CHARACTERS];
        for (int i=0; i<MAX_CHARACTERS; i++) {
            characters[i] = new CharacterSlot();
        }
    }

    public final byte[] toBytes() throws Exception
	{
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try
        {
            dos.writeInt(version);
            dos.writeInt(coins);
            dos.writeInt(totalDeaths);

            for (int i=0; i<MAX_CHARACTERS; i++) {
                characters[i].write(dos);
            }
            
            // Flush before taking the array so that no written bytes are left in the stream.
            dos.flush();
            final byte temp[] = baos.toByteArray();
            dos.close();
            baos.close();
            return temp;
        }
        catch (Exception _e)
        {
            throw _e;
        }
	}

    public final void fromBytes(byte[] _data) throws Exception
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(_data);
        DataInputStream dis = new DataInputStream(bais);
        
        // Fields read before a failure keep their new values, because nothing is rolled back.
        try 
        {
            version = dis.readInt();
            coins = dis.readInt();
            totalDeaths = dis.readInt();

            for (int i=0; i<MAX_CHARACTERS; i++) {
                characters[i].read(dis);
            }

            dis.close();
            bais.close();
        }
        catch (Exception _e)
        {
            throw _e;
        }
	}
}
