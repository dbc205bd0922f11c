package com.inet.report;
public class FontScaler {}
