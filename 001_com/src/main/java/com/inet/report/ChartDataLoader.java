package com.inet.report;
public class ChartDataLoader {}
