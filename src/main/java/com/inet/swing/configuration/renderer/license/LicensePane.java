package com.inet.swing.configuration.renderer.license;

import com.inet.swing.LaF;
import com.inet.swing.configuration.renderer.Renderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class LicensePane extends JPanel
{

	/**
	 * The name of the text field of the license pane, dedicated for user input
	 */
	public static final String NAME_TEXTFIELD = "txtLicense";

	/**
	 * The name of the license pane
	 */
	public static final String NAME_LICENSEPANE = "LicensePane";

	/**
	 * The property name which tells about changes in the license key
	 */
	public static final String PROP_LICENSE_CHANGED = "LicenseChanged";
	private static final long serialVersionUID = 1L;

	private JPanel licpane;

	private int lastMarker = 0;
	private JScrollPane scrollPane;
	private Color selectionBackground;
	private Color selectionForeground;
	private Color nonSelectionForeground;
	private LicenseTextField licenseTextField;

	/**
	 * Pane for inserting and managing license keys.
	 * 
	 * @param autofocus
	 *            passed on to the license text field
	 */
	public LicensePane( boolean autofocus )
	{
		// The license pane is a row of alternating labels, a key label followed by a ", "
		// separator label, with the text field after them. lastMarker counts pairs, so pair n sits
		// at component indices 2n and 2n+1.
		super( new BorderLayout() );
		// This field is never added to the pane. It only paints the field look behind the scroll
		// pane and supplies colors and insets. Its focus state follows the real license field, so
		// it paints as focused when that field has focus.
		JTextField refTextField = new JTextField(){
			private static final long serialVersionUID = 1L;

			@Override
			public boolean hasFocus()
			{
				// This is null while the constructor is still running, before the license field is
				// created.
				if( licenseTextField == null )
				{
					return super.hasFocus();
				}
				return licenseTextField.hasFocus();
			}

		};
		setName( NAME_LICENSEPANE );
		
		scrollPane = new JScrollPane(){
			private static final long serialVersionUID = 1L;

			@Override
			public Dimension getPreferredSize()
			{
				Dimension dimension = super.getPreferredSize();
				// The width is fixed at 100 so the preferred width does not grow with the number
				// of keys. Overflowing keys are scrolled instead.
				return new Dimension( 100, dimension.height );
			}

			@Override
			public void paint(Graphics g)
			{
				// Painting the reference field first gives the text field background behind the
				// transparent scroll pane, viewport and panels.
				refTextField.setBounds(getBounds());
				refTextField.paint(g);
				super.paint(g);
			}

		};

		selectionBackground = refTextField.getSelectionColor();
		selectionForeground = refTextField.getSelectedTextColor();
		nonSelectionForeground = refTextField.getForeground();

		JPanel innerpane = new JPanel( new BorderLayout() );
		licpane = new JPanel( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
		scrollPane.setOpaque(false);
		innerpane.setOpaque(false);
		licpane.setOpaque( false );
		scrollPane.getViewport().setOpaque(false);
		Insets margin = refTextField.getMargin();
		Border refborder = refTextField.getBorder();
		if( refborder != null )
		{
			// Using the border insets as the label margin lines the labels up with text in a plain
			// field.
			margin = refborder.getBorderInsets( refTextField );
		}
		licpane.setBorder( new EmptyBorder( margin ) );

		innerpane.add( licpane, BorderLayout.WEST );
		licenseTextField = new LicenseTextField( this, autofocus );
		licenseTextField.setName( NAME_TEXTFIELD );
		licenseTextField.addFocusListener( new FocusAdapter(){

			@Override
			public void focusLost( FocusEvent e )
			{
				super.focusLost( e );
				int componentCount = licpane.getComponentCount();
				if( componentCount >= 2 && isEnabled() )
				{
					// componentCount - 2 is the last key label, just before the trailing
					// separator.
					LicenseLabel label = (LicenseLabel)licpane.getComponent( componentCount - 2 );
					scrollToBounds( label.getBounds(), false );
				}
				scrollPane.repaint();
			}

			@Override
			public void focusGained( FocusEvent e )
			{
				super.focusGained( e );
				scrollPane.repaint();
			}

		} );
		innerpane.add( licenseTextField, BorderLayout.CENTER );

		// The scrollbars are never shown, but their models still drive scrolling in scrollToEnd
		// and scrollToBounds.
		scrollPane.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );
		scrollPane.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER );
		scrollPane.setViewportView( innerpane );
		EmptyBorder emptyBorder = new EmptyBorder( 0, 0, 0, 0 );
		licenseTextField.setBorder( emptyBorder );
		scrollPane.setBorder( emptyBorder );
		scrollPane.setViewportBorder( emptyBorder );
		scrollPane.setName( "scrollPane" );

		URL location = getClass().getResource( "../../icons/openFile.gif" );
		ImageIcon icon = location != null ? new ImageIcon( location ) : null;
		JButton importButton = LaF.BUTTONFACTORY.createPlainButton( icon );
		importButton.setName( "importButton" );
		importButton.setMargin( new Insets( 0, 0, 0, 0 ) );
		importButton.addActionListener( new AbstractAction(){
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed( ActionEvent e )
			{
				importLicense();
			}
		} );

		add( scrollPane, BorderLayout.CENTER );
		add( importButton, BorderLayout.EAST );
	}

	/**
	 * @return the selectionBackground
	 */
	public Color getSelectionBackground()
	{
		return selectionBackground;
	}

	/**
	 * @return the selectionForeground
	 */
	public Color getSelectionForeground()
	{
		return selectionForeground;
	}

	/**
	 * @return the NonSelectionForeground
	 */
	public Color getNonSelectionForeground()
	{
		return nonSelectionForeground;
	}

	/**
	 * Add a list of new license keys, separated by commas, to the license key list
	 * 
	 * @param lictext
	 *            the license key string (or list)
	 * @param silent
	 *            add the keys without asking or reporting duplicates
	 * @return The LicenseLabel for the last new key added from the list
	 */
	public LicenseLabel addNewLicense( String lictext, boolean silent )
	{
		LicenseLabel licenseLabel = null;
		if( lictext.trim().length() > 0 )
		{
			// The pattern is six upper-case letters or digits, a dash, then at least 25 of
			// upper-case letters, digits, dashes, whitespace or commas. Matches are joined with ",
			// ". If nothing matches, the whole input is used as is.
			Pattern compile = Pattern.compile( "[A-Z0-9]{6}-[A-Z0-9-\\s,]{25,}" );
			Matcher matcher = compile.matcher( lictext );
			String lics = "";
			for( int startindex = 0; matcher.find( startindex ); startindex = matcher.end() )
			{
				if( lics.length() > 0 )
				{
					lics += ", ";
				}
				lics += lictext.substring( matcher.start(), matcher.end() );
			}
			if( lics.length() == 0 )
			{
				lics = lictext;
			}

			String[] keys = lics.trim().split( "," );
			int dupeCnt = 0;
			boolean askedOverwriteIPs = false;
			boolean doOverwriteDupeIPs = false;
			for( String lickey : keys )
			{
				if( lickey != null )
				{
					// Spaces, commas and line breaks are stripped, so a key wrapped over several
					// lines becomes one token.
					lickey = lickey.replaceAll( "[ ,\r\n]", "" ).trim();
					if( lickey.length() > 0 )
					{

						// This is re-read for every key, so a key repeated inside the same input
						// also counts as a duplicate. In silent mode both the duplicate and the
						// prefix checks are skipped.
						String[] licenseKeyArray = getLicenseKeyArray();
						if( silent || licenseKeyIsUnique( lickey, licenseKeyArray ) )
						{
							boolean ipunique = ipaddressIsUnique( lickey );

							//check if we have the same IP already
							if( silent )
							{
								ipunique = true;
							}
							else
							//not silently
							if( !ipunique )
							{
								//ask once if we want to overwrite or cancel for all next
								//once asked, use the same decision for all keys
								if( !askedOverwriteIPs )
								{
									// The overwrite question is asked at most once per call. Its
									// answer applies to every later key in the same input.
									askedOverwriteIPs = true;
									doOverwriteDupeIPs = JOptionPane.showConfirmDialog( this, Renderer.MSG_RENDERER.getMsg( "license.duplicateIpMsg" ), Renderer.MSG_RENDERER.getMsg( "license.duplicateIpTitle" ), JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION;
								}
								if( doOverwriteDupeIPs )
								{
									//remove all license panes with the same IP address
									for( Component comp : licpane.getComponents() )
									{
										if( comp instanceof LicenseLabel )
										{
											LicenseLabel liclabel = (LicenseLabel)comp;
											if( liclabel.isLicenseValid() )
											{
												String existinglictext = liclabel.getLictext();
												// ipunique is only false when lickey has at least 9
												// characters, so this substring cannot fail.
												if( existinglictext != null && existinglictext.length() >= 9 && existinglictext.substring( 0, 9 ).equals( lickey.substring( 0, 9 ) ) )
												{
													licenseLabelMarked( liclabel );
													removeLicenseAtSelectedIndex( false );
												}
											}
										}
									}
									ipunique = true;
								}
							}
							if( ipunique )
							{
								licenseLabel = new LicenseLabel( this, lickey, true );
								licpane.add( licenseLabel );
								// Every key label is followed by its separator label, which keeps
								// the pair layout.
								licpane.add( new LicenseLabel( this, ", ", false ) );
								licpane.revalidate();
								licpane.repaint();
								revalidate();
								repaint();
								lastMarker++;
							}
						}
						else
						{
							dupeCnt++;
						}
					}
				}
			}
			if( dupeCnt > 0 )
			{
				JOptionPane.showMessageDialog( this, Renderer.MSG_RENDERER.getMsg( "license.duplicateKeyMsg", dupeCnt ), Renderer.MSG_RENDERER.getMsg( "license.duplicateKeyTitle" ), JOptionPane.ERROR_MESSAGE );
			}
		}
		return licenseLabel;
	}

	/**
	 * Check if a key is unique and does not exist in the key array
	 * 
	 * @param key
	 *            the key to measure
	 * @param listOfKeys
	 *            the array to search, does not contain a null element, can have an empty length
	 * @return true if the key is not existing in the key array, false if it does
	 */
	private boolean licenseKeyIsUnique( String key, String[] listOfKeys )
	{
		// Comparison is exact and case-sensitive.
		for( String keyfromlist : listOfKeys )
		{
			if( keyfromlist.equals( key ) )
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Check if the IP address of a license key can be added to the list
	 * 
	 * @param lickey
	 *            licence key, whose first 9 characters are compared with those of the valid keys
	 * @return true if no valid key in the list starts with the same 9 characters, false otherwise
	 */
	private boolean ipaddressIsUnique( String lickey )
	{
		// Keys shorter than 9 characters always count as unique. Only labels currently marked
		// valid are compared.
		if( lickey.length() >= 9 )
		{
			for( Component comp : licpane.getComponents() )
			{
				if( comp instanceof LicenseLabel )
				{
					LicenseLabel liclabel = (LicenseLabel)comp;
					if( liclabel.isLicenseValid() )
					{
						String existinglictext = liclabel.getLictext();
						if( existinglictext != null && existinglictext.length() >= 9 && existinglictext.substring( 0, 9 ).equals( lickey.substring( 0, 9 ) ) )
						{
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	protected void fireChangeEvent()
	{
		// The values false and true always differ, so a property change event is sent on every
		// call.
		firePropertyChange( "LicenseEvent", false, true );
	}

	/**
	 * Fire a license change event
	 */
	public void fireLicenseChanged()
	{
		firePropertyChange( PROP_LICENSE_CHANGED, false, true );
	}

	/**
	 * Remove the last license key label from the stack, including the label before that according to
	 * its position in the document
	 * 
	 * @return the last text of the last removed label, either the license key or an empty string
	 */
	public String removeLastLicense()
	{
		int componentCount = licpane.getComponentCount();
		String result = "";
		if( componentCount >= 2 && isEnabled() )
		{
			// The separator is removed before the key label, so the key label's index is still
			// correct when it is removed.
			licpane.remove( componentCount - 1 );
			result = ((LicenseLabel)licpane.getComponent( componentCount - 2 )).getLictext();
			licpane.remove( componentCount - 2 );
			licpane.revalidate();
			licpane.repaint();
			revalidate();
			repaint();
			lastMarker--;
		}
		return result;
	}

	/**
	 * Remove the currently selected license key and the comma after that according to its position
	 * in the document
	 * 
	 * @param fireChange
	 *            true to fire the change of the license keys, false if not
	 * @return the last text of the removed label, either the license key or an empty string
	 */
	public String removeLicenseAtSelectedIndex( boolean fireChange )
	{
		String result = "";
		if( licpane.getComponentCount() >= lastMarker && isEnabled() )
		{
			// The marker counts pairs: key label at 2n, its separator at 2n+1. The separator is
			// removed first so index still points at the key.
			int index = lastMarker * 2;
			licpane.remove( index + 1 );
			result = ((LicenseLabel)licpane.getComponent( index )).getLictext();
			licpane.remove( index );
			licpane.revalidate();
			licpane.repaint();
			revalidate();
			repaint();
			markPreviousComponent();
			if( fireChange )
			{
				fireLicenseChanged();
			}
		}
		return result;
	}

	public void markPreviousComponent()
	{
		if( lastMarker > 0 )
		{
			markComponent( lastMarker - 1 );
		}
	}

	public void markNextComponent()
	{
		if( lastMarker < licpane.getComponentCount() )
		{
			markComponent( lastMarker + 1 );
		}
	}

	public void licenseLabelMarked( LicenseLabel liclabel )
	{
		for( int i = 0; i < licpane.getComponentCount(); i++ )
		{
			Component comp = licpane.getComponent( i );
			if( comp.equals( liclabel ) )
			{
				// A separator maps to the same pair as its key. For example, component 5 gives
				// pair 2.
				lastMarker = i / 2;
				return;
			}
		}
	}

	public void textfieldMarked()
	{
		// The pair count is the position after the last key, which stands for the text field.
		lastMarker = licpane.getComponentCount() / 2;
	}

	public void markTextField()
	{
		markComponent( licpane.getComponentCount() / 2 );
	}

	public void markComponent( int index )
	{
		lastMarker = index;
		if( licpane.getComponentCount() <= 0 )
		{
			return;
		}
		int markindex = 0;

		markindex = index * 2;
		// A pair index beyond the labels moves the focus to the text field.
		if( markindex >= licpane.getComponentCount() )
		{
			licenseTextField.requestFocus();
		}
		else
		{
			Component comp = licpane.getComponent( markindex );
			if( comp instanceof LicenseLabel )
			{
				LicenseLabel liclabel = (LicenseLabel)comp;
				liclabel.requestFocus();
			}
		}
	}

	public void scrollToEnd()
	{
		JScrollBar horizontalScrollBar = scrollPane.getHorizontalScrollBar();
		horizontalScrollBar.setValue( horizontalScrollBar.getMaximum() );
	}

	public void scrollToBounds( Rectangle bounds, boolean checkRightSide )
	{
		JViewport viewport = scrollPane.getViewport();
		Rectangle visibleRect = viewport.getViewRect();
		JScrollBar horizontalScrollBar = scrollPane.getHorizontalScrollBar();
		// diffleft < 0 means the bounds start left of the visible area. diffright < 0 means they
		// end too close to the right edge. Example: view x=50, width 200, bounds x=240, width 30,
		// unit increment 1 gives diffright 9. With checkRightSide it becomes -21, so the view
		// scrolls right by 21.
		int diffleft = bounds.x - visibleRect.x;
		int diffright = visibleRect.x + visibleRect.width - bounds.x - horizontalScrollBar.getUnitIncrement();
		if( checkRightSide )
		{
			diffright -= bounds.width;
		}
		if( horizontalScrollBar.getValue() > horizontalScrollBar.getMaximum() )
		{
			horizontalScrollBar.setValue( horizontalScrollBar.getMaximum() );
		}
		if( diffleft < 0 )
		{
			horizontalScrollBar.setValue( horizontalScrollBar.getValue() + diffleft );
		}
		else if( diffright < 0 )
		{
			horizontalScrollBar.setValue( horizontalScrollBar.getValue() - diffright );
		}
		revalidate();
		repaint();
	}

	/**
	 * @return a string containing all license keys in the pane, separated by comma
	 */
	public String getLicenseKeys()
	{
		String result = "";
		for( Component comp : licpane.getComponents() )
		{
			if( comp instanceof LicenseLabel )
			{
				LicenseLabel liclabel = (LicenseLabel)comp;
				if( liclabel.getLictext() != null )
				{
					if( result.length() > 0 )
					{
						result += ",";
					}
					result += liclabel.getLictext();
				}
			}
		}
		return result;
	}

	/**
	 * @return a string array containing all license keys in the pane
	 */
	public String[] getLicenseKeyArray()
	{
		ArrayList<String> licarray = getLicenseKeyList();
		return licarray.toArray( new String[licarray.size()] );
	}

	/**
	 * @return a list containing all license keys in the pane
	 */
	public ArrayList<String> getLicenseKeyList()
	{
		ArrayList<String> licarray = new ArrayList<>();
		for( Component comp : licpane.getComponents() )
		{
			if( comp instanceof LicenseLabel )
			{
				LicenseLabel liclabel = (LicenseLabel)comp;
				if( liclabel.getLictext() != null )
				{
					licarray.add( liclabel.getLictext() );
				}
			}
		}
		return licarray;
	}

	/**
	 * Remove all license keys from the pane, starting with the first one
	 */
	public void clearLicenseKeyList()
	{
		// Each removal takes pair 0. markPreviousComponent then does nothing because the marker is
		// 0, so the loop keeps removing the first pair.
		markComponent( 0 );
		while( getLicenseKeys().length() > 0 )
		{
			removeLicenseAtSelectedIndex( false );
		}
	}

	/**
	 * Open the file chooser for the Desktop folder and let the user choose a license file.
	 * If it is readable, add the license keys contained there to the current license key list.
	 */
	private void importLicense()
	{
		JFileChooser fc = new JFileChooser();
		fc.setLocale(Locale.getDefault());
		// The UI is rebuilt after setLocale so the chooser's texts use the default locale.
		fc.updateUI();
		fc.setAcceptAllFileFilterUsed( true );
		fc.setDialogType( JFileChooser.OPEN_DIALOG );
		// Directories can be picked, but they are rejected below with the "notfile" error.
		fc.setFileSelectionMode( JFileChooser.FILES_AND_DIRECTORIES );
		File curdir = new File( System.getProperty( "user.home" ) + File.separator + "Desktop" );
		// The Desktop folder is only preselected when it exists. Otherwise the chooser's own
		// default directory is kept.
		if( curdir.exists() )
		{
			fc.setCurrentDirectory( curdir );
		}
		fc.setMultiSelectionEnabled( false );
		fc.setSelectedFile( new File( "LicenseKey.txt" ) );

		int result = fc.showOpenDialog( this );
		if( result == JFileChooser.APPROVE_OPTION )
		{
			File selected = fc.getSelectedFile();
			if( selected.exists() && selected.isFile() && selected.canRead() )
			{
				String license = readLicenseFromFile( selected );
				// The change event fires only when at least one key was actually added.
				if( addNewLicense( license, false ) != null )
				{
					fireLicenseChanged();
				}
			}
			else
			{
				String errortype = null;
				if( !selected.exists() )
				{
					errortype = "notexisting";
				}
				else if( !selected.isFile() )
				{
					errortype = "notfile";
				}
				else if( !selected.canRead() )
				{
					errortype = "notreadable";
				}
				if( errortype != null )
				{
					JOptionPane.showMessageDialog( this, Renderer.MSG_RENDERER.getMsg( "license.importerror." + errortype + ".msg" ), Renderer.MSG_RENDERER.getMsg( "license.importerror." + errortype + ".title" ), JOptionPane.ERROR_MESSAGE );
				}
			}
		}

	}

	/**
	 * Read keys from a text file and return them concatenated as one string
	 * 
	 * @param selected
	 *            the selected license key file
	 * @return the concatenated trimmed lines that are neither empty nor start with '#'
	 */
	private String readLicenseFromFile( File selected )
	{
		String result = "";
		try
		{
			BufferedReader br = new BufferedReader( new FileReader( selected ) );
			String line = null;
			while( (line = br.readLine()) != null )
			{
				line = line.trim();
				if( line.length() > 0 && !line.startsWith( "#" ) )
				{
					// Lines are joined without a separator, so a key split over lines is rejoined.
					// Lines starting with '#' are comments.
					result += line;
				}
			}
			br.close();
		}
		catch( FileNotFoundException e )
		{
			// Read errors are only printed. Whatever was read before the error is still returned.
			e.printStackTrace( System.err );
		}
		catch( IOException e )
		{
			e.printStackTrace( System.err );
		}
		return result;
	}

	/**
	 * Method override to enable all child components too
	 * @param enabled
	 *            is the pane enabled
	 */
	@Override
	public void setEnabled( boolean enabled )
	{
		super.setEnabled( enabled );
		// The children are collected recursively, so nested labels and the text field are
		// included.
		for( JComponent comp : getComponents( this ) )
		{
			comp.setEnabled( enabled );
		}
	}

	private ArrayList<JComponent> getComponents( JComponent comp )
	{
		ArrayList<JComponent> result = new ArrayList<JComponent>();
		for( Component component : comp.getComponents() )
		{
			// Every child in the hierarchy is expected to be a JComponent. Any other component
			// would make this cast fail.
			result.add( (JComponent)component );
			result.addAll( getComponents( (JComponent)component ) );
		}
		return result;
	}

	/**
	 * Mark a license key as valid or invalid. As long as the key label is in memory (inserted into
	 * the pane),
	 * the allocated license label can be found and mark as invalid if the user is not allowed to
	 * use it.
	 * 
	 * @param licensekey
	 *            the key in plain text
	 * @param valid
	 *            true to mark it valid, false, if not
	 */
	public void markLicenseValid( String licensekey, boolean valid )
	{
		for( Component component : licpane.getComponents() )
		{
			if( component instanceof LicenseLabel )
			{
				LicenseLabel liclabel = (LicenseLabel)component;
				// All labels with the same text are marked, not just the first one.
				if( liclabel.getLictext() != null && liclabel.getLictext().equals( licensekey ) )
				{
					liclabel.setLicenseValid( valid );
				}
			}
		}
	}

	/**
	 * @return the actual text field of controls
	 */
	public JTextField getLicenseTextField()
	{
		return licenseTextField;
	}
}
