package com.inet.report;
public class ChartRenderer {}
