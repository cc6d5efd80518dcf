/**
 * DESCRIPTION: Turns the two sound channels on and off: channel 0 is the
 * music, channel 1 the sound effects. The sounds are blank placeholders, so
 * an effect is over as soon as it starts and only the music has a state.
 */
public final class SoundManager
{
    public static void setActive(int _channel, boolean _on)
    {
        if (_channel == 0)
        {
            ResourceManager.setMusic(_on);
        }
    }
}
