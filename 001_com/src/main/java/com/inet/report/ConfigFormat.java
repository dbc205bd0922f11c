package com.inet.report;
public class ConfigFormat {}
