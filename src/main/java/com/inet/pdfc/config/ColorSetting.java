package com.inet.pdfc.config;

import com.inet.annotations.PublicApi;

/**
 * A visibility setting that also has a color.
 */
@PublicApi
public interface ColorSetting extends VisibilitySetting
{
}
