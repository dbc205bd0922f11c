package com.inet.report;
public class ReportTable {}
