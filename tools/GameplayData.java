// The actor tables and the kind -> sprite table stored in /config.
public final class GameplayData
{
    // Fixed-point 1.0 of GameCanvas.getSine: the table holds sin(i degrees) * SINE_ONE for i = 0..90;
    // getSine(a, true) is then sin(a) and getSine(a, false) is cos(a).
    static final int SINE_ONE = 1024;

    // Entity kinds
    static final int HERO = 1;
    static final int FRIEND = 2;
    static final int ENEMY = 5;
    static final int SPAWNED_ENEMY = 10;
    static final int TRIGGER = 20;
    static final int ZONE = 83;

    // Default sprite of each entity kind (-1 = none).
    static byte[] kindSprites()
    {
        byte[] table = new byte[100];
        java.util.Arrays.fill(table, (byte) -1);
        table[HERO] = 0;
        table[FRIEND] = 2;
        table[ENEMY] = 5;
        table[SPAWNED_ENEMY] = 5;
        return table;
    }

    // The hero's levels (row = level - 1): max hp, damage, speed (1/256 px per frame), reach (px), max energy,
    // heavy blow energy cost, frames per energy point regained, heavy blow damage (%), knockback (1/256 px per
    // frame), most frames between the blows of a run, xp needed for the next level.
    static short[][] animTable()
    {
        return new short[][]
        {
            { 100, 10, 512, 24, 50, 10, 6, 200, 768, 16, 20 },
            { 120, 12, 544, 24, 60, 10, 5, 200, 768, 16, 40 },
            { 140, 14, 576, 26, 70, 10, 5, 220, 896, 16, 70 },
            { 160, 16, 608, 26, 80, 10, 4, 220, 896, 16, 110 },
            { 180, 18, 640, 28, 90, 10, 4, 250, 1024, 16, 160 }
        };
    }

    // Enemy types (the configure argument of kind 5): hp, damage, speed (1/256 px per frame), reach (px),
    // sight (px), xp, palette, frames between attacks, knockback (1/256 px per frame).
    static short[][] extraTable()
    {
        return new short[][]
        {
            { 30, 6, 256, 20, 100, 10, 0, 30, 512 },
            { 60, 10, 200, 24, 120, 25, 1, 24, 768 }
        };
    }

    // Animation of each state (idle, walk, attack, hurt, heavy attack, gone, dying) per animation set.
    static short[][] linkTable()
    {
        return new short[][]
        {
            { 0, 1, 2, 3, 4, 0, 5 },
            { 0, 1, 2, 3, 2, 0, 4 },
            { 0, 1, 0, 0, 0, 0, 0 }
        };
    }

    // Frames each state lasts (0 = until changed); an attack lands halfway.
    static short[] valueList()
    {
        return new short[] { 0, 0, 8, 8, 12, 0, 16 };
    }

    // Animation set (row of linkTable) of each entity kind.
    static short[] indexList()
    {
        short[] table = new short[100];
        java.util.Arrays.fill(table, (short) 2);
        table[HERO] = 0;
        table[ENEMY] = 1;
        table[SPAWNED_ENEMY] = 1;
        return table;
    }
}
