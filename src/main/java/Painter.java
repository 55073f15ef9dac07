/*
 * Wraps an MIDP Graphics so that drawing code goes through one object, whether that is the screen
 * or an off-screen image. Each method forwards to the Graphics call of the same name. The anchored
 * calls turn an anchor of 0 into TOP | LEFT.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Draws through the Graphics of the screen or of an off-screen image.
public final class Painter
{
    /**
     * Public, so the target can be switched without creating a new Painter.
     */
    public Graphics graphics;

    public Painter(Graphics graphics)
    {
        this.graphics = graphics;
    }

    public void setColor(int color)
    {
        graphics.setColor(color);
    }

    public void fillRect(int x, int y, int width, int height)
    {
        graphics.fillRect(x, y, width, height);
    }

    public void drawRect(int x, int y, int width, int height)
    {
        graphics.drawRect(x, y, width, height);
    }

    public void drawLine(int x1, int y1, int x2, int y2)
    {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public void drawImage(Image image, int x, int y, int anchor)
    {
        // Any anchor other than 0 is passed through unchanged.
        graphics.drawImage(image, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    public void drawRegion(Image image, int x, int y, int width, int height, int transform, int destX, int destY, int anchor)
    {
        // A region with zero or negative width or height is skipped without calling Graphics at
        // all.
        if (width > 0 && height > 0)
        {
            graphics.drawRegion(image, x, y, width, height, transform, destX, destY, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        }
    }

    public void drawString(String text, int x, int y, int anchor)
    {
        graphics.drawString(text, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
    {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle)
    {
        // Angles are in degrees, as MIDP Graphics expects.
        graphics.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    public void translate(int x, int y)
    {
        // Translation adds to the current origin. Later coordinates and clips are relative to it.
        graphics.translate(x, y);
    }

    public void setClip(int x, int y, int width, int height)
    {
        // Replaces the clip, while clipRect below only narrows it to the intersection.
        graphics.setClip(x, y, width, height);
    }

    public void clipRect(int x, int y, int width, int height)
    {
        graphics.clipRect(x, y, width, height);
    }

    public int getClipX()
    {
        // Returned in the current translated coordinates.
        return graphics.getClipX();
    }

    public int getClipY()
    {
        return graphics.getClipY();
    }

    public int getClipWidth()
    {
        return graphics.getClipWidth();
    }

    public int getClipHeight()
    {
        return graphics.getClipHeight();
    }
}
