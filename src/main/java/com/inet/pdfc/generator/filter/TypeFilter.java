package com.inet.pdfc.generator.filter;

import com.inet.pdfc.config.CompareType;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.filter.TypeFilterPostComparerFactory.TypeFilterAcceptor;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.model.AnnotationElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.ImageElement;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.util.EnumParser;
import com.inet.plugin.DynamicExtensionManager;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Filter that only keeps the elements matching the configured {@link CompareType}.
 */
public class TypeFilter extends SortFilterBase {

  /**
   * This is a sentinel compared by identity: a type mapped to this list is kept unconditionally.
   * It is shared, so it must never be modified.
   */
  private static final List<TypeFilterAcceptor<?>> NO_ACCEPTORS = new ArrayList<>();

  /**
   * This stays null until configure runs, and filterElements depends on it. setProfile or reInit
   * must therefore be called before filtering.
   */
  private transient Map<ElementType, List<TypeFilterAcceptor<?>>> acceptorsByType;

  /**
   * Default constructor which initializes the class.
   */
  public TypeFilter() {
    super( "type" );
  }

  /**
   * Initialization of the type filter which reads the selected {@link CompareType} from the given
   * {@link IProfile}.
   * Creates a set of {@link ElementType}s to use later. If there are additional
   * {@link TypeFilterAcceptor}s registered, the ElementTypes they specifically forward get collected
   * here.
   *
   * @param profile which should be used on expand special types
   * @return this SortFilterBase
   */
  public TypeFilter configure( IProfile profile ) {
    List<CompareType> compareTypes = EnumParser.getConfiguredValues( profile, PDFCProperty.COMPARE_TYPES, CompareType.class );
    acceptorsByType = new HashMap<>();
    // InternalMarkup is added first and unconditionally, whatever compare types are configured.
    acceptorsByType.put( ElementType.InternalMarkup, NO_ACCEPTORS ); // internal markup type should always be accepted
    // add all the types that should always be forwarded
    CompareType.getElementTypesForCompareTypes( compareTypes ) //
               .forEach( t -> acceptorsByType.put( t, NO_ACCEPTORS ) );
    // add all the types an acceptor accepts and map the types to the corresponding acceptors
    // a type can be mapped to multiple acceptors and an acceptor can map multiple types
    for( String ext : FilterFactory.getConfiguredFilterNames( profile ) ) {
      // A configured name without a registered TypeFilterPostComparerFactory throws
      // IllegalStateException, which skips that name only.
      try {
        // this is also called while creating the profile structure, where no dependency would be found yet
        List<TypeFilterAcceptor<?>> acceptors = DynamicExtensionManager.getInstance()
                                                    .getSingleInstanceByName( TypeFilterPostComparerFactory.class, ext, false )
                                                    .getAcceptorList();
        for( TypeFilterAcceptor<?> acceptor : acceptors ) {
          for( ElementType type : acceptor.getAcceptedTypes() ) {
            List<TypeFilterAcceptor<?>> current = acceptorsByType.get( type );
            // Unconditional entries win. Acceptors for a type already mapped to NO_ACCEPTORS are
            // dropped, which also keeps the shared sentinel unmodified.
            if( current != null ) {
              // if it is already forwarded unconditionally, ignore the acceptor
              if( current != NO_ACCEPTORS ) {
                current.add( acceptor );
              }
            } else {
              current = new ArrayList<>();
              current.add( acceptor );
              acceptorsByType.put( type, current );
            }
          }
        }
      } catch( IllegalStateException ise ) { // NOSONAR ignore if there is no instance in this context
      }
    }
    return this;
  }

  @Override
  public void reInit( IProfile configuration ) {
    configure( configuration );
  }

  @Override
  public List<DrawableElement> sortOrFilterPage( int pageIndex, List<DrawableElement> pageElementsOrdered, boolean firstFile,
                                                 @Nullable List<CompareDiffGroup> globalDiffGroups ) {
    return filterElements( pageElementsOrdered );
  }

  private List<DrawableElement> filterElements( List<DrawableElement> elements ) {
    // Half the input size is only an initial capacity; the list grows as needed.
    List<DrawableElement> result = new ArrayList<>( elements.size() / 2 );
    for( DrawableElement e : elements ) {
      ElementType type = e.getType();
      if( type.isStructuralType() ) {
        // filter the children of structural elements recursively
        StructureElement structure = (StructureElement)e;
        List<DrawableElement> children = structure.getChildren();
        List<DrawableElement> filteredChildren = filterElements( children );
        Rectangle2D bounds = e.getBounds();
        // The structure's own child list is cleared and refilled in place, so the input element is
        // changed as well as the result.
        children.clear();
        // A structure with no remaining children is dropped only when its type is remove-if-empty.
        if( filteredChildren.size() > 0 ) {
          children.addAll( filteredChildren );
          if( structure.getChildren().size() != children.size() ) {
            // new structure element to be added if not equal to the old element
            result.add( new StructureElement( type, bounds, filteredChildren, e.getPageIndex(), e.getElementID().getDescendant() ) );
          } else {
            result.add( structure );
          }
        } else if( !type.isRemoveIfEmpty() ) {
          // remove empty structural nodes with this type, but keep others
          result.add( structure );
        }
        continue;
      }
      List<TypeFilterAcceptor<?>> acceptors = acceptorsByType.get( type );
      // && binds tighter than ||. Unconditional types pass, acceptor-mapped types need one
      // accepting acceptor, and types missing from the map are dropped.
      if( (acceptors == NO_ACCEPTORS || acceptors != null && accepts( acceptors, e )) && //
          // Type3 glyph images are skipped if text is compared
          !(type == ElementType.Image && acceptorsByType.containsKey( ElementType.Text ) && ((ImageElement)e).isType3Glyph()) ) {
        if( type == ElementType.Annotation ) {
          // since everything can be annotated we only consider annotations either with an explicit appearance
          // or links since links are clickable even without any appearance
          AnnotationElement ae = (AnnotationElement)e;
          if( ae.hasAppearance() || "Link".equals( ae.getSubtype() ) ) {
            result.add( e );
          }
        } else {
          result.add( e );
        }
      }
    }
    return result;
  }

  private boolean accepts( List<TypeFilterAcceptor<?>> acceptors, PagedElement e ) {
    for( TypeFilterAcceptor<?> acceptor : acceptors ) {
      // The first accepting acceptor decides, and an empty list accepts nothing.
      if( acceptor.accepts( e ) ) {
        return true;
      }
    }
    return false;
  }

  @Override
  public ISortFilter setProfile( IProfile profile ) {
    return configure( profile );
  }

}
