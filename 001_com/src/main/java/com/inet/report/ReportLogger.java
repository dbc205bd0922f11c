package com.inet.report;
public class ReportLogger {}
