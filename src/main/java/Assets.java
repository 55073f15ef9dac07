// SKELETON: to be written.
public class Assets extends Actor
{
    public static int[] heroSkins = {0};
    public static int[] partnerSkins = {0};
    public int hp;
    public long animTick;
    public int kind2;

    public void setHidden(boolean hidden) {}
}
