package com.inet.report;
public class ReportExceptionFactory {}
