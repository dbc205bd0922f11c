package com.inet.pdfc.filter.regex;

import com.inet.pdfc.generator.filter.regex.RegexFilter;

/**
 * The sort filter itself
 */
public class RegexSortFilter extends RegexFilter
{
}
