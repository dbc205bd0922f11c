package com.inet.report;
public class CrossTabLayoutListener {}
