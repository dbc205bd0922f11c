/*
 * Shows a modal dialog in which the user names and describes a copy of the current profile and
 * stores it for the current user. showDialog builds the dialog, and the constructor lays out its
 * content. The name field starts with a unique name derived from the source profile and is
 * re-validated after every key release. Validation asks the configuration manager whether the user
 * can use the name and rejects names of pre-installed profiles; it colours the field and enables
 * or disables the Create button. Saving either duplicates a stored profile by its GUID or creates
 * a new one from the unsaved profile, then makes the result the active persistence and notifies
 * the listener.
 */
package com.inet.pdfc.gui.settings;

import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.gui.ErrorDialog;
import com.inet.pdfc.gui.GUIUtils;
import com.inet.pdfc.gui.MainWindow;
import com.inet.pdfc.gui.ThemedDialog;
import com.inet.pdfc.gui.config.ProfileManager;
import com.inet.pdfc.gui.Palette;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.plugin.configurations.PreInstalledProfile;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.ui.PDFCButtonUI;
import com.inet.pdfc.ui.PDFCTextFieldUI;
import com.inet.pdfc.ui.RoundedBorder;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Dialog for saving current configuration under a valid name.
 *
 *
 */
public class ProfileSaveTask extends ThemedDialog {

    /*
     * Create button
     */
    private JButton createButton;

    /*
     * Background color on error
     */
    private final static Color errorBackground = new Color(177, 000, 000);

    /*
     * Profile name field, will be checked in real-Time
     */
    private JTextField nameField;

    /*
     * Description of profile
     */
    private JTextArea descriptionArea;

    /*
     * Configuration to save
     */
    private final ProfilePersistence sourceProfile;

    /**
     * Called once after a profile has been stored and set as active; it is not called when saving
     * fails with an IOException.
     */
    private final ProfileUpdateListener updateListener;

    /**
     * Callback supplied by the caller so it can refresh its own view after a save.
     */
    interface ProfileUpdateListener {
        void update();
    }

    /**
     * Constructor
     *
     * @param owner Parent Window
     * @param profilePersistence Profile persistence to save
     * @param updateListener notified after the profile was saved
     */
    private ProfileSaveTask(MainWindow owner, ProfilePersistence profilePersistence, ProfileUpdateListener updateListener) {
        super(owner, Msg.getMsg( "Settings.gui.header.configuration.new" ), true);
        sourceProfile = profilePersistence;
        this.updateListener = updateListener;

        // The content is built before pack() so the packed size fits it; createContentPanel also
        // assigns nameField, descriptionArea and createButton, which saveProfile and validateName
        // later read.
        addToContentArea( createContentPanel() );

        setResizable( false );

        // APPLICATION_MODAL blocks input to every other window of the application while this
        // dialog is shown.
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        pack();
    }
    
    /**
     * Because the dialog is modal, setVisible(true) does not return until the dialog is hidden,
     * either by Abort or by a save attempt with an available name.
     */
    public static void showDialog(ProfilePersistence profilePersistence, MainWindow owner, ProfileUpdateListener listener) {
        ThemedDialog dlg = new ProfileSaveTask(owner, profilePersistence, listener);
        dlg.pack();
        dlg.setLocationRelativeTo( dlg.getOwner() );
        dlg.setVisible( true );
    }

    private JPanel createContentPanel() {
        // Created before the name field is validated, because validateName enables or disables
        // this button and would throw a NullPointerException if it were still null.
        createButton = new JButton(Msg.getMsg("Label.Create"));
        
        TableLayout tl = new TableLayout(new double[][] { { TableLayout.FILL }, { TableLayout.PREFERRED, TableLayout.PREFERRED } });
        TableLayout tl2 = new TableLayout(new double[][] { { TableLayout.FILL * 3, TableLayout.FILL }, { TableLayout.PREFERRED, TableLayout.PREFERRED } });

        JPanel panel = new JPanel(tl);
        panel.setOpaque(false);
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(tl2);
        mainPanel.setBackground(Palette.charcoal);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Create fields
        nameField = new JTextField(sourceProfile.getName());
        // Replaces the source name with one that is free for this user and is not a pre-installed
        // name, for example by appending " 2", " 3" and so on.
        nameField.setText(makeUniqueName(nameField.getText()));
        nameField.setColumns(20);
        nameField.setUI(new PDFCTextFieldUI());
        // Enter saves directly, and any other released key re-validates so the colour and the
        // Create button follow the text as it is typed. The Enter path ignores the button's
        // enabled state, which is why saveProfile checks the name itself.
        nameField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    saveProfile();
                } else {
                    validateName();
                }
            }
        });
        // Initial check so the colour, tooltip and button state match the prefilled name before
        // any key is pressed.
        validateName();
        JPanel textPanel = GUIUtils.createWrapper(nameField, 0);
        textPanel.setOpaque(false);

        descriptionArea = GUIUtils.createTextArea(true);
        descriptionArea.setRows(4);
        descriptionArea.setAutoscrolls(true);
        descriptionArea.setText("");
        descriptionArea.setColumns(20);
        JScrollPane areaScroller = new JScrollPane(descriptionArea);
        areaScroller.setBackground(Color.WHITE);
        areaScroller.setOpaque(false);
        areaScroller.setBorder(new RoundedBorder(5));
        areaScroller.getVerticalScrollBar().setOpaque(true);
        areaScroller.getVerticalScrollBar().setBackground(Color.WHITE);

        mainPanel.add(createLabel(Msg.getMsg("Settings.gui.header.configuration.name")), "0,0");
        mainPanel.add(GUIUtils.createWrapper(textPanel, 0, 10, 0, 0), "1,0");

        JLabel descriptionLabel = createLabel(Msg.getMsg("Settings.gui.header.configuration.description"));
        JPanel labelPanel = new JPanel(new BorderLayout());
        labelPanel.setOpaque(false);
        labelPanel.add(descriptionLabel, BorderLayout.NORTH);
        mainPanel.add(GUIUtils.createWrapper(labelPanel, 14, 0, 0, 0), "0,1");

        mainPanel.add(GUIUtils.createWrapper(areaScroller, 10, 10, 0, 0), "1,1");

        JButton abort = new JButton(Msg.getMsg("Label.Abort"));

        abort.setUI(new PDFCButtonUI());

        createButton.setUI(new PDFCButtonUI());

        // button Panel
        JPanel buttonWrapperPanel = new JPanel(new BorderLayout());
        buttonWrapperPanel.setOpaque(false);
        JPanel buttonPanel = new JPanel(new BorderLayout());
        buttonPanel.setOpaque(false);
        // On Mac the Create button is placed at the far right; elsewhere the Abort button is.
        String osName = System.getProperties().getProperty("os.name");
        if (osName.contains("Mac")) {
            buttonPanel.add(GUIUtils.createWrapper(createButton, 10), BorderLayout.EAST);
            buttonPanel.add(GUIUtils.createWrapper(abort, 10), BorderLayout.WEST);
        } else {
            buttonPanel.add(GUIUtils.createWrapper(abort, 10), BorderLayout.EAST);
            buttonPanel.add(GUIUtils.createWrapper(createButton, 10), BorderLayout.WEST);
        }
        buttonWrapperPanel.add(buttonPanel, BorderLayout.EAST);

        // Add panels together
        panel.add(GUIUtils.createWrapper(mainPanel, 10), "0,0");
        panel.add(buttonWrapperPanel, "0,1");

        // Setup Listeners
        abort.addActionListener(event -> setVisible(false));

        createButton.addActionListener(event -> saveProfile());

        return panel;
    }

    /**
     * Re-checks the trimmed name because Enter can call this while the button is disabled; an
     * unavailable name leads only to the final re-validation. The dialog is hidden before storing,
     * so an error dialog from a failed save appears by itself.
     */
    private void saveProfile() {
        String name = nameField.getText().trim();
        if (isNameAvailable(name)) {
            setVisible(false);

            ProfilePersistence newPersistence = null;
            try {
                ProfilePersistenceManager manager = GUIUtils.getConfigurationManager();
                // A profile with a GUID is already stored. The manager copies it under the new
                // name for the current user, reloads the copy by its new GUID, adds the
                // description and saves it again. Without a GUID, the source profile itself
                // receives the name and description and is created as a new user profile.
                if (sourceProfile.getGUID() != null) {
                    String guid = manager.duplicate(sourceProfile.getGUID().toString(), GUIUtils.getUserID(), name);
                    newPersistence = manager.getUserProfile(GUIUtils.getUserID(), guid);
                    newPersistence.getProfile().putValue("PROFIL_DESCRIPTION", descriptionArea.getText());
                    manager.save(newPersistence, GUIUtils.getUserID());
                } else {
                    sourceProfile.getProfile().putValue("PROFIL_NAME", name);
                    sourceProfile.getProfile().putValue("PROFIL_DESCRIPTION", descriptionArea.getText());
                    newPersistence = manager.create(GUIUtils.getUserID(), sourceProfile.getProfile());
                }
                // Reached only when storing succeeded; the new persistence becomes the active one
                // before the listener refreshes the caller.
                ProfileManager.setPersistence(newPersistence);
                updateListener.update();
            } catch (IOException ex) {
                PDFCCore.LOGGER_CORE.error(ex);
                String msg = Msg.getMsg("Gui.setting.error.configurationsave.failed");
                new ErrorDialog(null, "Error", msg, null, 0).setVisible(true);
            }
        }
        // Runs after every attempt, whether it succeeded or not, so the field and button state
        // reflect the names the manager holds now.
        validateName();
    }

    /**
     * Check if the name in the {@link #nameField} is already in use by an other user config. Also
     * check if name is pre installed configuration name
     *
     * @return true if name is available
     */
    private boolean validateName() {
        String name = nameField.getText().trim();
        try {
            // A name is valid when the manager accepts it for the user and it matches no
            // pre-installed name. A rejected name gets the error colours and a disabled button;
            // its tooltip distinguishes an empty name from one already in use.
            boolean res = GUIUtils.getConfigurationManager().checkProfileName(GUIUtils.getUser().getID(), name) && !isPreInstalledName(name);
            if (res) {
                this.nameField.setBackground(Color.white);
                this.nameField.setForeground(Color.BLACK);
                this.nameField.setToolTipText(Msg.getMsg("Settings.gui.configurationname.ok"));
                createButton.setEnabled(true);
                createButton.setToolTipText(null);
                return true;
            } else {
                if (name.isEmpty()) {
                    this.nameField.setBackground(errorBackground);
                    this.nameField.setForeground(Color.WHITE);
                    this.nameField.setToolTipText(Msg.getMsg("Settings.gui.configurationname.invalid"));
                    createButton.setEnabled(false);
                    createButton.setToolTipText(Msg.getMsg("Settings.gui.configuration.warning.invalidname"));
                    return false;
                } else {
                    this.nameField.setBackground(errorBackground);
                    this.nameField.setForeground(Color.WHITE);
                    this.nameField.setToolTipText(Msg.getMsg("Settings.gui.configurationname.double"));
                    createButton.setEnabled(false);
                    createButton.setToolTipText(Msg.getMsg("Settings.gui.configuration.warning.invalidname"));
                    return false;
                }
            }
        } catch (IOException ex) {
            // On a read failure the error is logged and shown, and the method returns false while
            // leaving the previous colours and button state unchanged.
            PDFCCore.LOGGER_CORE.error(ex);
            String msg = Msg.getMsg("Gui.setting.error.configurationsave.failed");
            new ErrorDialog(null, "Error", msg, null, 0).setVisible(true);
        }
        return false;
    }

    /**
     * Applies the same rule as validateName without touching the UI and serves as the final check
     * in saveProfile; a failed lookup counts as unavailable after the error dialog.
     */
    private boolean isNameAvailable(String name) {
        try {
            return GUIUtils.getConfigurationManager().checkProfileName(GUIUtils.getUserID(), name) && !isPreInstalledName(name);
        } catch (IOException ex) {
            PDFCCore.LOGGER_CORE.error(ex);
            String msg = Msg.getMsg("Gui.setting.error.configurationsave.failed");
            new ErrorDialog(null, "Error", msg, null, 0).setVisible(true);
        }
        return false;
    }

    /**
     * Modify name of the source configuration to be unique in the overlapping of the user
     * configurations and the preinstalled configurations
     * @param name the starting name, must not be null
     *
     * @return the unique name for the configuration, or null if the user configuration manager
     * reader failed
     */
    private String makeUniqueName(String name) {
        // Pre-installed names are checked first and get " 2" appended once. The loop then keeps
        // counting up while the manager rejects the name or it is empty, building each later
        // candidate from the field's text plus the counter. Example: if "Standard" is
        // pre-installed and "Standard 2" is taken, the first candidate "Standard 2" is rejected
        // and the loop returns "Standard 3". An empty source name becomes " 2".
        name = name.trim(); // trim the name for false whitespaces
        long nameExtension = 2;
        try {
            // name of a pre installed configuration, append a number starting at 2
            if (isPreInstalledName(name)) {
                name = name + " " + nameExtension++;
            }
            ProfilePersistenceManager manager = GUIUtils.getConfigurationManager();
            while (!manager.checkProfileName(GUIUtils.getUserID(), name) || name.isEmpty()) {
                // name is already used, check next name
                name = nameField.getText() + " " + nameExtension++;
            }
            return name;
        } catch (IOException ex) {
            // On failure the error is shown and null is returned, which the constructor then
            // writes into the name field.
            PDFCCore.LOGGER_CORE.error(ex);
            String msg = Msg.getMsg("Gui.setting.error.configurationread.failed");
            new ErrorDialog(null, "Error", msg, null, 0).setVisible(true);
        }
        return null;
    }

    /**
     * Check if given name is part of the pre installed configuration names
     *
     * @param name the name for check
     *
     * @return true if the name is the German or US name of a pre installed configuration
     */
    private boolean isPreInstalledName(String name) {
        // The pre-installed list is cast to ProfilePersistence so each entry's localized names can
        // be read. Matching is exact and case-sensitive, and only against the German and US names,
        // so other spellings count as free here.
        List<ProfilePersistence> preInstalledConfigurations = (List<ProfilePersistence>) (List) PreInstalledProfile.getAllPreInstalledProfiles();
        for (ProfilePersistence configuration : preInstalledConfigurations) {
            String locName1 = configuration.getName(Locale.GERMANY);
            String locName2 = configuration.getName(Locale.US);
            if (locName1.equals(name) || locName2.equals(name)) {
                return true;
            }
        }
        return false;
    }

}
