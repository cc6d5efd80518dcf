/**
 * DESCRIPTION: Whatever holds a game state: the canvas, the state switcher
 * and a level that shows its own menus. States call back into it to move
 * on, to give up, and to reach shared objects by name.
 */
public interface GameHost
{
    void changeState(String stateID);

    void abort();

    Object getObject(String objID);
}
