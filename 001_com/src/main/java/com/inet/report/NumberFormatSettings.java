package com.inet.report;
public class NumberFormatSettings {}
