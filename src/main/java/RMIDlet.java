/*
 * Bridges the MIDlet lifecycle to GameLoop: the first start registers this instance and signals
 * state 1, later starts signal 3, pauses signal 2, and destruction calls GameLoop.requestExit.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class RMIDlet extends MIDlet {

    public void startApp() throws MIDletStateChangeException {
      if (GameLoop.midlet == null) {
        GameLoop.midlet = this;
        GameLoop.dispatchEvent(1);
        return;
      }
      GameLoop.dispatchEvent(3);
    }

    public void pauseApp() {
      GameLoop.dispatchEvent(2);
      notifyPaused();
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
      GameLoop.requestExit();
    }
}
