package com.inet.report.config.license.provider;

import com.inet.config.Configuration;
import com.inet.report.config.license.LicenseMessages;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.config.d.b.property.Property;
import com.inet.report.config.d.b.property.UnitProperty;
import com.inet.report.error.Messages;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

/**
 * Calculate the default memory values for UnitProperty instances.
 */
public class MemoryDefaultProvider extends ValueProvider
{

    /**
     * {@inheritDoc}
     */
    @Override
    public void populate( Property parent, Configuration config )
    {
        applyMemoryDefaults( (UnitProperty)parent, config );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?> getType()
    {
        return UnitProperty.class;
    }

    /**
     * Set the default values of the unit property in dependency to the maximum memory of the application.
     * 
     * @param parent the property to set the values to
     * @param config the configuration
     */
    public void applyMemoryDefaults( UnitProperty parent, Configuration config )
    {
        String key = parent.getUnitKey();

        // The unit label is the localized message for getUnitKey.
        parent.setUnit( LicenseMessages.getInstance().getMessage( key, Messages.getLocale() ) );
        // In MB. For the heap default, 4096 becomes 4096/100.0 = 40.96, rounded to 41, times 10 =
        // 410, which is 10% rounded to a multiple of 10.
        long maxMemory = maxMemory();

        // set the default value for the memory settings
        if( ConfigProperty.rowSourceCacheHeapSize.equals( parent.getOption() ) )
        {
            // default: 10% of the available memory
            ConfigProperty.rowSourceCacheHeapSize.setDefault( String.valueOf( (int)Math.round( maxMemory / 100.0 ) * 10 ) );
        }
        // For the disk default, 4096 becomes 409.6, rounded to 410, times 10 = 4100. These
        // setDefault calls change the shared ConfigProperty defaults, not only this property.
        if( ConfigProperty.rowSourceCacheDiskSize.equals( parent.getOption() ) )
        {
            // default: the available memory
            ConfigProperty.rowSourceCacheDiskSize.setDefault( String.valueOf( (int)Math.round( maxMemory / 10.0 ) * 10 ) );
        }
    }

    /**
     * Determines the maximum memory of the JVM. If it is unlimited, half of the physical memory is used, or 200 MB if that can't be determined.
     * 
     * @return the maximum memory the JVM can handle in MB
     */
    public static long maxMemory()
    {
        long maxMem = Runtime.getRuntime().maxMemory();
        // Runtime.maxMemory returns Long.MAX_VALUE when the heap has no limit.
        if( maxMem == Long.MAX_VALUE )
        {
            try
            {
                // unlimited: use 50% of the physical memory
                maxMem = getTotalPhysicalMemorySize() / 2;
            }
            catch( Throwable e )
            {
                // Any failure here, including a failed com.sun cast, gives 200. This value is
                // already in MB and skips the division below.
                return 200;
            }
        }
        // Bytes are converted to MB with truncation. For example, 1610612736 bytes gives 1536.
        return maxMem / 1024 / 1024;
    }

    /**
     * @return the total physical memory size
     */
    private static long getTotalPhysicalMemorySize()
    {
        // The cast needs the com.sun.management implementation of the bean. When it fails, the
        // exception reaches the Throwable handler in maxMemory.
        OperatingSystemMXBean operatingSystemMXBean = (OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
        return operatingSystemMXBean.getTotalPhysicalMemorySize();
    }

}
