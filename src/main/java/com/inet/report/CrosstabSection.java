/*
 * Keeps the report elements of one crosstab section and keeps them within the section's bounds.
 * Every create call goes to an inner DefaultElementFactory whose element list is the section's
 * content. Elements that this factory registers, and elements added by the XML loader through
 * addSectionElement, get a PositionVetoListener. That listener rejects moves or resizes that would
 * leave the area given by the crosstab's position and the section's width and height. writeXml
 * emits the list again, and readObject re-attaches a fresh listener after deserialization, because
 * the listener field is transient.
 */
package com.inet.report;

import com.inet.report.beans.ErrorJavaBean;
import com.inet.report.cache3.PointList;
import com.inet.report.export.ElementHandler;
import com.inet.report.export.ReportTag;
import com.inet.report.export.XmlElementException;
import com.inet.report.biff.ReportXmlUtil;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * A section of a crosstab that contains report elements.
 * All elements of this section are kept inside the section bounds.
 */
public class CrosstabSection extends ReportElement2 implements ElementFactory
  {
    /**
     * The element factory used by the section.
     */
    private ElementFactory sectionDelegate;

    /**
     * The owner section container.
     */
    private ReportContainer context;

    /**
     * The owner crosstab
     */
    private CrossTab owner2;

    /**
     * A listener to check the element position
     */
    private transient PositionVetoListener vetoListener = new PositionVetoListener();

   /**************************************************************************
    *   Constructors
    **************************************************************************/
    /**
     * Creates a CrossTabSection element and sets the owner crosstab.
     */
    CrosstabSection( CrossTab owner2 )
    {
        // The owner report comes from the crosstab, and the crosstab's parent must be a
        // ReportContainer, or the cast below throws ClassCastException.
        super( 69, owner2.owner );
        this.context = (ReportContainer)owner2.getParent();
        this.owner2=owner2;
        // The field initializer has already run before this constructor body, so vetoListener is
        // non-null when the anonymous factory attaches it to each element it registers.
        sectionDelegate = new DefaultElementFactory( owner, context, this ) {

            @Override
            void registerElement( ReportElement r1 )
            {
                super.registerElement( r1 );
                r1.addVetoableChangeListener(vetoListener);
            }

        };
    }

    /**************************************************************************
     * Implementation of the ElementFactory methodes
     *************************************************************************/

    @Override
    public BoxElement createBox( int x, int y, int width, int height )
    {
        // Each create method forwards to the delegate, so created elements end up in the list that
        // getElementSection reads.
        return getDelegate().createBox( x, y, width, height );
    }

    @Override
    public TextElement createDataField( ReportField field, int x, int y, int width, int height ) throws ReportException2
    {
        return getDelegate().createDataField( field, x, y, width, height );
    }

    @Override
    public JavaBeanElement createBean( String className, int x, int y, int width, int height ) throws ReportException2
    {
        return getDelegate().createBean( className, x, y, width, height );
    }

    @Override
    public EmbeddedPictureElement createImage( int x, int y, int width, int height, String filePath ) throws ReportException2
    {
        return getDelegate().createImage( x, y, width, height, filePath );
    }

    @Override
    public EmbeddedPictureElement createImage( int x, int y, int width, int height, File file ) throws ReportException2
    {
        return getDelegate().createImage( x, y, width, height, file );
    }

    @Override
    public EmbeddedPictureElement createImage( int x, int y, int width, int height, int[] imageData ) throws ReportException2
    {
        return getDelegate().createImage( x, y, width, height, imageData );
    }

    @Override
    public EmbeddedPictureElement createImage( int x, int y, int width, int height, byte[] imageData ) throws ReportException2
    {
        return getDelegate().createImage( x, y, width, height, imageData );
    }

    @Override
    public EmbeddedPictureElement createImage( int x, int y, int width, int height, BufferedImage image ) throws ReportException2
    {
        return getDelegate().createImage( x, y, width, height, image );
    }

    @Override
    public SubreportRef createFieldBox( ReportField field, int x, int y, int width, int height )
    {
        return getDelegate().createFieldBox( field, x, y, width, height );
    }

    @Override
    public TextElement2 createSignatureBlock( int x, int y, int width, int height )
    {
        return getDelegate().createSignatureBlock( x, y, width, height );
    }

    @Override
    public LineElement createHorizontalLine( int x, int y, int width )
    {
        return getDelegate().createHorizontalLine( x, y, width );
    }

    @Override
    public LineElement createVerticalLine( int x, int y, int height )
    {
        return getDelegate().createVerticalLine( x, y, height );
    }

   /**
    * Marks the crosstab as copy source, adds the bounds veto and appends the element; the veto is
    * attached only after the caller has set the element's bounds.
    */
   void addSectionElement( ReportElement element )
   {
       element.copySource = owner2;
       element.addVetoableChangeListener(vetoListener);
       getElementSection().add( element );
       // Field-change notification runs only for elements bound to a ReportField; unbound elements
       // are added silently.
       if( element.getSection() != null ) {
           ReportDatabase.notifyFieldChanged( owner, element.getSection(), 2 );
       }
   }

   /**
    * @param element the element to move.
    * @param to the target place.
    */
   void moveElement( ReportElement element, int to )
   {
       // The element is removed before it is inserted, so the target index counts positions in the
       // list without the element itself.
       if( getElementSection().containsPoint( element ) )
       {
           getElementSection().removePoint( element );
           getElementSection().insert( element, to );
       }
       else
       {
           // A foreign element leaves the list unchanged and fails loudly instead of being
           // inserted as a new entry.
           throw new IllegalStateException( "CrossTabDescriptionSection does not contain this element." );
       }
   }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeElement( ReportElement e )
    {
        getDelegate().removeElement( e );
    }

   /**
    * @return the CrossTabSection element vector
    */
   @Override
    public Vector getElementVector()
   {
       return getElementSection().toVector();
   }

   /**
    * @return the CrossTabSection element array
    */
   @Override
    public ReportElement[] getElements()
   {
       return getElementSection().toNewArray();
   }

   /**
    * Check if this ReportElement is element of this section
    *
    * @param element are asked if is part of this section
    * @return boolean true if this section is the container of the parameter element.
    */
   public boolean containsElement( ReportElement element )
   {
       return getElementSection().containsPoint( element );
   }


   /************************************************************************************
    *    User coordinate system methodes
    ***********************************************************************************/

   /**
    * {@inheritDoc}
    */
   @Override
   public void setX( int x )
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void setY( int y )
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public int getX()
   {
       // Report Coordinate Sustem;
       return owner2.getX();
   }

   /**
    * {@inheritDoc}
    */
   @Override
    public int getY()
   {
       // Report Coordinate Sustem;
       return owner2.getY();
   }

   /**
    * {@inheritDoc}
    */
   @Override
    public void setWidth( int width )
    {
    }

   /**
    * {@inheritDoc}
    */
   @Override
    public void setHeight( int height )
    {
    }

   /**
    * {@inheritDoc}
    */
   @Override
   public int computeIndex() throws ReportException2
   {
       // Always returns the index 0; the section does not look itself up in a parent's element list.
       return 0;
   }

   /**
    * Sets the bounds of the section.
    *
    * @param newBounds the new x, y, width and height
    */
   void setBounds( int... newBounds )
   {
       // Expects at least four values in the order x, y, width, height; fewer throw
       // ArrayIndexOutOfBoundsException and extra values are ignored. It writes the fields
       // directly because setX, setY, setWidth and setHeight are no-ops here. getX and getY still
       // report the crosstab's position, not these stored x and y.
       x = newBounds[0];
       y = newBounds[1];
       width = newBounds[2];
       height = newBounds[3];
   }

   /**
    * Creates a new element from an XML tag.
    *
    * @param context A ReportTag.
    * @param nsURI the name of the tag
    * @param attrs the attributes of the tag.
    * @param properties the properties of the loading process
    * @return Object
    */
   @Override
    public ElementHandler beginElement( ReportTag context, String nsURI, Attributes attrs, Map<String, Object> properties )
           throws XmlElementException
   {
       // Returns null for any tag other than Element and for an Element without a type attribute,
       // so no child handler is opened.
       ReportElement re = null;
       ReportTag rt = ReportTag.ofName( nsURI );
       switch( rt )
       {
           case Element : {
               String typeString = attrs.getValue( "type" );
               if( typeString != null )
               {
                   // An unrecognised type string keeps the default type instead of failing the
                   // whole load.
                   ReportElement.ElementType2 type = ReportElement.ElementType2.defaultElementType;
                   try
                   {
                       type = ReportElement.ElementType2.valueOf( typeString );
                   }
                   catch( IllegalArgumentException e )
                   {
                   }
                   // A type with no case below leaves re null, so nothing is added and null is
                   // returned.
                   switch( type )
                   {
                       case Box:
                           re = new BoxElement( owner, this.context );
                           break;
                       case Text:
                           re = new TextElement2( owner, this.context );
                           ((TextElement2)re).paragraphs = new Paragraph[ 0 ];
                           break;
                       case Line:
                           re = new LineElement( owner, this.context );
                           break;
                       case Picture :
                           re = new EmbeddedPictureElement(  owner, this.context );
                           break;
                       case BlobField :
                           re = new SubreportRef(  owner, this.context );
                           break;
                       case FieldElement:
                           re = new TextElement( owner, this.context );
                           ((TextElement)re).ensureLoaded();
                           break;
                       case JavaBean:
                           re = new JavaBeanElement(  owner, this.context );
                           // If the bean class cannot be set, the error is recorded on the report.
                           // The element becomes an error bean that keeps the requested class name
                           // in its properties, so it is still loaded and written back. A failure
                           // of that fallback is only logged, and the element is still added.
                           String className = attrs.getValue( "classname" );
                           try
                           {
                               ((JavaBeanElement)re).setBeanClassName( className );
                               String paintToImage = attrs.getValue( "paintToImage" );
                               if( paintToImage != null )
                               {
                                   ((JavaBeanElement)re).setPaintToImage( Boolean.valueOf( paintToImage ).booleanValue() );
                               }
                           }
                           catch( ReportException2 e )
                           {
                               // bean could not be set => show as error element
                               owner.addError(e);
                               try {
                                   ((JavaBeanElement)re).setBeanClassName( ErrorJavaBean.CLASS_NAME );
                                   Properties prop=new Properties();
                                   prop.put( "ErrorJavaBean.originalClassName", className );
                                   ((JavaBeanElement)re).setProperty( "properties", prop );
                               } catch( ReportException2 e1 )
                               {
                                   ReportHelper.error(e1);
                               }
                           }
                           break;
                   }
                   // Bounds from the attributes are applied before addSectionElement attaches the
                   // veto listener, so the loaded position is not checked against the section
                   // bounds.
                   if( re != null )
                   {
                       // initialize bounding box
                       ReportXmlUtil.applyBounds( re, attrs );
                       if( !( re instanceof TextElement ) )
                       {
                           // Don't hide TextElements
                           re.setAutoSize( true );
                       }
                       this.addSectionElement( re );
                   }
               }
           }

           // Only the Element tag creates anything; this break ends that case.
           break;
       }
       return re;
   }

    /**
     * {@inheritDoc}
     */
    @Override
    public void enter()
    {
        // Propagates enter to the section first, then to each contained element in list order.
        super.enter();
        for( int i = 0; i < getElements().length; i++ )
        {
            getElements()[i].enter();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void exit()
    {
        // Mirrors enter: the section exits first, then each element.
        super.exit();
        for( int i = 0; i < getElements().length; i++ )
        {
            getElements()[i].exit();
        }
    }

    /**
     * register the listener after deserialisation.
     */
    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException
    {
        // defaultReadObject restores the element list but not the transient listener, so
        // registerListeners must run afterwards or elements would move unchecked.
        in.defaultReadObject();
        registerListeners();
    }

    /**
     * Regist the VetoableChange listener to each element
     */
    void registerListeners()
    {
        // Creates a new listener instance and attaches it to every element currently in the list.
        this.vetoListener = new PositionVetoListener(); 
        for( int i = 0; i < getElementSection().size(); i++ )
        {
            ((ReportElement)getElementSection().getElement(i)).addVetoableChangeListener(vetoListener);
        }
    }

   void writeXml( PrintWriter out, int indent )
   {
       // Width comes from getWidth() and height from the field; elements are written one level
       // deeper inside the CrosstabSection tag.
       String indentStr = ReportHelper.getIndent( indent );

       //open CrossTabSection tag       
       out.print( indentStr+"<"+"CrosstabSection"
                              +ReportXmlWriter.buildAttribute( "width", ReportXmlWriter.intToString( getWidth() ) )
                              +ReportXmlWriter.buildAttribute( "height", ReportXmlWriter.intToString( height ) )
                              +">\n"
               );

       // write all elements
       for( int i = 0; i < getElementSection().size(); i++ )
       {
           // Autosize is switched off on each element before writing and stays off afterwards.
           ReportElement re = getElementSection().get(i);
           re.setAutoSize( false ); // force XML output
           // Elements whose type code matches none of the cases are skipped without output.
           switch( re.type )
           {
               case 38 :
                   ((BoxElement)re).writeXml( out, indent + 1 );
                   break;
               case 37:
                   ((LineElement)re).setParentRef(null);
                   ((LineElement)re).writeXml( out, indent + 1 );
                   break;             
               case 36 :
                   ((TextElement)re).writeXml( out, indent + 1 );
                   break;               
               case 35 :
                   ((TextElement2)re).writeXml( out, indent + 1 );
                   break;                   
               case 48:
                   ((SubreportRef)re).writeXml( out, indent + 1 );
                   break;               
               case 46:
                   ((EmbeddedPictureElement)re).writeXml( out, indent + 1 );
                   break;
               case 68 :
                   ((JavaBeanElement)re).writeXml( out, indent + 1 );
                   break;
           }
       }
       // close CrosstabSection tag        
       out.print( indentStr+"<"+"/"+"CrosstabSection"+">\n" );
   }

   /**
    * A veto, all element of this section should be inside the section bounds
    */
   private class PositionVetoListener implements VetoableChangeListener, Serializable {

       /**
        * {@inheritDoc}
        */
       @Override
       public void vetoableChange( PropertyChangeEvent evt ) throws PropertyVetoException
       {
           // The event source must be a ReportElement. New values must be Integer, or the cast
           // throws ClassCastException. Changes to any other property pass unchecked.
           ReportElement element = (ReportElement)evt.getSource();
           if( evt.getPropertyName().equals( "x_position" ) )
           {
               int newX = ((Integer)evt.getNewValue()).intValue(); 
               // Left and right edges are tested. With section x=100 and width 200, a 50-wide
               // element may move to x=250 (right edge 300 equals the limit), but x=260 gives 310
               // and is vetoed.
               if( newX < getX() || newX+element.getWidth()  > getX()+getWidth() )
               {
                   throw new PropertyVetoException( "move outside forbidden", evt );
               }
           }
           else if ( evt.getPropertyName().equals( "width" ) )
           {
               int newWidth = ((Integer)evt.getNewValue()).intValue(); 
               // A width change is tested with the element's current x, so an element already left
               // of the section is vetoed on any resize.
               if( element.getX()  <  getX() || element.getX()+newWidth  > getX()+getWidth() )
               {
                   throw new PropertyVetoException( "move outside forbidden", evt );
               }
           }
           else if( evt.getPropertyName().equals( "y_position" ) )
           {
               int newY = ((Integer)evt.getNewValue()).intValue(); 
               // The same test as for x, against the crosstab's y and the section height.
               if( newY < getY() || newY+element.getHeight()  > getY()+getHeight() )
               {
                   throw new PropertyVetoException( "move outside forbidden", evt );
               }
           }
           else if ( evt.getPropertyName().equals( "height" ) )
           {
               int newHeight = ((Integer)evt.getNewValue()).intValue(); 
               // The same test as for width: current y plus the new height must fit, and y must
               // not lie above the section.
               if( element.getY()  <  getY() || element.getY()+newHeight  > getY()+getHeight() )
               {
                   throw new PropertyVetoException( "move outside forbidden", evt );
               }
           }
       }  
   }

   /**
    * 
    * @return The minimal Size of this Section, to not overlap any Element.
    */
   Dimension getMinimumSize()
   {
       // Starting from 0x0, an empty section needs no space, and elements lying left of or above
       // the crosstab origin never produce negative sizes.
       Dimension ret = new Dimension( 0, 0 );
       for( int i = 0; i < getElementSection().size(); i++ )
       {
           ReportElement element = (ReportElement)getElementSection().getElement(i);
           // Right edge relative to the crosstab. With crosstab x=100 and an element at x=150 with
           // width 40, the section needs at least 90.
           ret.width = Math.max( element.getX() + element.getWidth() - owner2.getX(), ret.width );
           ret.height = Math.max( element.getY() + element.getHeight() - owner2.getY(), ret.height );
       }
       return ret;
   }
   
   PointList getElementSection()
   {
       // The cast holds because the private delegate is only assigned in the constructor, always
       // as a DefaultElementFactory subclass.
       return ((DefaultElementFactory)sectionDelegate).getElementList();
   }
   
   ElementFactory getDelegate()
   {
       return sectionDelegate;
   }

    @Override
    public int getElementCount()
    {
        // Count and lookup by index read the same delegate list that the create methods fill.
        return getDelegate().getElementCount();
    }

    @Override
    public ReportElement getElement( int index )
    {
        return getDelegate().getElement( index );
    }

    @Override
    public List<ReportElement> getChildren2()
    {
        // Arrays.asList yields a fixed-size list, so adding or removing through it throws
        // UnsupportedOperationException.
        return Arrays.asList(getDelegate().getElements());
    }
}
