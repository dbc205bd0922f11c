package com.inet.viewer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingConstants;

import com.inet.viewer.messages.Messages;

/**
 * A Dialog to display a calendar and select date.
 * The starting date will be highlighted based on the date argument.
 */
public class DatePickerDialog extends JDialog {

  // A blue bar with a little X on the right
  private JPanel topBar = new JPanel();

  private JPanel closeButton;

  // 42 day labels, even the bordering ones, where days belonging
  // to the month before or after start.
  private JLabel[] dayLabels = new JLabel[42];

  // week day shortcuts above the corresponding column
  private JLabel[] weekdayLabels = new JLabel[7];

  // buttons to switch to the previous/next month
  private JButton prevButton = new JButton( "<" );

  private JButton nextButton = new JButton( ">" );

  private JButton okButton = new JButton( Messages.getMsg( "ok" ) );

  // just prep, the texts are set in refreshDays
  private JLabel monthLabel = new JLabel();

  private JLabel yearLabel = new JLabel();

  private JComboBox monthCombo = new JComboBox();

  private JTextField yearField = new JTextField();

  private JPanel headerPanel = new JPanel();

  private JLabel todayLabel = new JLabel();

  private JLabel nowLabel = new JLabel();

  // date entities for day cells
  private Date[] dayDates = new Date[42];

  private Date today = new Date();

  /**
   * Date whose month the grid shows. It moves with navigation and is not the selection.
   */
  private Date currentDate;

  private Date monthStart;

  private Date monthEnd;

  // selection
  private Date selectedDate;

  private Date initialDate;

  /**
   * -1 means cancelled or nothing chosen, and getSelectedDate then returns null. Otherwise it
   * indexes dayDates.
   */
  private int selectedIndex = -1;
  
  // flags for different uses
  private boolean showTime;

  private boolean showCalendar;

  // colors
  private Color textColor = Color.BLACK;

  private Color outsideColor = Color.LIGHT_GRAY;

  private Color todayColor = Color.RED;

  private Color selectedColor = new Color( 0, 170, 0 );

  // constraints for the month and the year cell of the header
  private final GridBagConstraints monthConstraints = new GridBagConstraints( 0,0,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new java.awt.Insets( 0,0,0,0 ),0,0 );

  private final GridBagConstraints yearConstraints = new GridBagConstraints( 1,0,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new java.awt.Insets( 0,0,0,0 ),0,0 );

  // used for ensuring to only show times fitting in time range
  private JSpinner timeSpinner;

  // what to do on ENTER and buttons
  private AbstractAction confirmAction = new AbstractAction() {
    public void actionPerformed( ActionEvent e ) {
      if( showCalendar && selectedDate != null ) {
        dayDates = new Date[] { selectedDate };
        selectedIndex = 0;
      }
      // Enter or OK with no index falls back to cell 0, so confirming never counts as a cancel.
      if( selectedIndex == -1 )
        selectedIndex = 0;
      setVisible( false );
      dispose();
    }
  };

  /**
   * Creates a modal DatePickerDialog for a Dialog.
   * @param aOwner of the dialog
   * @param aX upper left window coordinate X
   * @param aY upper left window coordinate Y
   * @param aSelected initially selected date
   * @param showCalendar -  to add the calender panel or not
   * @param showTime - to add the time spinner or not
   */
  public DatePickerDialog( Dialog aOwner, int aX, int aY, Date aSelected, boolean showCalendar, boolean showTime ) {
    super( aOwner, true );
    this.showCalendar = showCalendar;
    this.showTime = showTime;
    // buildUi ends with setVisible(true) on a modal dialog, so this constructor returns only after
    // the dialog is hidden. The result is read with getSelectedDate afterwards.
    this.initialize( aX, aY, aSelected );
  }

  /**
   * Creates a modal DatePickerDialog for a Frame.
   * @param aOwner of the dialog
   * @param aX upper left window coordinate X
   * @param aY upper left window coordinate Y
   * @param aSelected initially selected date
   * @param showCalendar -  to add the calender panel or not
   * @param showTime - to add the time spinner or not
   */
  public DatePickerDialog( Frame aOwner, int aX, int aY, Date aSelected, boolean showCalendar, boolean showTime ) {
    super( aOwner, true );
    this.showCalendar = showCalendar;
    this.showTime = showTime;
    this.initialize( aX, aY, aSelected );
  }

  /**
   * Initialization with size, position and content
   * @param x start coordinate
   * @param y start coordinate
   * @param aSelected selected day
   */
  private void initialize( int x, int y, Date aSelected ) {

    setName( "DateWindow" );
    
    if( aSelected == null ) {    
      selectedDate = today;
    } else {      
      selectedDate = aSelected;
    }

    try {
      this.setLocation( x, y );
      buildUi();
    } catch( Exception e ) {
      Log2.printStackTrace( e );
    }
  }

  /**
   * Stuffs components into the m/y fields.
   * @param a to show in the month-cell
   * @param b to show in the year-cell
   */
  private void setCells( Component a, Component b ) {
    headerPanel.removeAll();
    headerPanel.add( a, monthConstraints );
    headerPanel.add( b, yearConstraints );
    headerPanel.validate();
    headerPanel.repaint();
  }

  /**
   * Build the UI , depending on activated or de-activated calendar and time panels.
   * @throws Exception if something went wrong.
   */
  private void buildUi() throws Exception {

    // framer + main panel
    this.getRootPane().setBorder( BorderFactory.createLineBorder( Color.BLACK ) );
    // With no layout manager, every child is placed with setBounds in pixels. The 210-wide rows
    // rely on the 212 window width.
    this.getContentPane().setLayout( null );
    this.getContentPane().setBackground( Color.WHITE );

    topBar.setBackground( Color.BLUE );
    topBar.setBounds( 0, 0, 210, 20 );

    closeButton = new JPanel() {
      public void paint( Graphics g ) {
        super.paint( g );
        g.setColor( Color.BLACK );
        g.drawLine( 1, 1, 7, 8 );
        g.drawLine( 2, 1, 8, 8 );
        g.drawLine( 8, 1, 2, 8 );
        g.drawLine( 7, 1, 1, 8 );
      }
    };
    closeButton.addMouseListener( new MouseAdapter() {
      public void mouseClicked( MouseEvent e ) {
        // Closing through the X counts as cancel.
        selectedIndex = -1;
        setVisible( false );
      }
    } );
    closeButton.setBackground( Color.LIGHT_GRAY );
    closeButton.setBounds( 194, 0, 20, 15 );

    // add cancel-panel
    topBar.setLayout( new FlowLayout( FlowLayout.RIGHT ) );
    topBar.add( closeButton );

    closeButton.setName( "DateWindow.closeButton" );
    this.getContentPane().add( topBar );

    int posY = 20;

    this.currentDate = this.selectedDate;
    
    if( showCalendar ) {

      // posY accumulates the window height: 20 for the top bar plus 185 for the calendar gives
      // 205.
      posY += 185;

      // prev/next month navi buttons
      prevButton.setBounds( 0, 20, 20, 20 );
      nextButton.setBounds( 190, 20, 20, 20 );

      prevButton.setMargin( new Insets( 0, 0, 0, 0 ) );
      prevButton.addActionListener( new ActionListener() {
        public void actionPerformed( ActionEvent e ) {
          Calendar c = Calendar.getInstance();
          c.setTime( currentDate );
          // Calendar clamps the day to the target month, so Mar 31 minus one month gives Feb 28 or
          // 29.
          c.add( Calendar.MONTH, -1 );
          currentDate = c.getTime();
          refreshDays();
        }
      } );

      nextButton.setMargin( new Insets( 0, 0, 0, 0 ) );
      nextButton.addActionListener( new ActionListener() {
        public void actionPerformed( ActionEvent e ) {
          Calendar c = Calendar.getInstance();
          c.setTime( currentDate );
          c.add( Calendar.MONTH, +1 );
          currentDate = c.getTime();
          refreshDays();
        }
      } );

      // prepare month names (not the real dates...)
      String[] monthes = new String[12];
      for( int i = 0; i < 12; i++ ) {
        Calendar c = Calendar.getInstance();
        // Only the month name is used. Day 1 exists in every month, so no month rolls over into
        // the next.
        c.set( 2000, i, 1 );
        monthes[i] = formatMonth( c.getTime() );
      }
      this.monthCombo = new JComboBox( monthes );

      this.headerPanel.setLayout( new GridBagLayout() );
      this.headerPanel.setBounds( 20, 20, 170, 20 );

      this.monthLabel.addMouseListener( new MouseAdapter() {
        public void mouseEntered( MouseEvent e ) {
          monthLabel.setFont( monthLabel.getFont().deriveFont( Font.BOLD ) );
          monthLabel.repaint();
        }

        public void mouseClicked( MouseEvent e ) {
          setCells( monthCombo, yearLabel );
          monthCombo.setPopupVisible( true );
        }

        public void mouseExited( MouseEvent e ) {
          monthLabel.setFont( monthLabel.getFont().deriveFont( Font.PLAIN ) );
          monthLabel.repaint();
        }
      } );

      todayLabel.setFont( todayLabel.getFont().deriveFont( Font.PLAIN ) );
      todayLabel.setName( "datewindow.currentDate" );
      todayLabel.addMouseListener( new MouseAdapter() {
        public void mouseEntered( MouseEvent e ) {
          todayLabel.setFont( todayLabel.getFont().deriveFont( Font.BOLD ) );
          todayLabel.repaint();
        }

        public void mouseClicked( MouseEvent e ) {
          currentDate = selectedDate = Calendar.getInstance().getTime();
          // The 42 cells are replaced by one entry, so index 0 makes getSelectedDate return the
          // current moment. The dialog closes right away.
          dayDates = new Date[] { Calendar.getInstance().getTime() };
          selectedIndex = 0;
          setVisible( false );
        }

        public void mouseExited( MouseEvent e ) {
          todayLabel.setFont( todayLabel.getFont().deriveFont( Font.PLAIN ) );
          todayLabel.repaint();
        }
      } );

      this.yearLabel.addMouseListener( new MouseAdapter() {
        public void mouseEntered( MouseEvent e ) {
          yearLabel.setFont( yearLabel.getFont().deriveFont( Font.BOLD ) );
          yearLabel.repaint();
        }

        public void mouseClicked( MouseEvent e ) {
          setCells( monthLabel, yearField );
          yearField.requestFocus();
          yearField.selectAll();
        }

        public void mouseExited( MouseEvent e ) {
          yearLabel.setFont( yearLabel.getFont().deriveFont( Font.PLAIN ) );
          yearLabel.repaint();
        }
      } );

      this.monthCombo.addActionListener( new ActionListener() {
        public void actionPerformed( ActionEvent e ) {
          Calendar c = Calendar.getInstance();
          // getYear counts from 1900. The day of month is kept but clamped to the chosen month:
          // Jan 31 set to February gives Feb 28 or 29.
          c.set( currentDate.getYear() + 1900, monthCombo.getSelectedIndex(), 1 );
          c.set( Calendar.DATE, Math.min( currentDate.getDate(), c.getActualMaximum( Calendar.DATE ) ) );
          currentDate = c.getTime();
          refreshDays();
        }
      } );

      this.yearField.addKeyListener( new KeyAdapter() {
        public void keyPressed( KeyEvent e ) {
          if( e.getKeyCode() == KeyEvent.VK_ENTER ) {
            Calendar c = Calendar.getInstance();
            try {
              // Feb 29 set to a non-leap year becomes Mar 1. Non-numeric text leaves currentDate
              // unchanged, and refreshDays rewrites the field.
              c.set( new Integer( yearField.getText() ).intValue(), currentDate.getMonth(), currentDate.getDate() );
              currentDate = c.getTime();
            } catch( NumberFormatException ignored ) {
            }
            refreshDays();
            e.consume();
          }
        }
      } );

      // fill and add month header cells    
      this.monthLabel.setHorizontalAlignment( SwingConstants.RIGHT );
      this.monthCombo.setPreferredSize( new Dimension( 85, 20 ) );
      this.monthLabel.setPreferredSize( new Dimension( 85, 20 ) );
      this.yearField.setPreferredSize( new Dimension( 85, 20 ) );
      this.yearLabel.setPreferredSize( new Dimension( 85, 20 ) );

      this.headerPanel.add( this.monthLabel, this.monthConstraints );
      this.headerPanel.add( this.yearLabel, this.yearConstraints );
     
      // add everything to the window
      this.getContentPane().add( prevButton );
      this.getContentPane().add( nextButton );
      this.getContentPane().add( headerPanel );

      // add week day header cells
      SimpleDateFormat format = new SimpleDateFormat( "EE" );

      Calendar c = Calendar.getInstance();

      int day = c.getFirstDayOfWeek(); // 1 = sunday, 2 = monday etc      
      for( int i = 0; i < 7; i++ ) {
        this.weekdayLabels[i] = new JLabel();
        // Maps column i to a DAY_OF_WEEK value in 1..7 starting at the locale's first day. With
        // Monday (2) first, i = 6 gives ((2-1+6)%7)+1 = 1, Sunday.
        c.set( Calendar.DAY_OF_WEEK, ( ( day - 1 + i ) % 7 ) + 1 );
        this.weekdayLabels[i].setText( format.format( c.getTime() ) );
        this.weekdayLabels[i].setBounds( i * 30, 40, 30, 20 );
        this.weekdayLabels[i].setHorizontalAlignment( SwingConstants.CENTER );
        this.getContentPane().add( this.weekdayLabels[i] );
      }

      // add day cells      
      for( int i = 0; i < 42; i++ ) {
        int col = i % 7;
        int row = i / 7;
        // Placeholder text; refreshDays overwrites it with the day of month.
        this.dayLabels[i] = new JLabel( String.valueOf( i ) );
        this.dayLabels[i].setName( "calDate" + String.valueOf( i ) );
        this.dayLabels[i].setBounds( col * 30, 60 + row * 20, 30, 20 );
        this.dayLabels[i].setHorizontalAlignment( SwingConstants.CENTER );
        this.dayLabels[i].setOpaque( true );
        this.dayLabels[i].setBackground( Color.WHITE );
        this.dayLabels[i].addMouseListener( new DayCellListener( i ) );
        this.getContentPane().add( this.dayLabels[i] );
      }

      // add bottom bar with "today" label
      todayLabel.setBounds( 0, 180, 210, 20 );
      todayLabel.setText( Messages.getMsg( "prompt.today" ) + " " + DateFormat.getDateInstance( DateFormat.SHORT ).format( today ) );
      todayLabel.setForeground( Color.RED );
      todayLabel.setHorizontalAlignment( SwingConstants.CENTER );
      this.getContentPane().add( todayLabel );

      // fill and show the month content
      refreshDays();      
    }

    if( showTime ) {
      
      int y = posY;
      posY += 35;

      if( showCalendar ) {
        // With the calendar, the time row sits at y 215 and the separator at 208.
        y += 10;
        JPanel seperator = new JPanel();
        seperator.setBounds( 0, y - 7, 210, 2 );
        seperator.setBackground( Color.LIGHT_GRAY );
        this.getContentPane().add( seperator );
      } else {
        y += 7;
      }

      this.nowLabel.addMouseListener( new MouseAdapter() {
        public void mouseEntered( MouseEvent e ) {
          nowLabel.setFont( nowLabel.getFont().deriveFont( Font.BOLD ) );
          nowLabel.repaint();
        }

        public void mouseClicked( MouseEvent e ) {
          currentDate = selectedDate = Calendar.getInstance().getTime();
          dayDates = new Date[] { Calendar.getInstance().getTime() };
          selectedIndex = 0;
          timeSpinner.setValue( currentDate );
          setVisible( false );
        }

        public void mouseExited( MouseEvent e ) {
          nowLabel.setFont( nowLabel.getFont().deriveFont( Font.PLAIN ) );
          nowLabel.repaint();
        }
      } );

      // time of day of the selected date, moved to 1970-01-01 to fit into the spinner range
      this.initialDate = new Date( selectedDate.getTime() );
      Calendar cal = Calendar.getInstance();
      cal.setTime( initialDate );
      cal.set( Calendar.YEAR, 1970 );
      cal.set( Calendar.MONTH, 0 );
      cal.set( Calendar.DATE, 1 );
      // Milliseconds are cleared because the maximum is 23:59:59.000, and 23:59:59.500 would be
      // out of range.
      cal.set( Calendar.MILLISECOND, 0 );
      
      Date tempDate = cal.getTime();
      Time initialTime = new Time( tempDate.getTime() );
      Time minDate = Time.valueOf( "00:00:00" );
      Time maxDate = Time.valueOf( "23:59:59" );
      SpinnerDateModel sdm = new SpinnerDateModel( initialTime, minDate, maxDate, Calendar.SECOND );
      this.timeSpinner = new JSpinner( sdm );
      // Assumes the platform time format is a SimpleDateFormat. Otherwise the cast throws, and
      // initialize reports it.
      SimpleDateFormat sdformat = (SimpleDateFormat)DateFormat.getTimeInstance( DateFormat.MEDIUM );
      JSpinner.DateEditor timeEditor = new JSpinner.DateEditor( timeSpinner, sdformat.toPattern() );
      this.timeSpinner.setEditor( timeEditor );
        
      timeSpinner.setName( "datewindow.timeSpinner" );
      this.timeSpinner.setBounds( 25, y, 110, 20 );
      this.getContentPane().add( this.timeSpinner );
      
      this.okButton.setBounds( 145, y, 40, 20 );
      this.getContentPane().add( this.okButton );

      this.okButton.setMargin( new Insets( 0, 0, 0, 0 ) );
      this.okButton.addActionListener( confirmAction );
      this.okButton.setName("datewindow.OK");
      
      if( !showCalendar ) {
        // without the calendar a "now" label is shown below the spinner
        this.nowLabel.setBounds( 0, y+20, 210, 20 );
        this.nowLabel.setText( Messages.getMsg( "prompt.now") );
        this.nowLabel.setFont(nowLabel.getFont().deriveFont( Font.PLAIN ));
        this.nowLabel.setForeground( Color.RED );
        this.nowLabel.setHorizontalAlignment( SwingConstants.CENTER );
        nowLabel.setName("datewindow.currentTime");
        this.getContentPane().add( this.nowLabel );
        posY+=20;
      }
    }

    // Window and listener setup
    this.setSize( 212, posY );
    JComponent comp = this.getRootPane();
    InputMap map = comp.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW );
    ActionMap am = comp.getActionMap();
    map.put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0, false ), "ESCAPE" );
    am.put( "ESCAPE", new AbstractAction() {
      public void actionPerformed( ActionEvent ae ) {
        selectedIndex = -1;
        setVisible( false );
        dispose();
      }
    } );

    map.put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "enter" );
    am.put( "enter", confirmAction);
    // Must come before setVisible, since a displayable dialog cannot change its decoration.
    setUndecorated( true );
    // Blocks here until the dialog is hidden, because the dialog is modal.
    setVisible( true );
  }

  private String formatMonth( Date date ) {
    return new SimpleDateFormat( "MMMM" ).format( date );
  }

  private String formatYear( Date date ) {
    return new SimpleDateFormat( "yyyy" ).format( date );
  }

  // not a real init, just update according to the current date
  void refreshDays() {

    Calendar c = Calendar.getInstance();

    c.setTime( currentDate );
    this.monthCombo.setSelectedItem( formatMonth( currentDate ) );
    this.monthLabel.setFont( monthLabel.getFont().deriveFont( Font.PLAIN ) );
    this.monthLabel.setText( formatMonth( currentDate ) + " " );
    this.yearField.setText( formatYear( currentDate ) );
    this.yearLabel.setFont( yearLabel.getFont().deriveFont( Font.PLAIN ) );
    this.yearLabel.setText( formatYear( currentDate ) );

    setCells( this.monthLabel, this.yearLabel );

    // set date to first/last day of month to get month borders      
    c.set( Calendar.DATE, 1 );
    monthStart = c.getTime();
    c.add( Calendar.MONTH, 1 );
    c.add( Calendar.DATE, -1 );
    monthEnd = c.getTime();

    // start cells according to first day propertyy 
    c.set( Calendar.DATE, 1 );
    Calendar tmp = (Calendar)c.clone();

    int days = c.get( Calendar.DAY_OF_WEEK ); // 1 - 7 => sunday - saturdsy
    int firstDay = c.getFirstDayOfWeek();

    // shift date by the remaining days
    if( days != firstDay )
      tmp.add( Calendar.DAY_OF_MONTH, ( -1 * ( ( days - firstDay + 7 ) % 7 ) ) );

    // add all 42 entries into its "superset"
    for( int i = 0; i < 42; i++ ) {
      // Cells keep the time of day of currentDate. The comparisons below ignore it.
      this.dayDates[i] = tmp.getTime();
      tmp.add( Calendar.DAY_OF_MONTH, 1 );
    }

    Calendar cal = Calendar.getInstance();

    // assign dates to labels
    for( int i = 0; i < 42; i++ ) {

      // color the cells: selected date, outside the month, today and others
      if( this.selectedDate != null && isSameDay( this.dayDates[i], this.selectedDate ) ) {
        this.dayLabels[i].setForeground( selectedColor );
        
        // if nothing shown,this is the initial selection
        if(this.selectedIndex == -1)
          this.selectedIndex = i;
      } else {

        // outside month
        if( diffDateMillis( this.dayDates[i], this.monthStart ) < 0 ) {
          this.dayLabels[i].setForeground( outsideColor );
        } else if( diffDateMillis( this.dayDates[i], this.monthEnd ) > 0 ) {
          this.dayLabels[i].setForeground( outsideColor );
        } // today, duh!
        else if( isSameDay( this.dayDates[i], this.today ) ) {
          this.dayLabels[i].setForeground( todayColor );
        } else {
          this.dayLabels[i].setForeground( textColor );
        }
      }

      cal.setTime( this.dayDates[i] );
      int day = cal.get( Calendar.DAY_OF_MONTH );
      this.dayLabels[i].setText( String.valueOf( day ) );
    }
  }

  /**
   * Works like: return Calendar.getInstance().setTime( aDate );
   * @param aDate to convert
   * @return the current calendar.
   */
  public static Calendar toCalendar( Date aDate ) {
    Calendar ret = Calendar.getInstance();
    ret.setTime( aDate );
    return ret;
  }

  /**
   * @param d1 to compare
   * @param d2 to compare
   * @return the difference by ignoring the time of day
   */
  public static long diffDateMillis( Date d1, Date d2 ) {
    return diffCalendarMillis( toCalendar( d1 ), toCalendar( d2 ) );
  }

  /**
   * @param aDate to check
   * @param aOther for comparison
   * @return true when they are the same day
   */
  public static boolean isSameDay( Date aDate, Date aOther ) {
    return 0 == diffDateMillis( aDate, aOther );
  }

  /**
   * @param c1 to compare
   * @param c2 compare
   * @return the difference in milliseconds, only year, month and day are evaluated.
   */
  public static long diffCalendarMillis( Calendar c1, Calendar c2 ) {
    // 0x07 keeps year, month and day and zeroes the time fields, so any two moments on the same
    // day give 0.
    return diffTruncatedMillis( 0x01 | 0x02 | 0x04, c1, c2 );
  }

  /**
   * calculate diff by only evaluating a selected set of fields
   * @param aFields      the OR-ed bits of the fields to evaluate: 0x01 year, 0x02 month, 0x04 day,
   *                     0x08 hour, 0x10 minute, 0x20 second, 0x40 millisecond
   * @param aFirst       the first calendar, the fields not evaluated are reset
   * @param aSecond      the second calendar, the fields not evaluated are reset
   * @return the diff for reques fields
   */
  public static long diffTruncatedMillis( int aFields, Calendar aFirst, Calendar aSecond ) {

    // The passed calendars are modified. diffDateMillis builds fresh ones, so its Date arguments
    // stay unchanged.
    if( ( aFields & 0x01 ) == 0 ) {
      aFirst.set( Calendar.YEAR, 0 );
      aSecond.set( Calendar.YEAR, 0 );
    }

    if( ( aFields & 0x02 ) == 0 ) {
      aFirst.set( Calendar.MONTH, 0 );
      aSecond.set( Calendar.MONTH, 0 );
    }

    if( ( aFields & 0x04 ) == 0 ) {
      // DATE 0 rolls both calendars to the previous month's last day. The shift is equal on both
      // sides.
      aFirst.set( Calendar.DATE, 0 );
      aSecond.set( Calendar.DATE, 0 );
    }

    if( ( aFields & 0x08 ) == 0 ) {
      aFirst.set( Calendar.HOUR_OF_DAY, 0 );
      aSecond.set( Calendar.HOUR_OF_DAY, 0 );
    }

    if( ( aFields & 0x10 ) == 0 ) {
      aFirst.set( Calendar.MINUTE, 0 );
      aSecond.set( Calendar.MINUTE, 0 );
    }

    if( ( aFields & 0x20 ) == 0 ) {
      aFirst.set( Calendar.SECOND, 0 );
      aSecond.set( Calendar.SECOND, 0 );
    }

    if( ( aFields & 0x40 ) == 0 ) {
      aFirst.set( Calendar.MILLISECOND, 0 );
      aSecond.set( Calendar.MILLISECOND, 0 );
    }
    // A difference in milliseconds. Callers use only its sign or zero, since days across a DST
    // change are not 86400000 apart.
    return aFirst.getTimeInMillis() - aSecond.getTimeInMillis();
  }

  // mouse listener of a day cell
  class DayCellListener extends MouseAdapter {

    private int index;

    public DayCellListener( int aIndex ) {
      index = aIndex;
    }

    public void mouseEntered( MouseEvent e ) {
      if( this.index != -1 )
        dayLabels[index].setBackground( new Color( 80, 120, 255 ) );
    }

    public void mouseExited( MouseEvent e ) {
      if( this.index != -1 )
        dayLabels[index].setBackground( Color.WHITE );
    }

    public void mouseClicked( MouseEvent e ) {
      if( this.index != -1 ) {
        // The cell index into dayDates of the month shown when the cell was clicked.
        selectedIndex = index;
        setVisible( false );
        dispose();
      }
    }
  }

  /**
   * @return the selected data for the table or null if
   * escape, close or something resulted in to close the dialog
   * with nothing selected.
   */
  public Date getSelectedDate() {
    if( selectedIndex == -1 )
      return null;

    if( showTime ) {

      Calendar cal = Calendar.getInstance();
      // Without the calendar, cal keeps the current date, so only the time comes from the spinner.
      if( showCalendar )
        cal.setTime( this.dayDates[selectedIndex] );
      
      Calendar time = Calendar.getInstance();
      time.setTime( (Date)this.timeSpinner.getValue() );
      cal.set( Calendar.HOUR_OF_DAY, time.get( Calendar.HOUR_OF_DAY ) );
      cal.set( Calendar.MINUTE, time.get( Calendar.MINUTE ) );
      cal.set( Calendar.SECOND, time.get( Calendar.SECOND ) );
      
      // Milliseconds are kept from the base date. A Timestamp is returned as the Date.
      return new Timestamp( cal.getTime().getTime() );

    } else {
      // This date still carries the time of day of currentDate.
      return this.dayDates[selectedIndex];
    }
  }
}
