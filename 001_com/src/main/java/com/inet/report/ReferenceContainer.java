package com.inet.report;
public class ReferenceContainer {}
