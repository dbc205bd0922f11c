package com.inet.report;
public class TextFormatter {}
