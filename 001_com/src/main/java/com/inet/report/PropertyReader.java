package com.inet.report;
public class PropertyReader {}
