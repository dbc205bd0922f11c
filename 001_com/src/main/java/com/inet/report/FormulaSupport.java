package com.inet.report;
public class FormulaSupport {}
