/*
 * MIDlet entry point: on first start it creates and starts one GameScreen, then makes it the
 * current display; later starts just show it again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMidlet extends MIDlet
{
    public static GameScreen canvas;
    public static CMidlet instance;

    public CMidlet()
    {
        instance = this;
    }

    public final void startApp()
    {
        // The null check stops a resume after pauseApp from building a second screen.
        if(canvas == null)
        {
            canvas = new GameScreen();
            canvas.start();
            canvas.setFullScreenMode(getAppProperty("MIDlet-Icon") != null);
        }
        Display.getDisplay(instance).setCurrent(canvas);
    }

    public final void pauseApp() { }

    public final void destroyApp(boolean flag)
    {
        notifyDestroyed();
    }

    static 
    {
        canvas = null;
        instance = null;
    }
}
