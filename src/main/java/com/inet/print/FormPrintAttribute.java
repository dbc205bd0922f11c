/*
 * A marker print attribute whose category is its own class, so it can be found or removed by
 * FormPrintAttribute.class. It carries no value beyond the name "FormPrint".
 */
package com.inet.print;

import javax.print.attribute.DocAttribute;
import javax.print.attribute.PrintJobAttribute;
import javax.print.attribute.PrintRequestAttribute;

//--------------------------------------------------------------------------
public class FormPrintAttribute implements DocAttribute, PrintJobAttribute, PrintRequestAttribute
{
    public Class getCategory()
    {
        return getClass();
    }
    //--------------------------------------------------------------------------
    public String getName()
    {
        return "FormPrint";
    }
    //--------------------------------------------------------------------------
}
