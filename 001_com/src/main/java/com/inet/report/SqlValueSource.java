package com.inet.report;
public class SqlValueSource {}
