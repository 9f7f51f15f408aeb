/*
 * Changes the JUnit runner only at methodInvoker. Each call loads the class afresh through load,
 * makes an instance of that copy and calls the test by name. It then clears GameUtils.app in the
 * copy, so the copy's frame loop ends. load sets up one shared emulator on its first call; after
 * that it only builds a new MIDletClassLoader and points the resource loader and thread context at
 * it.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.Injected;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.log.Logger;

/**
 * Runs each test method on a copy of its class loaded by MicroEmulator's MIDletClassLoader, as the
 * emulator loads a MIDlet: the game's resource calls then find target/classes. Each method gets a
 * fresh loader, so the game's static state starts anew. The instrumented copy has no annotations,
 * so the @Test methods are found on the original class and called by name on the copy.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {
    /**
     * Made on the first load and kept for every later test in the JVM.
     */
    private static Common emulator;

    public MidletRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    protected Statement methodInvoker(final FrameworkMethod method, Object test) {
        return new Statement() {
            public void evaluate() throws Throwable {
                // Only the name crosses over; the class JUnit holds is not the one the test runs
                // on.
                Class<?> copy = load(getTestClass().getJavaClass().getName());
                // getMethod with no parameter types finds only a public method with no arguments.
                Method m = copy.getMethod(method.getName());
                try {
                    // JUnit's own instance, test, goes unused; the call runs on a new instance of
                    // the copy.
                    m.invoke(copy.newInstance());
                } catch (InvocationTargetException e) {
                    // Rethrows what the test threw, so JUnit reports the failed assertion rather
                    // than the reflection wrapper.
                    throw e.getCause();
                } finally {
                    // the loop runs while its canvas is the main one: let it go, so that it
                    // repaints no later test's screen
                    Field app = copy.getClassLoader().loadClass("GameUtils").getDeclaredField("app");
                    app.setAccessible(true);
                    app.set(null, null);
                    // 150 ms is longer than the loop's longest sleep of 100 ms, so run sees app
                    // changed and ends before the next test begins.
                    Thread.sleep(150);
                }
            }
        };
    }

    /**
     * synchronized, so the one-time emulator setup and the assignment of the static resource
     * loader never interleave between threads.
     */
    private static synchronized Class<?> load(String name) throws Exception {
        if (emulator == null) {
            Logger.removeAllAppenders();
            // A context with no window: NoUiDisplayComponent together with the J2SE display, fonts
            // and input.
            emulator = new Common(new org.microemu.EmulatorContext() {
                private final J2SEDeviceDisplay display = new J2SEDeviceDisplay(this);
                private final J2SEFontManager fonts = new J2SEFontManager();
                private final J2SEInputMethod input = new J2SEInputMethod();
                private final NoUiDisplayComponent component = new NoUiDisplayComponent();

                public org.microemu.DisplayComponent getDisplayComponent() {
                    return component;
                }

                public org.microemu.device.InputMethod getDeviceInputMethod() {
                    return input;
                }

                public org.microemu.device.DeviceDisplay getDeviceDisplay() {
                    return display;
                }

                public org.microemu.device.FontManager getDeviceFontManager() {
                    return fonts;
                }

                // Resources resolve through the class of the current MIDlet, which Game.host sets,
                // so they come from the per-test loader.
                public java.io.InputStream getResourceAsStream(String path) {
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(path);
                }

                public boolean platformRequest(String url) {
                    return false;
                }
            });
            List<String> params = new ArrayList<String>();
            // Record stores live in memory, so nothing persists between runs.
            params.add("--rms");
            params.add("memory");
            emulator.initParams(params, new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        }
        // A new loader for each test, with the runner's own loader as its parent.
        MIDletClassLoader loader = new MIDletClassLoader(MidletRunner.class.getClassLoader());
        MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
        config.setDelegationType("relaxed");
        loader.configure(config, true);
        loader.addURL(new File("target/classes").toURI().toURL());
        loader.addURL(new File("target/test-classes").toURI().toURL());
        // These emulator classes are left out of the loader's class preprocessing.
        loader.disableClassPreporcessing(Injected.class);
        loader.disableClassPreporcessing(MIDletThread.class);
        loader.disableClassPreporcessing(MIDletBridge.class);
        // This is static, so it follows the latest loader, which is the one for the test now
        // starting.
        MIDletResourceLoader.classLoader = loader;
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        return loader.loadClass(name);
    }
}
