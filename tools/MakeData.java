import java.io.File;

// Writes the game's data files: java MakeData src/main/resources
public final class MakeData
{
    public static void main(String[] args) throws Exception
    {
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        SpriteGen.writeAll(dir);
        BootData.writeAll(dir);
        LevelData.writeAll(dir);
    }
}
