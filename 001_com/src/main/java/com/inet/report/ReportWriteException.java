package com.inet.report;
public class ReportWriteException {}
