/*
 * Bridges the MIDlet lifecycle to AppManager: the first start registers this instance and signals
 * state 1, later starts signal 3, pauses signal 2, and destruction calls shutdown.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class RMIDlet extends MIDlet {

    public void startApp() throws MIDletStateChangeException {
      if (AppManager.midlet == null) {
        AppManager.midlet = this;
        AppManager.changeState(1);
        return;
      }
      AppManager.changeState(3);
    }

    public void pauseApp() {
      AppManager.changeState(2);
      notifyPaused();
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
      AppManager.shutdown();
    }
}
