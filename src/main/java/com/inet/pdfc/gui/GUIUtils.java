package com.inet.pdfc.gui;

import com.inet.annotations.InternalApi;
import com.inet.help.swing.HelpManager;
import com.inet.help.swing.HelpWindowCtrl;
import com.inet.html.InetHtmlDocument;
import com.inet.html.parser.converter.AttributeValue;
import com.inet.html.parser.converter.LengthUnit;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.notification.NotificationGroup;
import com.inet.notification.NotificationSettings;
import com.inet.pdfc.Startup;
import com.inet.pdfc.error.ExceptionDataFactory;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.gui.annotation.AnnotationListPanel;
import com.inet.pdfc.gui.export.ExportPanel;
import com.inet.pdfc.gui.settings.ProfileManagerPanel;
import com.inet.pdfc.gui.settings.ProfileSettings;
import com.inet.pdfc.gui.settings.SettingsComponent;
import com.inet.pdfc.gui.settings.VisibilitySettingsPanel;
import com.inet.pdfc.gui.settings.regex.RegexSettingsPanel;
import com.inet.pdfc.gui.textselection.search.TextSearchPanel;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.persistence.UserSettingsImpl;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.setup.ProfilePersistenceMigrator;
import com.inet.pdfc.util.VersionData;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.spi.PersistenceHelper;
import com.inet.plugin.ServerPluginManager;
import com.inet.swing.image.ImageUtils;
import com.inet.swing.image.RetinaImageIcon;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.api.user.fields.FieldLastName;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Diverse Hilfsmethoden zum Anlegen von GUI Objekten.
 */
@InternalApi
public class GUIUtils {

    private static UserAccount currentUserAccount = null;

    private static ProfilePersistenceManager configurationManager;

    private static Boolean regexAvailable = null;

    /**
     * Icon for a right pointing arrow.
     */
    public static final ImageIcon ICON_ARROR_R = getImageIcon("arrow_r.png"); //$NON-NLS-1$

    /**
     * Icon for a left pointing arrow.
     */
    public static final ImageIcon ICON_ARROR_L = getImageIcon("arrow_l.png"); //$NON-NLS-1$

    /**
     * Icon for a plus.
     */
    public static final ImageIcon ICON_PLUS = getImageIcon("plus.png"); //$NON-NLS-1$

    /**
     * Icon for delete.
     */
    public static final ImageIcon ICON_DELETE = getImageIcon("delete.png"); //$NON-NLS-1$

    /**
     * Disable Paint color.
     */
    public static final Color DISABLE = new Color(0, 0, 0, 100);

    /**
     * Several panels may share one help key. Both profile panels map to the same topic.
     */
    private static final Map<Class<? extends SettingsComponent>, String> helpKeysByPanel = new HashMap<>();
    static {
        // pairs: settings panel, help file name
        helpKeysByPanel.put(ExportPanel.class, "export");
        helpKeysByPanel.put(AnnotationListPanel.class, "annotations");
        helpKeysByPanel.put(ProfileManagerPanel.class, "profiles");
        helpKeysByPanel.put(ProfileSettings.class, "profiles");
        helpKeysByPanel.put(TextSearchPanel.class, "search");
        helpKeysByPanel.put(VisibilitySettingsPanel.class, "visibilities");
        helpKeysByPanel.put(RegexSettingsPanel.class, "regex");
    }

    /**
     * Return the {@link ProfilePersistenceManager}.
     *
     * @return the {@link ProfilePersistenceManager}
     */
    public static ProfilePersistenceManager getConfigurationManager() {
        if (configurationManager == null) {
            configurationManager = PluginManager.getSingleInstance(ProfilePersistenceManager.class);
        }
        return configurationManager;
    }

    /**
     * Resolves the account that owns the stored profiles and caches it in a static field, so the
     * lookup runs at most once per process while it succeeds. Lookup order: the "system" login
     * matching the OS user name, then the master account by ID, then the "master" login "Master".
     * An administrator account is created only if all three fail. If creation throws, the error is
     * logged and null is returned.
     */
    private static UserAccount getOrCreateUserAccount() {
        if (currentUserAccount == null) {
            // Lower-cased so the login lookup and the persistence folder name match however the OS
            // reports the user name.
            String username = System.getProperty("user.name").toLowerCase();
            UserManager userManager = UserManager.getInstance();

            // checking if this user is already registered in the system
            currentUserAccount = userManager.findActiveUserAccount("system", username);

            // is there a master account?
            if (currentUserAccount == null) {
                currentUserAccount = userManager.getUserAccount(UserManager.MASTER_ACCOUNT_ID);
            }
            if (currentUserAccount == null) {
                currentUserAccount = userManager.findActiveUserAccount("master", "Master");
            }

            // create new user account
            if (currentUserAccount == null) {
                MutableUserData data = new MutableUserData();
                data.put(new FieldLastName(), username);
                try {
                    currentUserAccount = userManager.createUserAccount(UserAccountType.Administrator, data);
                    // Links the new account to the "system" login with the OS user name, so later
                    // starts find this account instead of creating another one.
                    LoginSettings loginSettings = new LoginSettings("system", username, null);
                    List<LoginSettings> loginSettingsList = Arrays.<LoginSettings> asList(loginSettings);
                    // Empty list: no existing login settings are removed.
                    List<LoginSettings> removeLoginSettingsList = new ArrayList<>();
                    userManager.updateLoginSettings(currentUserAccount.getID(), loginSettingsList, removeLoginSettingsList);
                } catch (Exception e) {
                    Startup.LOGGER_GUI.error("Unable to create user account to store profiles.");
                    Startup.LOGGER_GUI.error(e);
                }
            }
        }
        return currentUserAccount;
    }

    /**
     * Return the stored configurations of the user for which the profiles are stored.
     *
     * @return the {@link ProfilePersistence} entries
     * @throws IOException
     *             if there is a problem during the access to the stored
     *             configurations
     */
    public static List<ProfilePersistence> getAllConfiguration() throws IOException {
        return getConfigurationManager().getAllProfiles(getUserID());
    }

    /**
     * @return the user for which the profiles are stored
     */
    public static UserAccount getUser() {
        return getOrCreateUserAccount();
    }

    /**
     * @return the user id of the user for which the profiles are stored
     */
    public static GUID getUserID() {
        return getOrCreateUserAccount().getID();
    }

    /**
     * activate the notification settings for this user
     */
    public static void activateNotificationSettings() {
        UserAccount userAccount = getOrCreateUserAccount();
        // activate GUI notifications for every notification group
        MutableUserData data = new MutableUserData();
        // Every notification group gets the GUI dispatcher channel switched on. This replaces the
        // user's stored notification settings as a whole.
        Map<String, Map<String, Boolean>> channelSetting = new HashMap<>();
        for (NotificationGroup group : PluginManager.get(NotificationGroup.class)) {
            Map<String, Boolean> subMap = new HashMap<>();
            subMap.put("notificationdispatcher.pdfc.gui", true);
            channelSetting.put(group.getExtensionName(), subMap);
        }
        NotificationSettings notificationSettings = new NotificationSettings(channelSetting, false);
        String jsonString = new Json().toJson(notificationSettings);

        data.put(UsersAndGroups.FIELD_NOTIFICATIONSETTINGS, jsonString);
        UserManager.getInstance().updateUserData(userAccount.getID(), data);
    }

    /**
     * Migrate file based profiles of kernel data to the persistence
     */
    public static void migrateOldProfiles() {
        // The same lower-cased OS user name as the account lookup; it names the folder holding the
        // old file-based data.
        String username = System.getProperty("user.name").toLowerCase();
        try {
            // If the name is not usable as a persistence name, migration is skipped without any
            // message.
            PersistenceHelper.checkName(username); // technical check if the name can be used as file name
        } catch (Exception e) {
            return;
        }
        PersistenceEntry userKernelPersistence = Persistence.getInstance().resolve("Users").resolve(username).resolve("pdfc");
        if (!userKernelPersistence.exists()) {
            return;
        }
        // Null means there is nothing to migrate. After the profiles are written to the user
        // account, the old value is deleted so migration runs only once.
        byte[] oldProfileData = userKernelPersistence.resolve("profiles.string").getBytes();
        if (oldProfileData != null) {
            UserAccount userAccount = getOrCreateUserAccount();
            MutableUserData data = new MutableUserData();
            try {
                ProfilePersistenceMigrator migrator = new ProfilePersistenceMigrator();
                migrator.migrate(oldProfileData, userAccount.getID(), data);
                // Store back the changes
                UserManager.getInstance().updateUserData(userAccount.getID(), data);
                try {
                    userKernelPersistence.resolve("profiles.string").deleteValue();
                } catch (Exception e) {
                    new ErrorDialog((Frame) null, Msg.getMsg("Error.Title.Error"), e.getMessage(), ExceptionDataFactory.createExceptionData(e), 1).setVisible(true);
                }
            } catch (IOException e) {
                new ErrorDialog((Frame) null, Msg.getMsg("Error.Title.Error"), e.getMessage(), ExceptionDataFactory.createExceptionData(e), 0).setVisible(true);
            }
        }

        // The settings string is copied unchanged into the user's SETTINGS field, then its old
        // value is deleted so it is not migrated again.
        String usettings = userKernelPersistence.resolve("pdfc.setting.string").getString();
        if (usettings != null) {
            UserAccount userAccount = getOrCreateUserAccount();
            MutableUserData data = new MutableUserData();
            data.put(UserSettingsImpl.SETTINGS, usettings);
            // Store back the changes
            UserManager.getInstance().updateUserData(userAccount.getID(), data);
            try {
                userKernelPersistence.resolve("pdfc.setting.string").deleteValue();
            } catch (Exception e) {
                new ErrorDialog((Frame) null, Msg.getMsg("Error.Title.Error"), e.getMessage(), ExceptionDataFactory.createExceptionData(e), 1).setVisible(true);
            }
        }
    }

    /**
     * Return true if the configuration is editable.
     *
     * @return true if the configuration is editable
     */
    public static boolean isConfigEditable(ProfilePersistence profilePersistence) {
        return getOrCreateUserAccount().getID().equals(profilePersistence.getOwnerID());
    }

    /**
     * Generate activation url with hashed version of hardware key
     *
     * @param hashedHardwareKey the hashed hardware key
     * @return url with hashed key
     */
    public static String getActivationURL(String hashedHardwareKey) throws UnsupportedEncodingException {
        return "https://www.vendor.example/products/pdf-content-comparer/activate?uid=" + URLEncoder.encode(hashedHardwareKey, "utf-8") + "&version=" + VersionData.getMajor();
    }

    /**
     * @return whether the REGEXP plugin is available
     */
    public static boolean isRegexAvailable() {
        // The result is cached after the first call, so a REGEXP plugin registered later is not
        // detected.
        if (regexAvailable == null) {
            List<ISortFilterFactory> plugins = PluginManager.get(ISortFilterFactory.class);
            for (ISortFilterFactory factory : plugins) {
                if ("REGEXP".equals(factory.getExtensionName())) {
                    regexAvailable = true;
                    return true;
                }
            }
            regexAvailable = false;
        }
        return regexAvailable;
    }

    /**
     * Returns the usable screen bound of the current window. If no window is
     * available all known devices are returned. The first device will always be
     * the default screen.
     * <p>
     * The returned rectangles consider the insets of the screen.
     *
     * @param windowOrNull to check or null if unknown
     * @return a list of usable rectangles for the specific windows, never
     *         <code>null</code>
     */
    public static List<Rectangle> getCurrentScreenRect(Window windowOrNull) {

        // Without a window, every screen is returned with its insets removed. The default screen
        // is inserted at index 0, so callers can treat the first entry as the fallback screen.
        if (windowOrNull == null) {
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice defaultDeviceomDevice = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
            List<Rectangle> devices = new ArrayList<>();
            for (GraphicsDevice device : ge.getScreenDevices()) {
                // add the insets to the bound
                Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(device.getDefaultConfiguration());
                Rectangle screenBounds = subtractInsets(device.getDefaultConfiguration().getBounds(), insets);
                if (device == defaultDeviceomDevice) {
                    devices.add(0, screenBounds);
                } else {
                    devices.add(screenBounds);
                }
            }
            return devices;
        }
        GraphicsConfiguration gc = windowOrNull.getGraphicsConfiguration();
        Rectangle screenBounds = subtractInsets(gc.getBounds(), windowOrNull.getToolkit().getScreenInsets(gc));
        return Arrays.asList(screenBounds);
    }

    /**
     * Modifies r in place and returns it. Null insets leave it unchanged. Example: 0,0,1920x1080
     * with a 40 px bottom inset becomes 0,0,1920x1040.
     */
    private static Rectangle subtractInsets(Rectangle r, Insets insets) {
        if (insets == null) {
            return r;
        }
        r.x += insets.left;
        r.y += insets.top;
        r.width -= insets.left + insets.right;
        r.height -= insets.top + insets.bottom;
        return r;
    }

    /**
     * change the bounds to appear on an visible screen rectangle
     *
     * @param window the window the is affected
     * @param bounds the new bounds to check
     */
    public static void ensureBoundsInVisibleArea(Window window, Rectangle bounds) {
        // With several screens, bounds fully inside any one screen, or spanning two or more, are
        // left unchanged. Bounds touching only one screen, or none, are moved onto the first
        // screen, which is the default screen only when window is null.
        List<Rectangle> currentScreenRect = getCurrentScreenRect(window);
        if (currentScreenRect.size() == 1) {
            Rectangle rect = currentScreenRect.get(0);
            if (!rect.contains(bounds)) {
                clampToBounds(bounds, rect);
            }
            return;
        }
        // check if the bounds already in one of the screens
        int crossScreens = 0;
        for (Rectangle rect : currentScreenRect) {
            if (rect.contains(bounds)) {
                return;
            }
            if (rect.intersects(bounds)) {
                crossScreens++;
            }
        }
        if (crossScreens >= 2) {
            // there is a cross over and so the rect is ok
            return;
        }
        // restrict the rectangle to the first screen
        clampToBounds(bounds, currentScreenRect.get(0));
    }

    /**
     * Shifts bounds left/up until the right/bottom edge fits. If that pushes it past the left/top
     * edge, it pins to the screen origin and shrinks to the screen size. Example: screen
     * 0,0,1000x800 with bounds x=900,w=300 gives x=700. With w=1200, x becomes -200, then
     * x=0,w=1000. Size only changes when bounds are larger than the screen.
     */
    private static void clampToBounds(Rectangle bounds, Rectangle rect) {
        int r = bounds.x + bounds.width;
        int rr = rect.x + rect.width;
        int b = bounds.y + bounds.height;
        int rb = rect.y + rect.height;
        if (r > rr) {
            bounds.x = rr - bounds.width;
        }
        if (b > rb) {
            bounds.y = rb - bounds.height;
        }
        if (bounds.x < rect.x) {
            bounds.x = rect.x;
            bounds.width = Math.min(bounds.width, rect.width);
        }
        if (bounds.y < rect.y) {
            bounds.y = rect.y;
            bounds.height = Math.min(bounds.height, rect.height);
        }
    }

    /**
     * Open a url in the default browser.
     *
     * @param url to open
     * @throws IOException if the page can not be opened
     */
    public static void openURI(URI url) throws IOException {
        HelpWindowCtrl.goToExternalPage(url);
    }

    /**
     * Open the help topic for the local window corresponding with the provided
     * {@link SettingsComponent}. If there is no help key registered for the panel
     * {@link #openHelp(String,Component)} will be called with the overview help key.
     *
     * @param frame owner of the help window
     * @param activePanel the help should be opened for
     */
    public static void openHelp(MainWindow frame, Class<? extends SettingsComponent> activePanel) {
        // Panels without a registered key fall back to "overview". Example: ExportPanel opens
        // "pdfc.gui.export".
        String key = helpKeysByPanel.get(activePanel);
        if (key == null) {
            key = "overview"; //$NON-NLS-1$
        }
        openHelp("pdfc.gui." + key, frame); //$NON-NLS-1$
    }

    /**
     * Open the help topic with the given help key.
     *
     * @param helpKey the help key.
     * @param frame the parent window to center to or null
     */
    public static void openHelp(String helpKey, Component frame) {
        // Without the loaded help plugin, an error dialog is shown instead. The help is always
        // opened in English.
        if (ServerPluginManager.getInstance().isPluginLoaded("help")) {
            HelpManager.showHelp(helpKey, frame, Locale.ENGLISH);
        } else {
            String errorText = Msg.getMsg("Gui.plugin.error.load.failed.help");
            new ErrorDialog(null, "Error", errorText, null, 0).setVisible(true);
        }
    }

    /**
     * Make the panel transparent.
     *
     * @param panel to init
     * @return the panel
     */
    public static JPanel getPanel(JPanel panel) {
        panel.setOpaque(false);
        // A fully transparent background plus non-opaque, so the parent shows through.
        panel.setBackground(new Color(0, 0, 0, 0));
        return panel;
    }

    /**
     * Return the icon with the given name.
     *
     * @param name of the icon file
     * @return the ImageIcon fetched from file
     */
    public static RetinaImageIcon getImageIcon(String name) {
        // Adds the "images/" folder unless the name already contains it. Example: "arrow_r.png"
        // becomes "images/arrow_r.png".
        if (!(name.startsWith("images/") || name.contains("images/"))) {
            name = "images/" + name;
        }
        return ImageUtils.getImageIcon(name, GUIUtils.class);
    }

    /**
     * Return the icon with the given name.
     *
     * @param name of the icon file
     * @param base the context class
     * @return the ImageIcon fetched from file
     */
    public static RetinaImageIcon getImageIcon(String name, Class<?> base) {
        return ImageUtils.getImageIcon(name, base);
    }

    /**
     * Return an Image with the given name.
     *
     * @param name the filename
     * @return the image
     * @throws IOException if the image can not be loaded
     */
    public static BufferedImage getImage(String name) throws IOException {
        return ImageUtils.getImage(name, GUIUtils.class);
    }

    /**
     * Set up a tool bar button.
     *
     * @param b the button to modify
     * @param command the command the button executes
     * @param al the ActionListener for the command
     * @return the button
     */
    public static <B extends JButton> B setCommand(final B b, final TitleBarAction command, final ActionListener al) {
        b.setAction(new AbstractAction() {

            {
                // The command name becomes the action command, so al can tell the buttons apart by
                // it.
                this.putValue(ACTION_COMMAND_KEY, command.name());
                this.putValue(SMALL_ICON, command.getIcon());
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                al.actionPerformed(e);
            }
        });
        // Set after setAction: the action has no short description, and setAction copies that
        // empty value to the tool tip.
        b.setToolTipText(command.getToolTip());
        return b;
    }

    /**
     * Check if a file can be read by one of the document factories.
     *
     * @param file The File to analyze
     * @return true if the File can be read
     */
    public static boolean isPDFFile(File file) {
        if (file != null && file.isFile()) {
            List<DocumentFactory> factories = PluginManager.get(DocumentFactory.class);
            for (DocumentFactory df : factories) {
                if (df.canRead(file.getName(), file)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Create a swing textArea with some default values.
     *
     * @param isEditable true to create the textarea writeable
     * @return the created JTextArea
     */
    public static JTextArea createTextArea(boolean isEditable) {
        JTextArea input = new JTextArea(""); //$NON-NLS-1$
        input.setOpaque(isEditable);
        input.setEditable(isEditable);
        input.setLineWrap(true);
        input.setWrapStyleWord(true);
        return input;
    }

    /**
     * Wrap the given component to some additional space for the border.
     *
     * @param component the component to wrap
     * @return the wrapped component
     */
    public static JPanel createWrapper(JComponent component) {
        return createWrapper(component, 5, 10, 10, 10);
    }

    /**
     * Wrap the given component to some additional space for the border.
     *
     * @param component the component to wrap
     * @param margin the space on all sides
     * @return the wrapped component
     */
    public static JPanel createWrapper(JComponent component, int margin) {
        return createWrapper(component, margin, margin, margin, margin);
    }

    /**
     * Wrap the given component to some additional space for the border.
     *
     * @param component the component to warp
     * @param top the top space
     * @param left the left space
     * @param bottom the bottom space
     * @param right the right space
     * @return the wrapped component
     */
    public static JPanel createWrapper(JComponent component, int top, int left, int bottom, int right) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);
        panel.setBorder(BorderFactory.createEmptyBorder(top, left, bottom, right));
        panel.add(component, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Prepare the Swing subsystem used by HTML preparation.
     */
    public static void preInit() {
        try {
            // Reading a constant forces AttributeValue's static initialization here instead of
            // during the first HTML rendering.
            AttributeValue value = AttributeValue.INHERIT; // get the AttributeValue class initialized

            LengthUnit.setSystemDPI(96F);

            // Any failure, including errors, is ignored so startup continues.
            new InetHtmlDocument();
        } catch (Throwable ex) {
            // ignore errors here
        }
    }

    /**
     * Set the progressbar value to the taskbar.
     *
     * @param window to set
     * @param progress the value for the bar filling
     * @param state State for the window
     */
    public static void setProgressToTaskbar(Window window, float progress, ProgressDisplayer.State state) {
        // Taskbar is reached by reflection so this also runs on runtimes without java.awt.Taskbar.
        // If the class is missing or getTaskbar throws, nothing is shown.
        Object taskbar;
        try {
            Method getTaskbar = Class.forName("java.awt.Taskbar").getMethod("getTaskbar");
            taskbar = getTaskbar.invoke(null);
        } catch (Exception ex) {
            return;
        }
        // Taskbar progress values are percentages 0..100, so progress is expected in that range.
        // Example: 42.6 becomes 43.
        Integer value = Math.round(progress);
        try {
            Class<?> state2Class = Class.forName("java.awt.Taskbar$State");
            // The enum constant name is looked up as a field of java.awt.Taskbar.State. Renaming a
            // ProgressDisplayer.State constant makes this lookup fail and sends every call to the
            // fallback below.
            Object state2Value = state2Class.getField(state.toString()).get(null);
            taskbar.getClass().getMethod("setWindowProgressState", Window.class, state2Class).invoke(taskbar, window, state2Value);
            // OFF only switches the indicator off; no value is sent.
            if (state != ProgressDisplayer.State.OFF) {
                taskbar.getClass().getMethod("setWindowProgressValue", Window.class, Integer.TYPE).invoke(taskbar, window, value);
            }
        } catch (Exception ex) {
            try {
                // Fallback for platforms without per-window progress: sets an application-wide
                // value and ignores the state.
                taskbar.getClass().getMethod("setProgressValue", Integer.TYPE).invoke(taskbar, value);
            } catch (Exception ex2) {
                // unsupported Platform
            }
        }
    }

    /**
     * Prepare the graphics context for painting by scaling if we are on a
     * retina display.
     *
     * @param g2 to adjust
     * @return true if the hi dpi display is used
     */
    public static boolean prepareRetinaPainting(Graphics2D g2) {
        // Only when this returns true may finishRetinaPainting be called, because that always
        // scales back by 2.
        boolean hidpi = ImageUtils.isMacRetinaDisplay();
        if (hidpi) {
            g2.scale(0.5, 0.5);
        }
        return hidpi;
    }

    /**
     * Restore the graphics context after painting by undo the scaling.
     *
     * @param g2 to adjust
     */
    public static void finishRetinaPainting(Graphics2D g2) {
        g2.scale(2.0, 2.0);
    }
}
