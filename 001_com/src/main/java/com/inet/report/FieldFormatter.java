package com.inet.report;
public class FieldFormatter {}
