/*
 * Checks that the Swing viewer shows a group tree for a grouped report. setUp writes the report
 * file with ReportLeftoversTest.groupedReport and installs a CacheReportFactory on ReportCache.
 * The factory renders that file with three fixed rows for any cached request. The test opens a
 * CachedReportSource in a ReportViewer, waits for the page and the GroupTreePanel, and reads the
 * tree model, using the waiting helpers of ViewerTest.
 */
package com.inet.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.report.CachedReportSource;
import com.inet.report.Engine;
import com.inet.report.ReportEngine;
import com.inet.report.ReportException2;
import com.inet.report.ReportLeftoversTest;
import com.inet.report.cache.CacheReportFactory;
import com.inet.report.cache.DefaultCacheReportFactory;
import com.inet.report.cache.ReportCache;
import com.inet.report.cache.ReportCacheKey;

/**
 * The viewer shows the group tree of a grouped report the engine renders. GUI test: it needs a display (Xvfb in CI).
 */
public class ViewerGroupTreeTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void setUp() throws Exception {
        // Points home and preferences into the temporary folder before the viewer can store
        // anything.
        System.setProperty( "user.home", dir.resolve( "home" ).toString() );
        System.setProperty( "java.util.prefs.userRoot", dir.resolve( "prefs" ).toString() );
        File rpt = ReportLeftoversTest.groupedReport( dir.resolve( "grouped.rpt" ).toFile() );
        // The factory is a JVM-wide setting of ReportCache, so it serves every cached report
        // request until another class replaces it.
        ReportCache.setEngineFactory( new CacheReportFactory() {
            private final DefaultCacheReportFactory keys = new DefaultCacheReportFactory();

            @Override
            public ReportEngine createReport( Properties props ) throws ReportException2 {
                // The output format comes from the request's export_fmt property. The report
                // property is not read, so every request renders the grouped file.
                Engine engine = new Engine( props.getProperty( "export_fmt" ) );
                try {
                    engine.setReportFile( rpt.toURI().toURL() );
                } catch( Exception ex ) {
                    // Wraps whatever setReportFile throws into the ReportException2 that the
                    // method may declare.
                    throw new ReportException2( ex.toString(), 0 );
                }
                // Two distinct Region values, so the tree should get two groups: North with the
                // quantities 1 and 2, and South with 4.
                engine.setData( new String[] { "Region", "Qty" }, new Object[][] { { "North", 1 }, { "North", 2 }, { "South", 4 } } );
                return engine;
            }

            @Override
            public ReportCacheKey createKey( Properties props ) throws ReportException2 {
                // Keys are made by the default factory, so caching works as it does without this
                // factory.
                return keys.createKey( props );
            }
        } );
    }

    @Test
    public void viewerShowsTheGroupTree() {
        // The body runs in another thread and is stopped after 60 seconds, so a hung GUI fails the
        // test instead of blocking the run.
        assertTimeoutPreemptively( Duration.ofSeconds( 60 ), () -> {
            // One-element arrays let the lambda on the event thread hand the frame and the view
            // back to the test thread.
            JFrame[] frame = new JFrame[1];
            ReportViewer2[] view = new ReportViewer2[1];
            SwingUtilities.invokeAndWait( () -> {
                frame[0] = new JFrame();
                ReportViewer viewer = new ReportViewer();
                frame[0].getContentPane().add( viewer );
                frame[0].setSize( 900, 700 );
                frame[0].setVisible( true );
                view[0] = viewer.openDocument( new CachedReportSource( "report=grouptree", null, null ), true );
            } );
            // Three rows fit on one page.
            ViewerTest.waitFor( "one page", () -> view[0].getTotalPages() == 1 );
            GroupTreePanel panel = ViewerTest.findShowing( GroupTreePanel.class );
            // Waits until the panel has built its tree and the root has children, since both
            // appear only after the report has loaded.
            ViewerTest.waitFor( "group nodes", () -> panel.tree != null && panel.tree.getModel().getChildCount( panel.tree.getModel().getRoot() ) > 0 );
            // the tree stays shown: the report's page flags ask for it
            Thread.sleep( 500 );
            assertTrue( panel.isShowing() );
            // the report title is the root, the groups its children
            TreeModel model = panel.tree.getModel();
            // The root's string form serves as the failure message, to show what the tree holds if
            // the count is wrong.
            assertEquals( 2, model.getChildCount( model.getRoot() ), String.valueOf( model.getRoot() ) );
            assertEquals( "North", String.valueOf( model.getChild( model.getRoot(), 0 ) ) );
            assertEquals( "South", String.valueOf( model.getChild( model.getRoot(), 1 ) ) );
            frame[0].dispose();
        } );
    }
}
