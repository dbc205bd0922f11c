package com.inet.report;
public class Orientable {}
