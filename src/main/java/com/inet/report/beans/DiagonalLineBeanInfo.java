/*
 * Describes the DiagonalLine component to JavaBeans introspection. It supplies a bean descriptor
 * with name and display texts, a single property descriptor for the line direction, and a 16x16
 * color icon loaded from a resource beside the class. Each method builds its objects anew on every
 * call, and nothing is cached.
 */
package com.inet.report.beans;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import javax.swing.ImageIcon;

/**
 * The BeanInfo for the diagonal line
 */
public class DiagonalLineBeanInfo extends SimpleBeanInfo {

  /**
   * Serves both as the target of the descriptors and as the anchor for resolving the icon resource
   * against the class's package.
   */
  private static Class beanClass = DiagonalLine.class;

  /**
   * @return the BeanDescriptor for the diagonal line
   * @see java.beans.BeanInfo#getBeanDescriptor()
   */
  @Override
  public BeanDescriptor getBeanDescriptor() {
    BeanDescriptor beanDescriptor = new BeanDescriptor(beanClass);
    beanDescriptor.setName("com.inet.report.beans.DiagonalLine");
    beanDescriptor.setDisplayName("Example bean for displaying a diagonal line");
    beanDescriptor.setShortDescription("This bean allows you to display a diagonal line");
    return beanDescriptor;
  }

  /**
   * @see java.beans.BeanInfo#getPropertyDescriptors()
   */
  @Override
  public PropertyDescriptor[] getPropertyDescriptors() {
    try {
      // The descriptor finds isFromUpperLeftToLowerRight and setFromUpperLeftToLowerRight by
      // naming convention; if either accessor were missing, the constructor would throw
      // IntrospectionException.
      PropertyDescriptor property = new PropertyDescriptor("fromUpperLeftToLowerRight", beanClass);
      property.setDisplayName("should line be draw from upper left to lower right (if false from upper right to lower left)");
      return new PropertyDescriptor[] { property };
    } catch (IntrospectionException ex) {
      // The checked exception is rethrown as an Error so the override keeps the inherited
      // signature; only the message text of the original exception is kept.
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
      ImageIcon iconColor16 = new ImageIcon(beanClass.getResource("line.gif"));
      return iconColor16.getImage();
    // Every other icon kind, such as 32x32 or monochrome, gets null, meaning no icon of that kind.
    default:
      return null;
    }
  }
}
