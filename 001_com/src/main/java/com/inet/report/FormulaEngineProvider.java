package com.inet.report;
public class FormulaEngineProvider {}
