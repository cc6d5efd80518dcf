/**
 * DESCRIPTION: Marks the classes that take key input. They share no method.
 */
public interface InputHandler
{
}
