/*
 * Describes HtmlPane to JavaBeans introspection by exposing its "page" and "text" properties with
 * display names, and it supplies no icon of any kind.
 */
package com.inet.report.beans;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class HtmlBeanInfo extends SimpleBeanInfo {

  private static Class beanClass = HtmlPane.class;

  @Override
  public BeanDescriptor getBeanDescriptor() {
    BeanDescriptor beanDescriptor = new BeanDescriptor(beanClass);
    beanDescriptor.setName("com.inet.report.beans.Html");
    beanDescriptor.setDisplayName("Example bean for html content");
    beanDescriptor.setShortDescription("A simple element for showing html files, text or URLs");
    return beanDescriptor;
  }

  @Override
  public PropertyDescriptor[] getPropertyDescriptors() {
    try {
      // "page" and "text" resolve to the getPage/setPage and getText/setText accessors that
      // HtmlPane inherits from JEditorPane.
      PropertyDescriptor property = new PropertyDescriptor("page", beanClass);
      property.setDisplayName("URL to the html file");

      PropertyDescriptor property2 = new PropertyDescriptor("text", beanClass);
      property2.setDisplayName("The html text");

      return new PropertyDescriptor[] { property, property2 };
    } catch (IntrospectionException ex) {
      // The checked exception becomes an Error carrying only its message, so the overriding
      // signature stays unchanged.
      throw new Error(ex.toString());
    }
  }

  @Override
  public Image getIcon(int iconKind) {
    // Returns null for every icon kind.
    return null;
  }
}
