/*
 * Starts a standalone Swing window that shows one report archive. main sets the look and feel,
 * then gets the document from one of three sources: a single command-line path, an entry named
 * data.jra inside the jar that holds ArchiveMain.class, or a file the user picks. Each source ends
 * in showArchive, which builds the frame once and stores it in viewerFrame. A non-null viewerFrame
 * makes later showArchive and chooseArchive calls return at once. A missing archive file, a
 * missing class resource or a cancelled chooser ends the whole process.
 */
package com.inet.viewer;

import com.inet.viewer.io.ArchiveFactory;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

/**
 * Viewer for report archives (JRA).
 */
public class ArchiveViewer {

    /**
     * Set only by showArchive, so at most one viewer window exists per process.
     */
    private static JFrame viewerFrame;

    /**
     * Opens the archive given by the specified path.
     * @param path the path of the archive to open.
     */
    private static void openPath(final String path) {

        openArchive(new File(path));
    }

    /**
     * Opens the archive given by the specified file.
     * @param file the archive file that should be opened.
     */
    public static void openArchive(final File file) {

        // A missing file ends the process with status 1 instead of returning to the caller.
        if (!file.exists()) {
            Log2.error("Could not find Java Report Archive \"" + file.getAbsolutePath() + "\"");
            System.exit(1);
        }
        try {
            FileInputStream fis = new FileInputStream(file);
            // If reading or parsing throws IOException, the error is only logged and no window is
            // shown.
            ReportDocument document = ArchiveFactory.readArchive(fis);
            showArchive(document);
        } catch (IOException e) {
            Log2.error("Could not load Java Report Archive \"" + file.getAbsolutePath() + "\"");
        }
    }

    /**
     * Displays the specified JRA archive in the viewer.
     * @param document the report document to display.
     */
    private static void showArchive(final ReportDocument document) {

        // A second call keeps the first window and ignores the new document.
        if (viewerFrame != null) {
            return;
        }
        viewerFrame = new JFrame("Acme Viewer");
        ReportViewer viewer = new ReportViewer();
        viewer.openDocument(document, true);
        viewerFrame.getContentPane().setLayout(new BorderLayout());
        viewerFrame.getContentPane().add(viewer, BorderLayout.CENTER);
        // Closing the window exits the JVM.
        viewerFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        viewerFrame.setSize(800, 600);
        viewerFrame.setVisible(true);
    }

    /**
     * Entry point for the application.
     * @param args the application parameters.
     */
    public static void main(final String[] args) {
        try {
            // Any Throwable from the OS check or the init call is swallowed, so startup continues
            // on every platform.
            if (java.lang.System.getProperty("os.name").toLowerCase().startsWith("mac")) {
                com.inet.viewer.mac.FrameRect.init();
            }
        } catch (Throwable t) {
            // ignore
        }
        setSystemLookAndFeel();
        // Only exactly one argument is read as a path; zero or several arguments lead to the
        // embedded-archive lookup.
        if (args.length == 1) {
            openPath(args[0]);
        } else {
            // The resource URL shows whether the classes were loaded from a jar.
            java.net.URL classURL = ArchiveViewer.class.getResource("ArchiveMain.class");

            String urlString = classURL != null ? classURL.toString() : null;
            if (urlString == null) {
                Log2.error("Could not find class ArchiveMain");
                System.exit(2);
            }
            // For jar:file:/x/app.jar!/com/inet/viewer/ArchiveMain.class, index is 0 and index2 is
            // the '!', so jarUrl becomes file:/x/app.jar.
            int index = urlString.indexOf("jar:");
            if (index == -1) {
                // Classes not loaded from a jar, such as from a class directory, so the user
                // chooses the file.
                chooseArchive();
            } else {
                int index2 = urlString.indexOf('!', index);
                String jarUrl = urlString.substring(index + "jar:".length(), index2);
                try {
                    java.net.URL url = new java.net.URL(jarUrl);
                    java.io.InputStream in = url.openStream();
                    JarInputStream jar = new JarInputStream(in);
                    JarEntry entry = null;
                    ReportDocument document = null;
                    // Entries are scanned in order. At the first data.jra, the jar stream is
                    // positioned at that entry's content, which readArchive reads.
                    while ((entry = jar.getNextJarEntry()) != null) {
                        if (entry.getName().equals("data.jra")) {
                            document = ArchiveFactory.readArchive(jar);
                            break;
                        }
                    }
                    in.close();
                    // The jar has no data.jra entry, so the user chooses the file instead.
                    if (document == null) {
                        chooseArchive();
                    } else {
                        showArchive(document);
                    }
                } catch (java.io.IOException e) {
                    // Read failures are only printed, and no window appears.
                    Log2.printStackTrace(e);
                }
            }
        }
    }

    /**
     * Lets the user select a JRA archive to open in the viewer.
     */
    private static void chooseArchive() {

        if (viewerFrame != null) {
            return;
        }
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFileFilter(new FileFilter() {
            /**
             *  {@inheritDoc}
             */
            @Override
            public String getDescription() {
                return "Report Archive";
            }

            /**
             *  {@inheritDoc}
             */
            @Override
            public boolean accept(File file) {
                // The match is case-sensitive, so "x.JRA" is not listed.
                return file.getName().endsWith(".jra");
            }
        });
        int returnVal = fileChooser.showOpenDialog(null);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            openPath(fileChooser.getSelectedFile().getAbsolutePath());
        } else {
            // Cancelling the dialog, or a dialog error, ends the process with status 0.
            System.exit(0);
        }
    }

    /**
     * Activates the systems native look and feel.
     */
    private static void setSystemLookAndFeel() {

        try {
            // On failure the default look and feel stays in place and startup continues.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            Log2.error("problem setting System L&F");
            Log2.printStackTrace(e);
        }
        // instantiate a panel once the look and feel is set
        new JPanel();
    }
}
