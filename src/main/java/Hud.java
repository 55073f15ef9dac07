// What the HUD shows besides the GUI bars: the item in use (none in this game).
public class Hud
{
    /**
     * Null while no item is in use.
     */
    public static Object activeItem;
}
