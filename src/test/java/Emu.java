/*
 * Starts a MIDlet inside MicroEmulator in the test's own JVM and feeds it key presses. start
 * builds an emulator context, installs a device with a fixed display and in-memory record stores,
 * writes a short JAD and launches the given class. key reaches the running MIDlet through
 * MIDletBridge, so start must run first, and key returns once the display's event thread has
 * caught up with the press and release, or after two seconds.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: sets MicroEmulator up in this JVM, without a window, with a
 * 240x320 screen and record stores in memory, and starts a MIDlet in it.
 */
final class Emu
{
    static MIDlet start(Class midletClass) throws Exception
    {
        // Supplies the display component, input method, device display and font manager that the
        // emulator asks for.
        EmulatorContext context = new EmulatorContext()
        {
            final DisplayComponent displayComponent = new NoUiDisplayComponent();
            final InputMethod inputMethod = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            // Resources are looked up on the current MIDlet's class, so this only answers once a
            // MIDlet is running.
            public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context);
        // Record stores are kept in memory, so SaveStorage can open and write its slots without
        // touching files.
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        DeviceImpl device = DeviceImpl.create(context, Emu.class.getClassLoader(), DeviceImpl.RESIZABLE_LOCATION, J2SEDevice.class);
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) device.getDeviceDisplay();
        // The display area and its paintable part are both 240x320.
        display.setDisplayRectangle(new Rectangle(0, 0, 240, 320));
        display.setDisplayPaintable(new Rectangle(0, 0, 240, 320));
        common.setDevice(device);
        // The JAD holds only the name, version and vendor attributes a MIDlet suite needs, and the
        // file is removed when the JVM exits.
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        Writer writer = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
        writer.write("MIDlet-Name: Shooter\nMIDlet-Version: 1.0\nMIDlet-Vendor: test\n");
        writer.close();
        // The system class loader takes the MIDlet class from the test classpath, and the JAD path
        // supplies the suite attributes.
        common.initParams(new ArrayList(Arrays.asList(new String[] { "--appclassloader", "system", midletClass.getName(), "--propertiesjad", jad.getAbsolutePath() })), null, J2SEDevice.class);
        common.initMIDlet(true);
        return MIDletBridge.getCurrentMIDlet();
    }

    // Presses and releases a key on the shown canvas, as the phone would.
    static void key(int keyCode) throws Exception
    {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Display display = Display.getDisplay(midlet);
        DisplayAccess access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // The release follows the press at once, so the game sees a full key stroke.
        access.keyPressed(keyCode);
        access.keyReleased(keyCode);
        final Object done = new Object();
        final boolean[] flag = new boolean[1];
        // callSerially runs this marker after the events already queued, so once it has run the
        // key handling is over.
        display.callSerially(new Runnable()
        {
            public void run()
            {
                synchronized (done)
                {
                    flag[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done)
        {
            // The flag catches a marker that ran before this thread began to wait, which would
            // otherwise cost the full timeout; after 2000 ms key returns whether or not the marker
            // ran.
            if (!flag[0])
            {
                done.wait(2000);
            }
        }
    }
}
