/*
 * Settings panel with three stored export options and a start button that drives the report
 * export. buildContent stacks the title, the option check boxes and the spinner button in a
 * one-column TableLayout inside a scroll pane. All controls start disabled, and a ResultModel
 * listener enables them once a comparison completes with parameters. Each check box loads and
 * saves its state as a "true"/"false" property in the Repository.Dc store. ExportWorker reads the
 * boxes and that store when the export runs.
 */
package com.inet.pdfc.gui.settings;

import com.inet.pdfc.config.Repository;
import com.inet.pdfc.gui.AnimatedFrame;
import com.inet.pdfc.gui.ComparisonView;
import com.inet.pdfc.gui.util.FileExportChooser;
import com.inet.pdfc.gui.util.SpinnerButton;
import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.ui.PDFCButtonUI;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Panel to define the output file and report generation mode.
 */
public class ExportSettingsPanel extends HostedSettingsPanel
{

    /**
     * Each key names the stored property and is the prefix of the localized tooltip key (key +
     * ".tooltip").
     */
    private static final String KEY_LARGE_REPORT = "ExportLargeReport";

    /**
     * Must match the literal ExportWorker reads when deciding whether to open the exported file.
     */
    private static final String KEY_OPEN_AFTER_EXPORT = "ExportOpenAfterExport";

    private static final String KEY_APPEND_SETTINGS = "ExportAppendSettings";

    /**
     * Package-visible: ExportWorker reads largeReportBox and appendSettingsBox, and
     * ExportFileChooser and ExportWorker both toggle startButton.
     */
    JCheckBox largeReportBox;

    private JCheckBox openAfterExportBox;

    JCheckBox appendSettingsBox;

    SpinnerButton startButton;

    /**
     * Created last in the constructor; the start button and the model listener both use it.
     */
    private FileExportChooser fileChooser;

    private JScrollPane scrollPane;

    /**
     * Create a new {@link ExportSettingsPanel}.
     *
     * @param host the host for this panel
     * @param view the view showing all the reports
     */
    public ExportSettingsPanel( SettingsHost host, ComparisonView view )
    {
        super( host, view );
        this.scrollPane = new JScrollPane( buildContent() );
        styleScrollPane( scrollPane );

        // Registered on the host's model, so the controls follow each new comparison result.
        getHost().getModel().addChangeListener( new ResultModel.ResultModelChangeListener()
        {

            @Override
            public void modelChanged( ResultModel.ChangeInfo info )
            {
                // Only completed runs matter; a completed run without comparison parameters
                // disables every control.
                if( info.getType() != ResultModel.STATE_CHANGE_TYPE.COMPLETED )
                {
                    return;
                }
                boolean enabled = info.getSource().getComparisonParameters() != null;
                largeReportBox.setEnabled( enabled );
                openAfterExportBox.setEnabled( enabled );
                appendSettingsBox.setEnabled( enabled );
                startButton.setEnabled( enabled );
                // Forgets the file chosen for the previous result.
                fileChooser.setSelectedFile( null );
            }

            // Errors leave the controls unchanged.
            @Override
            public void errorOcurred( Throwable throwable, boolean b, BasePresenter.ERROR_SOURCE error_source )
            {

            }
        } );

        fileChooser = new ExportFileChooser( this, Messages.getMsg( "Settings.ExportTitle" ), Repository.get( AnimatedFrame.class ), "pdf" );
    }

    @Override
    public JComponent getContent()
    {
        return scrollPane;
    }

    private Component buildContent()
    {
        // Starts with one fill column and one preferred row, row 0, for the title; each later row
        // is inserted before its component is added.
        TableLayout tl = new TableLayout( new double[][] { { TableLayout.FILL }, { TableLayout.PREFERRED } } );
        CompareModePanel panel = new CompareModePanel();
        panel.setLayout( tl );
        panel.setOpaque( false );

        panel.add( createLabel( "ExportTitle" ), "0,0" );

        // row++ in each constraint uses the current index and then advances, giving rows 1 to 3
        // for the options and row 4 for the button.
        int row = 1;

        tl.insertRow( row, TableLayout.PREFERRED );
        largeReportBox = addOptionCheckBox( KEY_LARGE_REPORT, panel, "0," + ( row++ ) );

        tl.insertRow( row, TableLayout.PREFERRED );
        openAfterExportBox = addOptionCheckBox( KEY_OPEN_AFTER_EXPORT, panel, "0," + ( row++ ) );

        tl.insertRow( row, TableLayout.PREFERRED );
        appendSettingsBox = addOptionCheckBox( KEY_APPEND_SETTINGS, panel, "0," + ( row++ ) );

        startButton = new SpinnerButton();
        startButton.setText( Messages.getMsg( "Export.Start" ) );
        startButton.setOpaque( false );
        // Stays disabled until the model listener sees a completed comparison.
        startButton.setEnabled( false );
        startButton.setUI( new PDFCButtonUI() );
        JPanel centerButtonPanel = new JPanel( new BorderLayout() );
        centerButtonPanel.setBorder( BorderFactory.createEmptyBorder( 20, 3, 3, 3 ) );
        centerButtonPanel.add( startButton, BorderLayout.CENTER );
        centerButtonPanel.setOpaque( false );
        tl.insertRow( row, TableLayout.PREFERRED );
        panel.add( centerButtonPanel, "0," + ( row++ ) );

        startButton.addActionListener( new ActionListener()
        {

            @Override
            public void actionPerformed( ActionEvent e )
            {
                // The export itself starts in ExportFileChooser.writeFile, which disables this
                // button again until the worker finishes.
                fileChooser.approveSelection();
            }
        } );

        return panel;
    }

    private JCheckBox addOptionCheckBox( final String key, CompareModePanel panel, String constraint )
    {
        // A missing property defaults to checked; any stored value other than exactly "true"
        // leaves the box unchecked.
        JCheckBox checkBox = createCheckBox( key, Repository.get( Repository.Dc ).getProperty( key, "true" ).equals( "true" ), true );
        // Enabled later by the model listener, together with the start button.
        checkBox.setEnabled( false );
        final JTextArea tooltipText = new JTextArea();
        tooltipText.setLineWrap( true );
        tooltipText.setWrapStyleWord( true );
        tooltipText.setFont( tooltipText.getFont().deriveFont( 8 ) );
        tooltipText.setText( localize( key + ".tooltip" ) );
        tooltipText.setOpaque( false );
        tooltipText.setEditable( false );
        tooltipText.setBorder( BorderFactory.createEmptyBorder( 0, 20, 0, 0 ) );
        tooltipText.setEnabled( false );
        tooltipText.setDisabledTextColor( Color.GRAY );
        // Greys out the description whenever its check box is disabled, by following the box's
        // enabled property.
        checkBox.addPropertyChangeListener( "enabled", new PropertyChangeListener()
        {

            @Override
            public void propertyChange( PropertyChangeEvent evt )
            {
                tooltipText.setEnabled( Boolean.TRUE.equals( evt.getNewValue() ) );
            }
        } );

        JPanel centerButtonPanel = new JPanel( new BorderLayout() );
        centerButtonPanel.setBorder( BorderFactory.createEmptyBorder( 10, 3, 3, 3 ) );
        centerButtonPanel.add( checkBox, BorderLayout.CENTER );
        centerButtonPanel.add( tooltipText, BorderLayout.SOUTH );
        centerButtonPanel.setOpaque( false );
        panel.add( centerButtonPanel, constraint );

        checkBox.addActionListener( new ActionListener()
        {

            @Override
            public void actionPerformed( ActionEvent e )
            {
                // Every click writes the new state, so the store always holds what the box shows
                // when ExportWorker reads it.
                Repository.get( Repository.Dc ).setProperty( key, Boolean.toString( checkBox.isSelected() ) );
            }
        } );
        return checkBox;
    }
}
