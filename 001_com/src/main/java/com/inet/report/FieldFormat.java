package com.inet.report;
public class FieldFormat {}
