/*
 * Acts as the MIDlet lifecycle entry point: it builds one GameCanvas and forwards the platform's
 * start, pause and destroy callbacks to it, using static volatile flags to ignore nested calls.
 * The first startApp shows the canvas and starts its thread, while later ones call showNotify.
 * pauseApp either finishes the app when GameCanvas.destroyRequested is set or calls hideNotify.
 * exitAndOpenUrl stops the canvas through destroyApp, can ask the platform to open the @W
 * replacement text as an http address, and then exits.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
    public GameCanvas canvas = null; // The main canvas
    public static volatile boolean inStartApp = false; // Prevents re-entrancy problems.
    public static volatile boolean inPauseApp = false; // Prevents re-entrancy problems.
    public static volatile boolean inDestroyApp = false; // Prevents re-entrancy problems.

    public GameMIDlet()
    {
        canvas = new GameCanvas(this);
    }

    public final void startApp()
    {
        if (!inStartApp)
        {
            Displayable currentScreen;
            // getCurrent is null only before anything has been shown, which separates first launch
            // from resume.
            if ((currentScreen = Display.getDisplay(this).getCurrent()) == null)
            { // Startup
                Display.getDisplay(this).setCurrent(canvas);
                canvas.startThread();
            }
            else
            { // Return from pause
                // The flag is held across showNotify so that a startApp arriving during it is
                // ignored.
                inStartApp = true;
                canvas.showNotify();
                inStartApp = false;
            }
        }
    }

    public final void pauseApp()
    {
        if (!inPauseApp)
        {
            // On the destroy path the flag is never cleared, so any later pauseApp does nothing.
            inPauseApp = true;
            if (GameCanvas.destroyRequested)
            {
                notifyDestroyed();
            }
            else
            {
                canvas.hideNotify();
                inPauseApp = false;
            }
        }
    }

    public final void destroyApp(final boolean unconditional)
    {
        if (!inDestroyApp)
        { // Prevents re-entrancy problems.
            inDestroyApp = true;
            GameCanvas.stopped = true;
            if (canvas != null)
            {
                // The canvas reference is dropped only when its thread was running.
                if (GameCanvas.running)
                {
                    canvas.stopThread();
                    canvas = null;
                } // end if
            }
        }
    }

    public final void exitAndOpenUrl(final boolean openUrl)
    {
        destroyApp(false);
        if (openUrl)
        {
            GameCanvas.scratch.delete(0, GameCanvas.scratch.length());
            if (!StringTable.replacements[8][1].startsWith("http://"))
            {
                GameCanvas.scratch.append("http://");
            }
            GameCanvas.scratch.append(StringTable.replacements[8][1]);
            // This is set before platformRequest so that a pauseApp triggered by the request
            // finishes the app instead of pausing it.
            GameCanvas.destroyRequested = true;
            try
            {
                platformRequest(GameCanvas.scratch.toString());
            }
            catch (ConnectionNotFoundException cnfe)
            {
            }
        }
        // The app exits even when the address could not be opened.
        notifyDestroyed();
    }

}
