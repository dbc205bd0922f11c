package com.inet.report;
public class SqlDialect {}
