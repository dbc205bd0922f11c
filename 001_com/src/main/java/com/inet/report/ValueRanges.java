package com.inet.report;
public class ValueRanges {}
