// SKELETON: to be written.
public class GameEngine extends Assets
{
    public static int bonusCounter;
    public static boolean inputLocked;
    public static boolean frozen;
    public static boolean regenerating;
    public static Entity heldObject;
    public static int heldIndex;
    public static int pendingAction;
    public static int hpRegen;
    public static int energyRegen;
    public static short randomSeed;
    public int energy;
    public int drawMode;
    public int mode;
    public int startFrame;
    public int direction;

    public int projectX(int distance) { return x; }
    public int projectY(int distance) { return y; }
    public void resetHero() {}
    public void setBehavior(int behavior) {}
    public void setPosition(int x, int y) { this.x = x; this.y = y; }
}
