/*
 * Application entry point that forwards MIDlet lifecycle calls to MainController; startApp calls
 * SeededRandom.getInstance first, so the random source exists before the UI resumes.
 */
package mysend;

import javax.microedition.midlet.MIDlet;

import unnamed.SeededRandom;
import unnamed.MainController;

public class MySend extends MIDlet {
    private MainController ui = new MainController(this);

    public void startApp() {
        SeededRandom.getInstance();
        ui.resumeApp();
    }

    public void pauseApp() {
        ui.markExitPending();
    }

    public void destroyApp(boolean unconditional) {
        ui.shutdown();
        ui = null;
    }
}
