package com.inet.report;
public class FormulaCache {}
