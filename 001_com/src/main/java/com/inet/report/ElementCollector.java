package com.inet.report;
public class ElementCollector {}
