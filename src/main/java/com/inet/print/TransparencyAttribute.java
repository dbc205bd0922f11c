/*
 * A marker print attribute whose category is its own class; ChromaticityPanel adds it or removes
 * it by that class from its check box. Its name is "Transparency".
 */
package com.inet.print;

import javax.print.attribute.DocAttribute;
import javax.print.attribute.PrintJobAttribute;
import javax.print.attribute.PrintRequestAttribute;

//--------------------------------------------------------------------------
public class TransparencyAttribute implements DocAttribute, PrintJobAttribute, PrintRequestAttribute
{
    public Class getCategory()
    {
        return getClass();
    }
    //--------------------------------------------------------------------------
    public String getName()
    {
        return "Transparency";
    }
    //--------------------------------------------------------------------------
}
