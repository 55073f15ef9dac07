import java.io.File;

// SKELETON: to be written.
public final class LevelData
{
    public static void writeAll(File dir) throws Exception
    {
    }
}
