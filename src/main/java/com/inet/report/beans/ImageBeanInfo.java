/*
 * Describes ImageBean to JavaBeans introspection. It supplies a bean descriptor, three property
 * descriptors for the image location and the scaling options, and a 16x16 color icon taken from
 * "picture.gif". All descriptors are created anew on each call.
 */
package com.inet.report.beans;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import javax.swing.ImageIcon;

public class ImageBeanInfo extends SimpleBeanInfo {

  /**
   * Serves as the descriptor target and as the anchor that resolves the icon resource relative to
   * the class's package.
   */
  private static Class beanClass = ImageBean.class;

  /**
   * @see java.beans.BeanInfo#getBeanDescriptor()
   */
  @Override
  public BeanDescriptor getBeanDescriptor() {
    BeanDescriptor beanDescriptor = new BeanDescriptor(beanClass);
    beanDescriptor.setName("com.inet.report.beans.Image");
    beanDescriptor.setDisplayName("Example bean for rendering an image from an URL");
    beanDescriptor.setShortDescription("An element for rendering an image from an URL");
    return beanDescriptor;
  }

  /**
   * @see java.beans.BeanInfo#getPropertyDescriptors()
   */
  @Override
  public PropertyDescriptor[] getPropertyDescriptors() {
    try {
      // Maps to getPathOrUrlToImage and setPathOrUrlToImage; the setter stores null when it is
      // given an empty string.
      PropertyDescriptor property3 = new PropertyDescriptor("pathOrUrlToImage", beanClass);
      property3.setDisplayName("URL to image or a path to the image (e.g. 'file:c:/picture.jpg' or 'C:/picture.jpg')");

      // Both boolean properties are read through is-prefixed getters, isScaleToFit and
      // isKeepRatio, which the descriptor accepts for boolean types.
      PropertyDescriptor property2 = new PropertyDescriptor("scaleToFit", beanClass);
      property2.setDisplayName("Scale the image to element size");

      PropertyDescriptor property = new PropertyDescriptor("keepRatio", beanClass);
      property.setDisplayName("Keep aspect ratio");

      // The order is location first, then scaleToFit, then keepRatio. ImageBean.paint consults
      // keepRatio only inside its scaleToFit branch.
      return new PropertyDescriptor[] { property3, property2, property };
    } catch (IntrospectionException ex) {
      // Rethrown as an unchecked Error that carries only the message text.
      throw new Error(ex.toString());
    }
  }

  /**
   * @see java.beans.BeanInfo#getIcon(int)
   */
  @Override
  public Image getIcon(int iconKind) {
    switch (iconKind) {
    case BeanInfo.ICON_COLOR_16x16:
      ImageIcon iconColor16 = new ImageIcon(beanClass.getResource("picture.gif"));
      return iconColor16.getImage();
    default:
      // Every other icon kind returns null.
      return null;
    }
  }
}
