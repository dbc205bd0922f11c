package com.inet.report;
public class ParameterReference {}
