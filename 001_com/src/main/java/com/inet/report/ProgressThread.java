package com.inet.report;
public class ProgressThread {}
