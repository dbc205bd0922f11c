/*
 * Holds a texture image as a named ODF fill. The constructor passes the texture's image to the
 * archive, keeps the returned path, and writeClosingTag emits a draw:fill-image element that
 * refers to that path as an embedded link. The name comes from assignName. equals and hashCode use
 * only the path, so two fills with the same path compare equal whatever their names.
 */
package com.inet.report.odf.style;

import com.inet.report.ReportException2;

import java.awt.TexturePaint;

import javax.xml.stream.XMLStreamException;

/**
 * generic image fill style
 *
 *
 */
class ImageFill extends GenericStyle {

  private final String imagePath;

  ImageFill( OdsArchive writer, TexturePaint texturePaint ) {
    super( writer );
    // The image is handed to the archive at construction, not at write time; the returned path
    // becomes the xlink:href value.
    this.imagePath = writer.addImage( texturePaint.getImage() );
  }

  @Override
  void assignName( int counter ) {
    // A counter of 3 gives the name Image_3.
    setName( "Image_" + counter );
  }

  @Override
  void writeOpeningTag() throws XMLStreamException, ReportException2 {
    // empty implementation in image fill
  }

  @Override
  void writeClosingTag() throws XMLStreamException, ReportException2 {
    OdsArchive writer = getWriter();
    // The opening step writes nothing, so the complete element, from start to end, is produced
    // here.
    writer.writeStartElement( "draw:fill-image" );

    writer.writeAttribute( "draw:name", getName() );
    writer.writeAttribute( "xlink:href", imagePath );
    writer.writeAttribute( "xlink:type", "simple" );
    writer.writeAttribute( "xlink:show", "embed" );
    writer.writeAttribute( "xlink:actuate", "onLoad" );
    writer.writeEndElement();
  }

  /**
   * @return the imagePath
   */
  String getImagePath() {
    return imagePath;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Only the path is hashed; the assigned name is ignored, which matches equals.
    result = prime * result + ( ( imagePath == null ) ? 0 : imagePath.hashCode() );
    return result;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals( Object obj ) {
    if( this == obj )
      return true;
    if( obj == null )
      return false;
    if( getClass() != obj.getClass() )
      return false;
    ImageFill other = (ImageFill)obj;
    if( imagePath == null ) {
      if( other.imagePath != null )
        return false;
    } else if( !imagePath.equals( other.imagePath ) )
      return false;
    return true;
  }
}
