package com.inet.report;
public class EvaluationException {}
