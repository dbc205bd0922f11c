package com.inet.report;
public class FormattedElement {}
