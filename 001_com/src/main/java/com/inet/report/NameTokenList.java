package com.inet.report;
public class NameTokenList {}
