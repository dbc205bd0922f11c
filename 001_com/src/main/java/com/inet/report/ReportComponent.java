package com.inet.report;
public class ReportComponent {}
