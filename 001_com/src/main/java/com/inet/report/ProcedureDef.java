package com.inet.report;
public class ProcedureDef {}
