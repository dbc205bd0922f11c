package com.inet.report;

import com.inet.lib.collections.StringList;
import com.inet.lib.layout2.ColorUtils;
import com.inet.report.beans.ErrorJavaBean;
import com.inet.report.beans.FieldValueConsumer;
import com.inet.report.beans.FieldValueSource;
import com.inet.report.error.ErrorCode;
import com.inet.report.export.ElementHandler;
import com.inet.report.export.ReportTag;
import com.inet.report.export.XmlElementException;
import com.inet.report.formula.ValueComparator;
import com.inet.report.formula.node.UserDefinedFunction;
import com.inet.report.biff.ImageUtils;
import com.inet.report.font2.TextWidths;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.image.ImageObserver;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.Beans;
import java.beans.Customizer;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.swing.JComponent;

import org.xml.sax.Attributes;

/**
 *  An element that displays a java bean.
 */
public class JavaBeanElement extends BaseFontElement implements ValueHolder, CellLineFormat
{
    /**
     * Name of the property change, with value {@value}, that is fired on a customizer to apply its properties.
     */
    public final static String APPLY_PROPERTIES = "applyProperties";

    private static String formulaPrefix = "jbf_";

    /**
     * A static list of object classes, that are allowed to pass to java beans
     */
    private static Class<?>[] supportedTypes = new Class<?>[]{String.class, Boolean.class, Byte.class, Character.class,
                                                              Short.class, Integer.class, Long.class, Float.class,
                                                              Double.class, BigInteger.class, BigDecimal.class,
                                                              URL.class, Color.class, boolean.class, byte.class,
                                                              char.class, short.class, int.class, long.class,
                                                              float.class, double.class, Date.class,
                                                              java.sql.Date.class, Time.class, Timestamp.class,
                                                              byte[].class};

    /**
     * dateFormat is the DateFormat we need to parse and write Date-Objects
     */
    private static DateFormat dateFormat = DateFormat.getDateTimeInstance( DateFormat.FULL, DateFormat.FULL,
                                                                           Locale.US );

    /**
     * The instance of the JavaBean we show in report.
     */
    private transient Component beanComponent;

    /**
     * A second instance of the JavaBean that holds the default property values.
     */
    private transient Component defaultComponent;

    /**
     * The customizer, if one for this bean present
     */
    private transient Customizer customizer;

    /**
     * The name of the bean we select for this element.
     */
    private String beanClassName;

    /**
     * All properties of the bean
     */
    private final HashMap<String, BeanPropertyBinding> beanProperties = new HashMap<String, BeanPropertyBinding>();

    /**
     * Whether the bean is painted into an image first
     */
    private boolean paintToImage = false;

    /** the scale of the image */
    private double scale = 1;

    /** the expression to get the image scale */
    private PropertyFormula scaleFormula;


    static
    {
        defaultProperties.put( 1304, new Double( 1 ) );
    }

    private static StringList warnings = new StringList();

    /**
     * Creates a new instance of JavaBeanElement
     */
    JavaBeanElement(ReportEngine2<?> engine, ReportContainer owner)
    {
        super( 68, engine, owner );
    }

    /**
     * Sets the name of the bean used to show this element
     * @param beanName name of the java bean (including package names)
     */
    public void setBeanClassName(String beanName) throws ReportException2
    {
        this.beanClassName = beanName;
        init();
    }

    /**
     * returns the name of the bean used to show this element
     * @return name of java bean (incl. packg.)
     */
    public String getBeanClassName()
    {
        return beanClassName;
    }

    /**
     * returns a customizer instance for this element. If no customizer can be
     * found null will be returned
     * @return customizer for this element or null if no customizer available
     */
    public Customizer createCustomizer()
    {
        if( customizer == null && beanComponent != null )
        {
            try
            {
                BeanInfo info = Introspector.getBeanInfo( beanComponent.getClass() );
                BeanDescriptor desc = info.getBeanDescriptor();

                if( ( desc != null ) && ( desc.getCustomizerClass() != null ) )
                {
                    customizer = (Customizer)desc.getCustomizerClass().newInstance();

                }
            }
            catch( Exception e )
            {
                ReportHelper.error( "can't create customizer" );
            }
        }
        return customizer;
    }


    /**
     * Returns the property descriptors of the java bean
     * @return An Array of PropertyDescriptors
     */
    PropertyDescriptor[] getPropertyDescriptors2() throws ReportException2
    {
        PropertyDescriptor[] descriptors;
        try
        {
            if( beanComponent != null )
            {
                BeanInfo info = Introspector.getBeanInfo( beanComponent.getClass() );
                descriptors = info.getPropertyDescriptors();
                if( descriptors == null )
                {
                    descriptors = new PropertyDescriptor[0];
                }
            }
            else
                descriptors = new PropertyDescriptor[0];
        }
        catch( IntrospectionException e )
        {
            throw ReportExceptions.wrap( e );
        }
        return descriptors;
    }

    /**
     * Returns the property descriptors of the java bean filtering out properties we should not modify.
     * @return An Array of PropertyDescriptors
     */
    public PropertyDescriptor[] getEditableProperties() throws ReportException2
    {
        PropertyDescriptor[] properties = getPropertyDescriptors2();
        return filterProperties( properties );
    }

    private PropertyDescriptor[] filterProperties( PropertyDescriptor[] properties )
    {
        int outProperties = 0;

        boolean[] keep = new boolean[properties.length];

        for( int i = 0; i < properties.length; i++ )
        {
            keep[i] = true;
            PropertyDescriptor current = properties[i];

            if( current == null )
            {
                outProperties++;
                keep[i] = false;
            }
            else
            {
                String name = current.getName();

                if( ( "x".equals( name ) ) || ( "y".equals( name ) ) || ( "width".equals( name ) ) ||
                        ( "height".equals( name ) ) || ( "visible".equals( name ) ) || ( "toolTipText".equals( name ) ) ||
                        ( "doubleBuffered".equals( name ) ) || ( !isSupportedProperty( current ) ) )
                {
                    outProperties++;
                    keep[i] = false;
                }
            }
        }

        PropertyDescriptor[] filteredProperties = new PropertyDescriptor[properties.length - outProperties];
        int index = 0;

        for( int i = 0; i < properties.length; i++ )
        {
            if( keep[i] )
                filteredProperties[index++] = properties[i];
        }

        return filteredProperties;
    }

    private boolean isSupportedProperty( PropertyDescriptor desc )
    {
        Class clazz = desc.getPropertyType();
        if( clazz == null )
            return false;
        int size = supportedTypes.length;
        for( int a = 0; a < size; a++ )
        {
            if( supportedTypes[a].equals( clazz ) )
            {
                return !( ( desc.getReadMethod() == null ) || ( desc.getWriteMethod() == null ) );
            }
        }
        Class editorClass = desc.getPropertyEditorClass();
        return editorClass != null && PropertyEditor.class.isAssignableFrom( editorClass );
    }

    /**
     * Gets a specific property-descriptor
     * @param propName name of the property we want a descriptor for
     * @return descriptor of the property
     * @throws ReportException2 if no property with this name was found
     */
    PropertyDescriptor findPropertyDescriptor(String propName) throws ReportException2
    {
        // find the given propertyName
        PropertyDescriptor propDescriptor[] = getPropertyDescriptors2();
        int max = propDescriptor.length;
        for( int a = 0; a < max; a++ )
        {
            PropertyDescriptor p = propDescriptor[a];
            if( p.getName().equals( propName ) )
            {
                return p;
            }
        }
        throw ReportExceptions.create( ErrorCode.UnknownBeanProperty, propName, beanClassName );
    }

    /**
     * This method sets a formula for a property of the java bean
     * @param property The property identifier
     * @param formula The property formula object
     * @throws ReportException2
     */
    public void setFormula(String property, PropertyFormula formula) throws ReportException2
    {
        if( beanClassName == ErrorJavaBean.CLASS_NAME )
        {
            Properties formulas = (Properties)getPropertyValue( "formulas" );
            if( formulas == null )
            {
                formulas = new Properties();
            }
            formulas.put( property, formula );
            setProperty( "formulas", formulas );
        }
        else
        {
            // find the given propertyName
            BeanPropertyBinding binding = beanProperties.get( property );
            if( binding == null )
            {
                binding = createPropertyBinding( property, false );
            }
            // clear old formula binding if exist
            PropertyFormula.clearField( binding.formula );
            // setup new formulaBinding
            binding.formula = attachFormula( formula, 1302, "javaBeanFormula" );
        }
    }

    /**
     * Sets a value for a given JavaBean-property
     * @param property The property name
     * @param value The valu as object
     * @throws ReportException2
     */
    public void setProperty(String property, Object value) throws ReportException2
    {
        if( value == null )
            return;
        if( beanClassName == ErrorJavaBean.CLASS_NAME && property != "properties" )
        {
            Properties props = (Properties)getPropertyValue( "properties" );
            if( props == null )
            {
                props = new Properties();
            }
            props.put( property, value );
            property = "properties";
            value = props;
        }
        if( property.endsWith( ".string" ) )
        {
            setStringProperty( property.substring( 0, property.indexOf( ".string" ) ), value );
        }
        else
        {
            BeanPropertyBinding binding = beanProperties.get( property );
            if( binding == null )
            {
                binding = createPropertyBinding( property, false );
            }
            Class<?> clazz = value.getClass();
            if( binding.clazz == null )
            {
                throw ReportExceptions.create( ErrorCode.BeanCannotAssign, property, beanClassName );
            }
            if( binding.clazz.equals( clazz ) )
            {
                binding.setValue( value );
            }
            else
            {
                if( clazz.equals( String.class ) )
                {
                    // set binding with string
                    binding.setStringValue( (String)value );
                }
                else
                {
                    binding.setValue( value );
                }
            }
        }
    }

    /**
     * Sets a value for a given JavaBean-property from its string representation
     * @param property The property name
     * @param value The value as string
     * @throws ReportException2
     */
    private void setStringProperty(String property, Object value) throws ReportException2
    {
        // find binding
        BeanPropertyBinding binding = beanProperties.get( property );
        if( binding == null )
        {
            binding = createPropertyBinding( property, false );
        }
        // set binding with string
        binding.setStringValue( (String)value );
    }

    /**
     * Parses a given text to get a value for a given property
     * @param text The text, we will parse to get a value
     * @param clazz If this is a wrapper or primitive, this element have a new instance, who filled with the value of the text
     * @param property The propertyeditor, who parse the value of the text
     * @return A new instance of the type clazz, filled with the parsed representation of text
     * @throws ReportException2
     */
    static Object parseValue(String text, Class<?> clazz, PropertyEditor property) throws ReportException2
    {
        if( property != null )
        {
            try
            {
                property.setAsText( text );
                return property.getValue();
            }
            catch( Throwable th )
            {
                ReportHelper.error( th );
            }
        }
        String n = clazz.getName();
        Object ret;
        try
        {
            if( clazz.equals( Boolean.class ) || n.equals( "boolean" ) )
                ret = Boolean.valueOf( text );
            else if( clazz.equals( Byte.class ) || n.equals( "byte" ) )
                ret = Byte.valueOf( text );
            else if( clazz.equals( Character.class ) || n.equals( "char" ) )
                ret = new Character( text.length() > 0 ? text.charAt( 0 ) : '\u0000' );
            else if( clazz.equals( Short.class ) || n.equals( "short" ) )
                ret = Short.valueOf( text );
            else if( clazz.equals( Integer.class ) || n.equals( "int" ) )
                ret = Integer.valueOf( text );
            else if( clazz.equals( Long.class ) || n.equals( "long" ) )
                ret = Long.valueOf( text );
            else if( clazz.equals( Float.class ) || n.equals( "float" ) )
                ret = Float.valueOf( text );
            else if( clazz.equals( Double.class ) || n.equals( "double" ) )
                ret = Double.valueOf( text );
            else if( clazz.equals( String.class ) )
                ret = text;
            else if( clazz.equals( BigInteger.class ) )
                ret = new BigInteger( text );
            else if( clazz.equals( BigDecimal.class ) )
                ret = new BigDecimal( text );
            else if( clazz.equals( java.net.URL.class ) )
                ret = new java.net.URL( text );
            else if( clazz.equals( Color.class ) )
            {
                int color = Integer.valueOf( text );
                ret = new Color( color, true );
            }
            else if( clazz.equals( Date.class ) )
                ret = dateFormat.parse( text );
            else if( clazz.equals( java.sql.Date.class ) )
            {
                Date date = dateFormat.parse( text );
                ret = new java.sql.Date( date.getTime() );
            }
            else if( clazz.equals( Properties.class ) )
            {
                ret = new Properties();
            }
            else
                throw new Exception( "Cannot convert from string" );
        }
        catch( Exception e )
        {
            throw ReportExceptions.create( ErrorCode.BeanCannotConvert, text, clazz.getName() );
        }
        return ret;
    }

    /**
     *  Gets the formula object the property of the given name is assigned to
     */
    public PropertyFormula getFormula(String property) throws ReportException2
    {
        // find the given propertyName
        BeanPropertyBinding binding = beanProperties.get( property );
        if( binding == null )
        {
            return null;
        }
        return FormulaProperties.withValueAndIndex( binding.formula, binding.value, UserDefinedFunction.typeCodeOf(binding.clazz) );
    }

    /**
     * Returns the value of the property with the given name
     */
    public Object getPropertyValue(String property) throws ReportException2
    {
        BeanPropertyBinding binding = beanProperties.get( property );
        if( binding == null )
        {
            // find the given propertyName
            PropertyDescriptor propDesc = findPropertyDescriptor( property );
            try
            {
                Method m = propDesc.getReadMethod();
                return m.invoke( defaultComponent, (Object[])null );
            }
            catch( Exception e )
            {
                ReportHelper.error( e );
                return null;
            }
        }
        return binding.getValue();
    }


    /**
     * Updates the JavaBean with the settings from this element
     */
    private void updateBean(double scale) throws ReportException2
    {
        init();
        // set the size or dimension of this element
        beanComponent.setSize( (int) (getWidth() / 15 / scale), (int) (getHeight() / 15 / scale) );
        // set the font
        Font elementFont = null;
        if( Beans.isDesignTime() )
            elementFont = resetFontMetrics( owner ).getFont();
        else
        {
            elementFont = getFontMetrics( owner ).getFont();
        }
        // set font attributes underline and strikethrough

        boolean underline = isUnderlineEffective( owner );
        boolean strikethrough = isStrikeoutEffective( owner );
        Font actualFont = elementFont;
        if( underline || strikethrough )
        {
            Map tmp = elementFont.getAttributes();
            if( underline )
                tmp.put( TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON );
            if( strikethrough )
                tmp.put( TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON );
            actualFont = new Font( tmp );
        }

        if( ! "net.sourceforge.jeuclid.swing.JMathComponent".equals( beanClassName ) )
            beanComponent.setFont( actualFont );

        // set the color of the font
        int color = getEffectiveFontColor( owner );
        if( color != -1 )
            beanComponent.setForeground( ColorUtils.fromPacked( color ) );
        else
            beanComponent.setForeground( new Color( -1 ) );
        // set the background-color
        color = TextWidths.getTopPadding(this);
        if( color != -1 )
            beanComponent.setBackground( ColorUtils.fromPacked( color ) );
        else
            beanComponent.setBackground( new Color( -1 ) );
        // set the locale
        beanComponent.setLocale( owner.locale );

        // set all bound properties on the bean
        Iterator<JavaBeanElement.BeanPropertyBinding> iterator = beanProperties.values().iterator();
        Object[] param = new Object[1];
        while( iterator.hasNext() )
        {
            BeanPropertyBinding binding = iterator.next();
            try
            {
                if( binding.formula != null && !Beans.isDesignTime())
                {
                    Object value = FormulaValueHelper.getFormObject( binding.formula, binding.getValue(), null );
                    if( value == null )
                        param[0] = null;
                    else
                        param[0] = convertValue( binding.clazz, value );
                    if( param[0] instanceof String && binding.clazz != String.class )
                    {
                        // convert from string
                        PropertyEditor propEdit = binding.editor;
                        if( propEdit != null )
                        {
                            propEdit.setAsText( (String)param[0] );
                            param[0] = propEdit.getValue();
                        }
                    }
                }
                else
                {
                    param[0] = binding.getValue();
                }
                binding.writeMethod.invoke( beanComponent, param);
            }
            catch( InvocationTargetException e )
            {
                if( ReportHelper.isWarning() )
                {
                    // Check if the exception was already logged to avoid spamming the log
                    String key = beanClassName + binding.name + e.getTargetException().getMessage();
                    if (!warnings.contains( key ))
                    {
                        warnings.addElement( key );

                        StringBuilder sb = new StringBuilder();
                        sb.append('(');
                        for (int i = 0; i < param.length; i++)
                        {
                            if (i != 0)
                                sb.append(',');
                            sb.append(param[i]);
                        }
                        sb.append(')');
                        String params = sb.toString();
                        sb.setLength(0);
                        sb.append("Exception occurred setting java bean property ").append(beanClassName).append('.').append(binding.name).append(params).append(':').append(' ')
                                .append(e.getTargetException());
                        ReportHelper.warn(sb.toString());
                        ReportHelper.warn(e.getTargetException());
                        ReportHelper.warn("Please note that this exception will not be written to the log for this bean property if occurring again.");
                    }
                }
            }
            catch( Throwable th )
            {
                if( ReportHelper.isError() )
                {
                    ReportHelper.error( "Error on setting:" + binding.name );
                    ReportHelper.error( th );
                }
            }
        }
    }

    private Object convertValue( Class<?> propertyClass, Object val ) throws Throwable
    {
        // convert the formula value to the property type
        if( propertyClass.equals( Color.class ) )
        {
            val = ColorUtils.fromPacked( ((Number)val).intValue() );
        }
        else if( propertyClass.equals( byte.class ) || propertyClass.equals( Byte.class ) )
        {
            Number numVal = (Number)val;
            val = new Byte( numVal.byteValue() );
        }
        else if( propertyClass.equals( short.class ) || propertyClass.equals( Short.class ) )
        {
            Number numVal = (Number)val;
            val = new Short( numVal.shortValue() );
        }
        else if( propertyClass.equals( int.class ) || propertyClass.equals( Integer.class ) )
        {
            Number numVal = (Number)val;
            val = new Integer( numVal.intValue() );
        }
        else if( propertyClass.equals( long.class ) || propertyClass.equals( Long.class ) )
        {
            Number numVal = (Number)val;
            val = new Long( numVal.longValue() );
        }
        else if( propertyClass.equals( float.class ) || propertyClass.equals( Float.class ) )
        {
            Number numVal = (Number)val;
            val = new Float( numVal.floatValue() );
        }
        else if( propertyClass.equals( double.class ) || propertyClass.equals( Double.class ) )
        {
            Number numVal = (Number)val;
            val = new Double( numVal.doubleValue() );
        }
        else if( propertyClass.equals( BigInteger.class ) )
        {
            Number numVal = (Number)val;
            val = new BigInteger( "" + numVal.longValue() );
        }
        else if( propertyClass.equals( BigDecimal.class ) )
        {
            Number numVal = (Number)val;
            val = new BigDecimal( numVal.doubleValue() );
        }
        else if( propertyClass.equals( char.class ) || propertyClass.equals( Character.class ) )
        {
            String str = (String)val;
            char c = ' ';
            if( str.length() > 0 )
                c = str.charAt( 0 );
            val = new Character( c );
        }
        else if( propertyClass.equals( java.net.URL.class ) )
        {
            val = new java.net.URL( (String)val );
        }
        return val;
    }

    private void fillBackground(Graphics2D graphics) {
        int color = TextWidths.getTopPadding(this);
        if (color != -1) {
            Color c = ColorUtils.fromPacked(color);
            Color back = graphics.getColor();
            boolean changeBack = !c.equals(back);
            if (changeBack) {
                graphics.setColor(c);
            }
            graphics.fillRect(0, 0, beanComponent.getWidth(), beanComponent.getHeight());
            if (changeBack) {
                graphics.setColor(back);
            }
        }
    }

    class NullImageObserver implements ImageObserver
    {

        @Override
        public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height)
        {
            return true;
        }

    }

    /**
     * Performs the drawing of the JavaBean
     * @param g The graphic target
     */
    private void drawToImage( BaseGraphics g, double scale )
    {
        Image image = ImageUtils.createTransparentImage( getWidth() / 15, getHeight() / 15 );

        Graphics2D ig = (Graphics2D)image.getGraphics();

        ig.scale( scale, scale );
        ig.setColor( Color.BLACK );

        fillBackground( ig );

        // paint component
        paintComponent( ig );

        ig.dispose();
        //document devices need absolute coordinates; non document devices need clip

        Rectangle bounds = beanComponent.getBounds();

        if( g.isNative() )
        {
            g.setBaseClip( bounds );
            g.drawImage( image, 0, 0, new NullImageObserver() );
        }
        else
        {

            bounds.x = ( getX() + owner.getXPosition() + owner.getOffsetX() ) / 15;
            bounds.y = ( getY() + owner.getYPosition() + owner.getOffsetY() ) / 15;
            g.setBaseClip( bounds );
            g.drawImage( image, bounds.x, bounds.y, new NullImageObserver() );
        }
    }

    /**
     * Creates a field provider with all fields and formulars.
     *
     * @return a field provider with all fields and formulars.
     */
    private FieldValueSource createFieldProvider()
    {
        return new FieldValueSource()
        {

            private Map<String, ReportField> map;

            @Override
            public Object getFieldValue( String name )
            {
                return owner.getDataCursor().getNamedValue( name );
            }

            @Override
            public Map<String, ReportField> getFieldMap()
            {
                if( map == null )
                {
                    map = new HashMap<String, ReportField>();
                    for( int index = 0; index < owner.getReportOptions().getDatabaseFieldCount(); index++ )
                    {
                        try
                        {
                            DbField field = owner.getReportOptions().getDatabaseField( index );
                            map.put( field.getName(), field );
                        }
                        catch( ReportException2 e )
                        {
                            // ignore
                        }
                    }
                    for( int index = 0; index < owner.getReportOptions().getFormulaFieldCount(); index++ )
                    {
                        try
                        {
                            PropertyFormula field = owner.getReportOptions().getFormulaField( index );
                            map.put( field.getName(), field );
                        }
                        catch( ReportException2 e )
                        {
                            // ignore
                        }
                    }
                }
                return map;
            }

        };
    }

    private void paintComponent( Graphics2D g )
    {
        if( beanComponent instanceof JComponent )
        {
            ((JComponent)beanComponent).setDoubleBuffered( false );
        }
        boolean removeNotify = false;
        if( !beanComponent.isDisplayable() )
        {
            try
            {
                // some task like swing needs this to initialized all of the components
                beanComponent.addNotify();
                removeNotify = true;
            }
            catch( NullPointerException e )
            {
                // some component does not supports this operation without a parent
            }
        }
        beanComponent.paint( g );
        if( removeNotify )
        {
            beanComponent.removeNotify();
        }
    }


    /**
     * Performs the drawing of the JavaBean
     * @param g The graphic target
     */
    void draw(Graphics2D g)
    {
        double scale = getScaleFactor();

        try
        {
            updateBean(scale);
        }
        catch( ReportException2 e )
        {
            // ignore errors
            ReportHelper.warn("JavaBean error while setting bean values: " + e.getMessage());
        }
        boolean paintToDrawingSpace = isPaintToImage();

        if( paintToDrawingSpace )
            drawToImage( (BaseGraphics)g, scale );
        else
        {
            // make drawing space available to bean
            if( g instanceof BaseGraphics )
            {
                AffineTransform transform = AffineTransform.getTranslateInstance( ( x + owner.getXPosition() + owner
                    .getOffsetX() ) / 15, ( y + owner.getYPosition() + owner.getOffsetY() ) /
                    15 );
                transform.scale( scale, scale );
                BaseGraphics co = (BaseGraphics)g;
                Shape clip = beanComponent.getBounds();
                if( co.isNative() )
                {
                    if( Math.abs( scale - 1 ) > 0.0001 )
                        co.scale( scale, scale );
                }
                else
                {
                    clip = transform.createTransformedShape( clip );
                    co.transform( transform );
                }
                co.setBaseClip( clip );
            }
            else
            {
                g.scale( scale, scale );
            }

            fillBackground( g );

            // let JavaBean draw itself
            paintComponent( g );

            g.dispose();
        }
    }

    @Override
    void setFormulaByProperty(PropertyFormula formula)
    {
        String name = formula.getName();
        if( name != null && name.startsWith( formulaPrefix ) )
        {
            String jbf_name = name.substring( formulaPrefix.length(), name.length() );
            if( jbf_name.length() > 0 )
            {
                try
                {
                    setFormula( jbf_name, formula );
                }
                catch( ReportException2 e )
                {
                    owner.recordError( e );
                }
            }
        }
        else
        {
            if( formula.propertyIndex == 1304 )
            {
                setScaleFormula( formula );
            }
            super.setFormulaByProperty(formula);
        }
    }

    /**
     * Writes the general properties of the element
     */
    private void writeScale(PrintWriter out, int lead)
    {
        String leading = ReportHelper.getIndent( lead );
        lead++;
        StringBuilder xml = new StringBuilder();

        if( !defaultProperties.equalsDouble( 1304, scale ) )
        {
            ReportXmlWriter.appendValueElement( xml, lead, BeanAttribute.Scale.name(), String.valueOf( scale ));
        }
        if( scaleFormula != null )
        {
            scaleFormula.savePropertyFormula( xml, lead, "scale" );
        }
        out.print( leading );
        out.print( '<' );
        out.print( "GeneralJavaBeanProperties" );
        out.print( '>' );
        out.print( '\n' );
        out.print( xml.toString() );
        out.print( leading );
        out.print( '<' );
        out.print( '/' );
        out.print( "GeneralJavaBeanProperties" );
        out.print( '>' );
        out.print( '\n' );
    }

    /**
     * The properties of the bean out!
     * @param out the PrintWriter
     * @param lead lead-string
     */
    private void writeBeanProperties(PrintWriter out, int lead)
    {
        PropertyDescriptor[] descStat;
        try
        {
            descStat = getPropertyDescriptors2();
        }
        catch( Exception e )
        {
            ReportHelper.error( e );
            return;
        }
        StringBuilder xml = new StringBuilder();
        // write all properties. If property has default value it will not be written
        if( this.beanClassName != ErrorJavaBean.CLASS_NAME )
        {
            for( int a = 0; a < descStat.length; a++ )
            {
                // the property descriptor of this property
                PropertyDescriptor p = descStat[a];
                String name = p.getName();
                BeanPropertyBinding binding = beanProperties.get( name );
                if( binding != null )
                {
                    Object defaultValue = this;
                    try
                    {
                        Method m = binding.readMethod;
                        defaultValue = m.invoke( defaultComponent, (Object[])null );
                    }
                    catch( Exception e )
                    {
                        ReportHelper.error( e );
                    }
                    if( binding.getEditor() != null )
                    {
                        // with property-editor the value of text will written as attribute
                        appendProperty( lead, xml, BeanAttribute.BeanProperty, name + ".string", binding.getStringValue() );
                    }
                    else
                    {
                        try
                        {
                            // without property-editor the value of text will written as attribute
                            if( (owner.getFormulaEngine().getSymbolTable().compare( defaultValue, binding.getValue() )) != 0 )
                            {
                                appendProperty( lead, xml, BeanAttribute.BeanProperty, name, binding.getStringValue() );
                            }
                        }
                        catch( NullPointerException npex )
                        {
                            if( ValueComparator.compareValues( defaultValue, binding.getValue() ) != 0 )
                            {
                                appendProperty( lead, xml, BeanAttribute.BeanProperty, name, binding.getStringValue() );
                            }
                        }
                    }
                    // write formula, if present
                    if( binding.formula != null )
                    {
                        binding.formula.name = formulaPrefix + name;
                        binding.formula.savePropertyFormula( xml, lead + 1, "javaBeanFormula" );
                    }
                }
            }
        }
        else
        {
            try
            {
                Properties props = (Properties)((Properties)getPropertyValue( "properties" )).clone();
                props.remove( "ErrorJavaBean.originalClassName" );
                String[] keys = new String[props.size()];
                keys = props.keySet().toArray( keys );
                for( int index = 0; index < keys.length; index++ )
                {
                    appendProperty( lead, xml, BeanAttribute.BeanProperty, keys[index], props.getProperty( keys[index] ) );
                }

                props = (Properties)getPropertyValue( "formulas" );
                keys = new String[props.size()];
                keys = props.keySet().toArray( keys );
                for( int index = 0; index < keys.length; index++ )
                {
                    String key = keys[index];
                    PropertyFormula f = (PropertyFormula)props.get( key );
                    f.name = formulaPrefix + key;
                    f.savePropertyFormula( xml, lead + 1, "javaBeanFormula" );
                }
            }
            catch( ReportException2 e )
            {
            }
        }
        if( xml.length() > 0 )
        {
            String leading = ReportHelper.getIndent( lead );
            out.print( leading );
            out.print( "<JavaBeanProperties>\n" );
            out.print( xml.toString() );
            out.print( leading );
            out.print( "</JavaBeanProperties>\n" );
        }
    }

    private void appendProperty( int lead, StringBuilder out, BeanAttribute attr, String key, String value )
    {
        String leading = ReportHelper.getIndent( lead + 1 );
        out.append( leading ).append( '<' ).append( attr.name() ).append( ReportXmlWriter.buildAttribute( "name", key ) ).append( ReportXmlWriter.buildAttribute( "value", value ) );
        out.append( '/' ).append( '>' ).append( '\n' );
    }

    /**
     * Converts a object to a String.
     * @param object The object we convert to a string.
     * @param propEditor The Editor, who is capable to do this.
     * @return A string representation of the object
     */
    static String toText(Object object, PropertyEditor propEditor)
    {
        if( propEditor != null )
        {
            try
            {
                propEditor.setValue( object );
                return propEditor.getAsText();
            }
            catch( Throwable th )
            {
                ReportHelper.error( th );
            }
        }
        if( object instanceof Color )
        {
            return String.valueOf( ( (Color)object ).getRGB() );
        }
        else if( object instanceof Date )
        {
            return dateFormat.format( (Date)object );
        }
        else
            return String.valueOf( object );
    }

    /**
     * Checks, if this JavaBean is registered and intantiatable
     * @param beanClassName The classname we check
     * @throws ReportException2
     */
    public static void checkBeanClass(String beanClassName) throws ReportException2
    {
        try
        {
            Component comp = (java.awt.Component)com.inet.classloader.ClassLoaderManager.classForName( beanClassName )
                    .newInstance();
            if( comp == null )
            {
            }
        }
        catch( java.lang.ClassNotFoundException e )
        {
            Object[] params = new Object[]{beanClassName, e};
            throw ReportExceptions.create( ErrorCode.BeanNotFound, params );
        }
        catch( java.lang.InstantiationException e )
        {
            Object[] params = new Object[]{beanClassName, e};
            throw ReportExceptions.create( ErrorCode.BeanNotValidBean, params );
        }
        catch( java.lang.IllegalAccessException e )
        {
            Object[] params = new Object[]{beanClassName, e};
            throw ReportExceptions.create( ErrorCode.BeanNoPublicConstr, params );
        }
        catch( ClassCastException e )
        {
            Object[] params = new Object[]{beanClassName, e};
            throw ReportExceptions.create( ErrorCode.BeanNotComponent, params );
        }
        catch( LinkageError e )
        {
            Object[] params = new Object[]{beanClassName, e};
            throw ReportExceptions.create( ErrorCode.BeanNotLoaded, params );
        }
        catch( HeadlessException e )
        {
            Object[] params = new Object[]{beanClassName};
            throw ReportExceptions.create( ErrorCode.BeanNotLightweight, params );
        }
        // check lightweight
        int pos = beanClassName.lastIndexOf( '.' );
        if( pos == 8 && "java.awt".equals( beanClassName.substring( 0, pos ) ) )
        {
            Object[] params = new Object[]{beanClassName};
            throw ReportExceptions.create( ErrorCode.BeanNotLightweight, params );
        }
    }

    /**
     * Instantiates the bean if not done yet, otherwise throws a exception
     */
    private void init() throws ReportException2
    {
        if( beanComponent == null && beanClassName != null )
        {
            try
            {
                Class<?> clazz = com.inet.classloader.ClassLoaderManager.classForName( beanClassName );
                beanComponent = (java.awt.Component)clazz.newInstance();
                defaultComponent = (java.awt.Component)clazz.newInstance();

                if( beanComponent instanceof FieldValueConsumer )
                {
                    ( (FieldValueConsumer)beanComponent ).accept( createFieldProvider() );
                }
            }
            catch( java.lang.ClassNotFoundException e )
            {
                Object[] params = new Object[]{beanClassName, e};
                throw ReportExceptions.create( ErrorCode.BeanNotFound, params );
            }
            catch( java.lang.InstantiationException e )
            {
                Object[] params = new Object[]{beanClassName, e};
                throw ReportExceptions.create( ErrorCode.BeanNotValidBean, params );
            }
            catch( java.lang.IllegalAccessException e )
            {
                Object[] params = new Object[]{beanClassName, e};
                throw ReportExceptions.create( ErrorCode.BeanNoPublicConstr, params );
            }
            catch( ClassCastException e )
            {
                Object[] params = new Object[]{beanClassName, e};
                throw ReportExceptions.create( ErrorCode.BeanNotComponent, params );
            }
            catch( LinkageError e )
            {
                Object[] params = new Object[]{beanClassName, e};
                throw ReportExceptions.create( ErrorCode.BeanNotLoaded, params );
            }
            // check lightweight
            int pos = beanClassName.lastIndexOf( '.' );
            if( pos == 8 && "java.awt".equals( beanClassName.substring( 0, pos ) ) )
            {
                Object[] params = new Object[]{beanClassName};
                throw ReportExceptions.create( ErrorCode.BeanNotLightweight, params );
            }
            for( BeanPropertyBinding binding : beanProperties.values() )
            {
                PropertyDescriptor desc = findPropertyDescriptor( binding.name );
                binding.readMethod = desc.getReadMethod();
                binding.writeMethod = desc.getWriteMethod();
                try
                {
                    binding.editorClass = desc.getPropertyEditorClass();
                }
                catch( Throwable t )
                {
                    ReportHelper.error( t );
                }

            }
        }
    }

    /**
     * Apply the properties, where set in the customizer
     * @throws ReportException2
     */
    public void applyCustomizer() throws ReportException2
    {
        Customizer cust = createCustomizer();
        if( cust != null )
        {
            if( cust instanceof JComponent )
            {
                ((JComponent)cust).firePropertyChange( APPLY_PROPERTIES, false, true );
            }
            PropertyDescriptor descriptors[] = getPropertyDescriptors2();

            for( PropertyDescriptor pd : descriptors )
            {
                // sync properties between customizer and current element if needed
                createPropertyBinding( pd.getName(), true );
            }
        }
    }

    /**
     * Create and initialize the values of a property from the bean.
     * @param name name of the property.
     * @param useBeanComponent true: the property will be initialized with the
     * values of the bean-component, otherwise with the values of the default
     * component.
     * @return the property.
     * @throws ReportException2
     */
    private final BeanPropertyBinding createPropertyBinding(String name, boolean useBeanComponent) throws ReportException2
    {
        PropertyDescriptor desc = findPropertyDescriptor( name );
        // create and initialize binding
        BeanPropertyBinding binding = new BeanPropertyBinding();
        binding.readMethod = desc.getReadMethod();
        binding.writeMethod = desc.getWriteMethod();
        if( binding.readMethod == null || binding.writeMethod == null )
        {
            Object[] params = new Object[]{name};
            throw ReportExceptions.create( ErrorCode.BeanNoRWMethod, params );
        }
        binding.clazz = desc.getPropertyType();
        try
        {
            binding.setValue( binding.readMethod.invoke( useBeanComponent ? beanComponent : defaultComponent, (Object[])null ) );
        }
        catch( Exception e )
        {
            ReportHelper.error( e );
        }
        binding.name = name;
        try
        {
            binding.editorClass = desc.getPropertyEditorClass();
        }
        catch( Throwable t )
        {
            ReportHelper.error( t );
        }
        // set into map.
        beanProperties.put( name, binding );
        return binding;
    }

    /**
     * Entity-Class for Binding the Beans Property and the formula to this property
     */
    private final static class BeanPropertyBinding implements Serializable
    {
        /** The property */
        String name;

        /** The current value of the property */
        transient Object value;

        /** The string representation value of the property */
        String stringValue;

        /** The type of the property */
        Class<?> clazz;

        /** The formula, who fill this property */
        PropertyFormula formula;

        /** The read method*/
        transient Method readMethod;

        /** The write method*/
        transient Method writeMethod;

        /** The propertyeditor class*/
        Class<?> editorClass;

        /** The propertyeditor*/
        transient PropertyEditor editor;

        /**
         * Creates the property
         */
        BeanPropertyBinding()
        {
        }

        /**
         * Returns the value of this property. Will parsed from the stringvalue, if the storage value is not set
         * @return the value of this property
         */
        Object getValue()
        {
            if( value != null )
            {
                return value;
            }
            if( stringValue != null )
            {
                try
                {
                    value = parseValue( stringValue, clazz, getEditor() );
                    return value;
                }
                catch( ReportException2 e )
                {
                }
            }
            return null;
        }

        /**
         * Returns the string value of this property. Will converted from the storage value, if the stringvalue not set
         * @return the string value of this property
         */
        String getStringValue()
        {
            if( stringValue != null )
            {
                return stringValue;
            }
            if( value != null )
            {
                stringValue = toText( value, getEditor() );
                return stringValue;
            }
            return null;
        }

        /**
         * Set the value of this property
         * @param value the new value
         */
        void setValue(Object value)
        {
            this.value = value;
            this.stringValue = toText( value, getEditor() );
        }

        /**
         * Set the value of this property from a string value
         * @param stringValue the value as string
         */
        void setStringValue(String stringValue)
        {
            this.stringValue = stringValue;
            try
            {
                value = parseValue( stringValue, clazz, getEditor() );
            }
            catch( ReportException2 e )
            {
            }
        }

        /**
         * Returns the PropertyEditor from the class of the editor. Instantiate and set the editor to this property, if this class not null and the editor not set before
         * @return the PropertyEditor
         */
        PropertyEditor getEditor()
        {
            if( editor != null )
                return editor;
            if( editorClass != null )
            {
                try
                {
                    editor = (PropertyEditor)editorClass.newInstance();
                    return editor;
                }
                catch( InstantiationException e )
                {
                }
                catch( IllegalAccessException e )
                {
                }
            }
            return null;
        }
    }

    public boolean isPaintToImage()
    {
        return paintToImage;
    }

    public void setPaintToImage( final boolean paintToImage )
    {
        this.paintToImage = paintToImage;
    }



    /**
     * Returns the component of the added JavaBean
     * @return the Bean as Component
     */
    public Component getComponent()
    {
        try
        {
            updateBean( getScaleFactor() );
        }
        catch( ReportException2 e )
        {
            ReportHelper.warn(e);
        }
        return beanComponent;
    }

    /**
     * Returns the formulas defined for this element
     * @return A list of formulas defined for this element
     */
    @Override
    public List<PropertyFormula> getFormulas()
    {
        @SuppressWarnings("rawtypes")
        List list = super.getFormulas();
        for( BeanPropertyBinding binding : beanProperties.values() )
        {
            if( binding.formula != null )
            {
                list.add( FormulaProperties.withValueAndIndex( binding.formula, binding.value, UserDefinedFunction.typeCodeOf( binding.clazz ) ) );
            }
        }
        return list;
    }


    /**
     * Sets the scale property of the element
     *
     * @param scale the scale property of the element
     * @throws IllegalArgumentException if the scale is not greater than 0
     */
    public void setScale(double scale) throws IllegalArgumentException
    {
        if( scale <= 0 )
            throw new IllegalArgumentException( "The scale factor has to be greater than zero." );
        this.scale = scale;
    }

    /**
     * Returns the scale property of the object
     *
     * @return the scale property of the object
     */
    public double getScale()
    {
        return scale;
    }

    /**
     * Set the scale formula
     * @param formula the scale formula
     */
    public void setScaleFormula(PropertyFormula formula)
    {
        PropertyFormula.clearField(scaleFormula);
        scaleFormula = attachFormula( formula, 1304, "scale" );
    }

    /**
     * Returns the scale formula
     * @return the scale formula or null
     */
    public PropertyFormula getScaleFormula()
    {
        return scaleFormula;
    }

    /**
     * Sets the value of the given property from a string.
     * @param propertyIndex the property to from string to value
     * @param value the value of this attribute
     */
    void setScaleAttribute(int propertyIndex, String value)
    {
        switch( propertyIndex )
        {
            case 1304:
                scale = Double.parseDouble(value);
                break;
            default:
                break;
        }
    }

    /**
     * Sets the formula of the given property.
     * @param propertyIndex the property to from string to formular
     * @param formula the property formula
     */
    void setFormulaAttribute(int propertyIndex, PropertyFormula formula)
    {
        switch( propertyIndex )
        {
            case 1304:
                setScaleFormula( formula );
                break;
            default:
                break;
        }
    }

    private final double getScaleFactor()
    {
        double scale = FormulaValueHelper.getFormDouble(scaleFormula, this.scale, null);
        if( scale <= 0.001)
            scale = 1;
        return scale;
    }


    public static enum BeanAttribute
    {
        /**
             * Any node that is not an attribute of this element
             */
            DefaultAttribute,
                /**
             * The scale of the bean
             */
            Scale,
                /**
             * The value of a property of the JavaBean, the property is defined with name
             */
            BeanProperty;
    }

    /**
     * Writes this element with its common properties, its scale and its bean properties as XML.
     *
     * @param out the PrintWriter
     * @param lead lead-string
     */
    @Override
    void writeXml(PrintWriter out, int lead)
    {
        try
        {
            init();
        }
        catch( ReportException2 e )
        {
            ReportHelper.warn("JavaBean error while saving bean values: " + e.getMessage());
        }
        String leading = ReportHelper.getIndent( lead );
        lead++;
        String className = beanClassName;
        if (beanClassName == ErrorJavaBean.CLASS_NAME)
        {
            try
            {
                className = ((Properties)getPropertyValue( "properties" )).getProperty( "ErrorJavaBean.originalClassName" );
            }
            catch( ReportException2 e )
            {
            }
        }
        out.print( leading + '<' + "Element" + ReportXmlWriter.buildAttribute( "type", "JavaBean" ) +
            ReportXmlWriter.buildAttribute( "classname", className ) +
            ReportXmlWriter.buildAttribute( "paintToImage", paintToImage + "" ) +
            getPositionAttributes() + '>' + '\n' );
        writeCommonProperties( out, lead, ReportElement.defaultProperties );
        writeBorderProperties( out, lead, ReportElement.defaultProperties );
        writeFontProperties( out, lead );
        writeHyperlinkProperties( out, lead );
        writeScale( out, lead );
        writeBeanProperties( out, lead );
        out.print( leading + '<' + '/' + "Element" + '>' + '\n' );
    }

    @Override
    public ElementHandler beginElement( ReportTag preCreateTag, String nodeName, Attributes attributes, Map<String, Object> handlers ) throws XmlElementException
    {
        ElementHandler elementHandler = null;
        String text = "";
        ReportTag type = ReportTag.ofName( nodeName );
        // first, let the base class handle property formulas
        switch( type )
        {
            case PropertyFormula:
              return super.beginElement(preCreateTag, nodeName, attributes, handlers);
            default:
                // second, check all properties to fill the element with the right attribute
                try
                {
                    parseAttribute(nodeName, attributes);
                }
                catch (Exception e)
                {
                    owner.recordError(e);
                }
                // third, check the parent nodes
                if( preCreateTag != null )
                {
                    if( attributes.getValue( "value" ) == null )
                    {
                        return elementHandler;
                    }
                    switch( preCreateTag )
                    {
                        case CommonProperties:
                        case BorderProperties:
                        case HyperlinkProperties:
                        case FontProperties:
                            super.beginElement(preCreateTag, nodeName, attributes, handlers);
                            break;
                        default:
                            break;
                    }
                }
        }
        return elementHandler;
    }

    private void parseAttribute(String localName, Attributes attributes) throws ReportException2
    {
        String value = attributes.getValue("value");
        if(value == null)
        {
            return;
        }
        BeanAttribute attribute = BeanAttribute.DefaultAttribute;
        try
        {
            attribute = BeanAttribute.valueOf(localName);
        }
        catch (IllegalArgumentException e)
        {
            // ignore
        }
        switch (attribute)
        {
            case Scale:
                double scale = Double.parseDouble( value );
                if( scale > 0 )
                    setScale(scale);
                break;
            case BeanProperty:
                String property = attributes.getValue("name");
                if(property== null)
                {
                    return;
                }
                setProperty(property, value);
                break;
            default:
                break;
        }
    }

    @Override
    public List<? extends ReportElement2> getChildren2()
    {
        return null;
    }


}
