package mysend;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.MainController;

/**
 * Starts mySend in MicroEmulator's headless launcher inside the test JVM (record stores in memory)
 * and runs test code in the MIDlet's own class loader, where the running program's classes live.
 */
public final class Phone {
    private static ClassLoader loader;

    public static synchronized void start(String jad) throws Exception {
        if (loader != null) {
            return;
        }
        Headless.main(new String[] {"--appclasspath",
                "target/classes" + File.pathSeparator + "target/test-classes",
                "--propertiesjad", jad, "mysend.MySend"});
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
            Thread.sleep(50);
        }
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** Calls the public static no-argument method of testClass as the MIDlet's loader has it. */
    public static void run(Class<?> testClass, String method) throws Throwable {
        try {
            loader.loadClass(testClass.getName()).getMethod(method).invoke(null);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Called inside the phone: waits until the display shows a screen with that title. */
    public static Displayable waitForTitle(String title) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Displayable current = MainController.getDisplay().getCurrent();
            if (current != null && title.equals(current.getTitle())) {
                return current;
            }
            Thread.sleep(50);
        }
        Displayable current = MainController.getDisplay().getCurrent();
        throw new AssertionError("screen \"" + title + "\" not shown; showing "
                + (current == null ? null : current.getTitle()));
    }
}
