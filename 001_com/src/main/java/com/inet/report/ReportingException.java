package com.inet.report;
public class ReportingException {}
