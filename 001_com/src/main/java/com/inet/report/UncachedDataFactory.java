package com.inet.report;
public class UncachedDataFactory {}
