package com.inet.report;
public class SqlDataFactory {}
