package com.inet.report;
public class DependentSupport {}
