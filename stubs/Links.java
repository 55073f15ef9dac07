// Stand-in for the maker's promotion library ("more games"), which isn't available:
// no link is ever pending.
public class Links
{
    public static String pendingUrl;
}
