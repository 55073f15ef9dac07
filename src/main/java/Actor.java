// SKELETON: to be written.
public class Actor extends Entity
{
    public static short[][] animTable;
    public static short[][] workTable;
    public static short[][] extraTable;
    public static short[][] linkTable;
    public static short[] valueList;
    public static short[] indexList;
    public int state;
    public int prevState;
    public int stateFrame;
    public int stateIndex;
    public int cameraHold;
    public int startY;
    public int timer;
    public int extra;
    public int skin;
    public Entity linked;
    public Entity target;

    public static Actor spawn(GameEngine owner, int x, int y, int value) { return null; }
    public static int spriteFor(int value) { return value; }
    public void think() {}
    public void integrate() {}
    public void collide() {}
    public void doBehavior(int behavior) {}
    public void prepareBehavior() {}
    public void driveCamera() {}
    public void setState(int state) { this.state = state; }
}
