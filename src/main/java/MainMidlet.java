import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet
extends MIDlet
{
  public static MainCanvas canvas;
  public static Display display;

  public final void startApp()
  {
    // This assumes the constructor already set display. On a resume the canvas is still current,
    // and MicroEmulator would answer setCurrent with showNotify and then a late hideNotify that
    // leaves the game asleep; so, as pauseApp calls hideNotify, a resume calls showNotify itself.
    if (display.getCurrent() == canvas)
      canvas.showNotify();
    else
      display.setCurrent(canvas);
    MainCanvas.paused = false;
  }

  public final void pauseApp()
  {
    if (canvas != null)
      canvas.hideNotify();
    notifyPaused();
    MainCanvas.paused = true;
  }

  public final void destroyApp(boolean unconditional)
  {
    // Shutdown runs only while a canvas exists, so destroyApp is harmless when construction failed
    // or destroy already ran.
    if (canvas != null)
      MainCanvas.shutdown();
    canvas = null;
    if (display != null)
      display.setCurrent(null);
    display = null;
    notifyDestroyed();
  }

  public final void exit()
  {
    destroyApp(false);
  }

  public MainMidlet()
  {
    display = Display.getDisplay(this);
    try
    {
      canvas = new MainCanvas(this);
      // The game thread starts in the constructor, before startApp runs; if MainCanvas
      // construction throws, the exception is only printed and canvas stays null.
      MainCanvas.gameThread.start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
