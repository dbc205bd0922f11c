package com.inet.report;
public class MissingFieldsException {}
