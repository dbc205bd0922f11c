package com.inet.report.validation;

import com.inet.config.ConfigHub;
import com.inet.config.Configuration;

import java.awt.Color;

public class UniqueNames {

    public final static Color validColor = new Color(228,248,224);

    /**
     * test if name exists, if not
     * return the name unchanged
     * if the name exists adds/increments a number to it until it is unique
     * @param type int the configuration type
     * @param name name that should be tested
     * @return unique name
     */
    public static String uniqueName(int type, String name) {

        Configuration config = ConfigHub.getInstance().getConfiguration(type, name);

        String lname = name;
        int number=1;
        if (config != null) {
            // If the name holds "(n)" with a number, counting goes on from n+1 on the part before
            // "(". For example, "Report (2)" tries "Report (3)" first.
            int i2= name.lastIndexOf(")");
            int i1= name.lastIndexOf("(");
            if (i1>-1 && i2 >-1 && i2 >i1) {
                String num =name.substring(i1+1,i2);
                try {
                number = Integer.parseInt(num);
                number++;
                name= name.substring(0,i1).trim();
                } catch (Exception nfe) {//ignore
                }
            }


        }
        // Stops at the first free name. A name that was already free is returned unchanged.
        while( config != null) {
            lname = name +" ("+number+")";
            config = ConfigHub.getInstance().getConfiguration(type, lname);
            number++;
        }

        return lname;
    }

    public static Configuration registerUnique(int type, Configuration config) {
        ConfigHub confs = ConfigHub.getInstance();
        String unique = uniqueName(type,config.getName());
        // The returned object comes from a new lookup under the unique name.
        confs.copy(config.getScope(), config.getName(), type, unique);
        config = confs.getConfiguration(type, unique);
        return config;
    }

}
