// SKELETON: to be written.
public class Hud
{
    public static Object activeItem;
}
