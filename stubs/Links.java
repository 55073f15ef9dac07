// SKELETON: to be written.
public class Links
{
    public static String pendingUrl;
}
