package com.inet.report;
public class VariableStore {}
