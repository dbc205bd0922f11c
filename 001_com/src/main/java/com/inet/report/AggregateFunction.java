package com.inet.report;
public class AggregateFunction {}
