package com.inet.pdfc.config;

import com.inet.annotations.PublicApi;
import com.inet.pdfc.modules.ModuleType;
import com.inet.pdfc.normalizers.NormalizerType;

import java.io.Serializable;
import java.util.List;

/**
 * The configuration is working like the settings of different PDFC parts like
 * normalization and diff limitations. Each setting has its own unique type, see
 * {@link PDFCProperty}, to get a unique access of the wanted parameters.<br>
 * <br>
 * The types of modules ({@link ModuleType}) and normalizers (
 * {@link NormalizerType}) are no property, but are provided as lists.<br>
 * <br>
 *
 * @deprecated
 * @see PDFCProperty
 * @see PDFCProperties
 */
@Deprecated
@PublicApi
public interface IConfiguration extends Serializable, IProfile
{

    /**
     * @return the list of module types
     * @deprecated no function...
     */
    @Deprecated
    public List<ModuleType> getModuleTypes();

    /**
     * @return the list of normalizer types
     * @deprecated no function any more
     */
    @Deprecated
    public List<NormalizerType> getNormalizerTypes();

}
